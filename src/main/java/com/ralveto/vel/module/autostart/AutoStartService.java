/*
 * Starts and stops trip recording automatically, based on power or Bluetooth connection events
 * and, optionally, driving speed from GPS. onStartCommand reads event extras into a persisted
 * state and calls takeAction, which stops listening, starts GPS listening, starts a trip or stops
 * it. While listening, onLocationChanged filters each fix, recomputes overSpeed from the last
 * three fixes and calls takeAction again. A Handler-posted timeout ends listening after the
 * configured minutes and blocks re-triggering while the same connection persists. The state is
 * persisted after most changes so a restarted instance can resume where it stopped.
 */
package com.ralveto.vel.module.autostart;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.type.Persistable;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.ObjectUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.obd.OBDUtils;
import com.ralveto.vel.module.setting.SettingsActivity;
import com.ralveto.vel.module.trip.TripForm;
import com.google.android.gms.location.LocationListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both location listener interfaces so fixes from either source reach the same
 * onLocationChanged; the provider and status callbacks do nothing.
 */
public class AutoStartService extends Service implements LocationListener, android.location.LocationListener {

	/**
	 * Keys of the Boolean extras that onStartCommand reads; EVENT_AUTO_START_ENDED is also sent by
	 * the cancel action of the listening notification.
	 */
	public static final String EVENT_PLUGGED_IN="EVENT_PLUGGED_IN";
	public static final String EVENT_BLUETOOTH_CONNECTED="EVENT_BLUETOOTH_CONNECTED";
	public static final String EVENT_TRIP_STARTED="EVENT_TRIP_STARTED";
	public static final String EVENT_AUTO_START_ENDED="EVENT_AUTO_START_ENDED";

	/**
	 * Fields saved through Persistable's persist and restored by recreate in onCreate, so trigger,
	 * timeout and trip flags survive a service restart.
	 */
	private static class PersistedState extends Persistable {

		private static final long serialVersionUID=1L;

		/**
		 * Tri-state: null until the first startListen or startTrip, FALSE once listening or a trip
		 * has begun, TRUE after stopTrip; takeAction stops a trip only while it is FALSE.
		 */
		private Boolean step3Done;

		private boolean pluggedIn;
		private boolean btConnected;
		/**
		 * Set by the timeout when power or Bluetooth is still connected; makes takeAction return
		 * early until the plug state changes or a Bluetooth event arrives.
		 */
		private boolean timedOut;

		/**
		 * Set after startTrip so repeated takeAction calls don't start a second trip before
		 * EVENT_TRIP_STARTED arrives; cleared by that event, by step 0 and by the timeout.
		 */
		private boolean tripAboutToStart;
		private boolean tripStarted;


		/**
		 * The last two accepted fixes, newest first; used to derive missing speed, for the
		 * straight-line angle test and as the trip start point, and cleared by stopListen.
		 */
		private GPSLocation prevLocation, prevLocation2;

		public PersistedState() {}
	}

	private PersistedState state=new PersistedState();


	/**
	 * Passed to the LocationService request and remove calls, so its value after them depends on
	 * LocationService; startListen does nothing while it is true.
	 */
	private AtomicBoolean listening=new AtomicBoolean(); //starts false

	private NotificationCompat.Builder notifBuilder;
	/**
	 * Shown only as the foreground notification on Android O and later, from onCreate.
	 */
	private NotificationCompat.Builder standingByNotif=new NotificationCompat.Builder(this)
	.setSmallIcon(R.drawable.ic_notification)
	.setTicker("TripLog Auto Start Standing By")
	.setContentTitle("TripLog Auto Start Standing By")
	.setContentText("Listening for triggering events")
	.setWhen(0)
	.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
	.setGroup(getClass().getName())
	.setGroupSummary(true);

	/**
	 * Read from preferences on each onStartCommand; a value of zero or less turns off speed gating
	 * through threshold.
	 */
	private int speedThreshold; //mph


	/**
	 * True when auto start is disabled, the option is Magic, the application is missing, or a
	 * different instance is already registered as the application's auto start service.
	 */
	private boolean shouldntStart(VelApplication app) {
		return !Preferences.isAutoStartEnabled(this) || Preferences.getAutoStartOption(this) ==AutoStartOption.Magic
		||
		app==null || (app.autoStartService!=null && app.autoStartService!=this);
	}

	@Override
	public void onCreate () {
		LogUtils.log(this,"onCreate start");

		try {
			// Restores the last persisted state; any failure is ignored and a null result is
			// replaced by a fresh state.
			state=PersistedState.recreate(this, PersistedState.class);
		} catch(Exception e) {}
		if(state==null) state=new PersistedState();

		final VelApplication app=VelApplication.getApp(this);

		if(shouldntStart(app)) {
			LogUtils.log(this,app==null?"app=null":"app.autoStartService="+app.autoStartService);
			stopSelf(); //Preferences might have changed or model=Magic.
			return;
		}
		// Registering this instance first lets onDestroy tell whether it owns the receivers it
		// unregisters.
		app.autoStartService=this;
		Preferences.refresh(this, false); //only when enabled
		BatteryChangeReceiver.register(this);
		BluetoothReceiver.register(this);
		TimeTickReceiver.register(this);

		// The handler binds to the thread running onCreate, so the timeout runs on the service's
		// main thread.
		timeoutHandler=new Handler();

		// Also run directly by stopTrip and by EVENT_AUTO_START_ENDED. Example: a timeout while
		// still plugged in leaves timedOut true, so takeAction stays idle until the device is
		// unplugged.
		timeoutTask=new Runnable() {
			public void run() {
				LogUtils.log(AutoStartService.this, "timeoutTask.run() tripStarted="+state.tripStarted+ ", tripAboutToStart=" + state.tripAboutToStart);
				timeoutHandler.removeCallbacks(timeoutTask);
				stopListen();
				hideNotification();
				overSpeed=state.tripStarted= state.tripAboutToStart=false;
				state.forcePersist=true;
				//If auto start timed out while still plugged in or bt connected, block it until power or bluetooth state changes.
				state.timedOut=(state.pluggedIn || state.btConnected);
			}
		};

		// On Android O and later the service goes to the foreground at once; below O it does so
		// only in showNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(VelApplication.NOTIFICATION_ID_AUTO_START, standingByNotif.build());
		}
		
		LogUtils.log(AutoStartService.this, "onCreate done");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the sticky service; such a call is
		// handled as a restart.
		Bundle extras=intent==null?null: intent.getExtras();
		LogUtils.log(this, "AutoStartService.onStartCommand, extras="+extras
				+"|step3Done="+state.step3Done
				);

		if(shouldntStart(VelApplication.getApp(this))) {
			stopSelf(startId); //Preferences might have changed or model=Magic.
			return START_STICKY;
		}

		BatteryChangeReceiver.register(this);
		BluetoothReceiver.register(this);

		TimeTickReceiver.register(this);

		this.speedThreshold=Preferences.getAutoStartSpeedThreshold(this);
		// threshold records whether speed gating applies, for takeAction, startListen and
		// onLocationChanged.
		this.threshold=speedThreshold>0;

		instanceRestarted=false;

		// Marks the instance as restarted so the next startListen skips posting the timeout once.
		if(extras==null) {
			instanceRestarted=true;
			//don't exit from here!
		} else if(extras.getBoolean("EVENT_NO_OP")) {
			LogUtils.log(this, "onStart() EVENT_NO_OP");
			return START_STICKY;
		} else if(extras.getBoolean("EVENT_BOOT_UP")) {
			// On boot the tracking status is reset to stopped and the trip flag cleared, then the
			// call returns without takeAction.
			LogUtils.log(this, "onStart() EVENT_BOOT_UP");
			new GPSTracking(this).setStatus(GPSTrackingStatus.STOPPED);
			state.tripStarted=false;
			state.forcePersist=true;
			state.persist(this);
			return START_STICKY;
		} else {
			// A power event clears btConnected; timedOut clears only on a real change. Example:
			// timed out while plugged in, a second plugged-in=true event leaves it blocked, but
			// unplugging unblocks it.
			if(extras.get(EVENT_PLUGGED_IN)!=null) {
				final boolean wasPluggedIn=state.pluggedIn;
				state.pluggedIn=(Boolean)extras.get(EVENT_PLUGGED_IN);
				LogUtils.log(this, "onStart() EVENT_PLUGGED_IN="+state.pluggedIn);
				state.btConnected=false;
				//If there's a status switch from plugged in->out or out->in, re-enable autostart (timedOut=false).
				if(wasPluggedIn!=state.pluggedIn) {
					state.timedOut=false;
				}
			} else if(extras.get(EVENT_BLUETOOTH_CONNECTED)!=null) {
				// A Bluetooth event always clears timedOut and pluggedIn, whether or not the
				// connection state changed.
				final boolean wasBtConnected=state.btConnected;
				state.btConnected=(Boolean)extras.get(EVENT_BLUETOOTH_CONNECTED);
				LogUtils.log(this, "onStart() EVENT_BLUETOOTH_CONNECTED="+state.btConnected+", wasBtConnected="+wasBtConnected);
				state.pluggedIn=false;
				state.timedOut=false;
			} else if(extras.get(EVENT_TRIP_STARTED)!=null) {
				final boolean tripStarted=(Boolean)extras.get(EVENT_TRIP_STARTED);
				// A repeated trip event returns before takeAction and persist, so it changes
				// nothing.
				if(state.tripStarted==tripStarted) return START_STICKY;

				state.tripStarted=tripStarted;
				state.forcePersist=true;
				LogUtils.log(this, "onStart() EVENT_TRIP_STARTED="+state.tripStarted);
				if(state.tripStarted) state.tripAboutToStart=false;
			} else if(ObjectUtils.isTrue((Boolean)extras.get(AutoStartService.EVENT_AUTO_START_ENDED))) {
				// The user's cancel runs the timeout task: listening stops, the notification
				// hides, and auto start stays blocked while still connected.
				LogUtils.log(this, "onStart() EVENT_AUTO_START_ENDED");
				timeoutTask.run();
			}
		}

		takeAction();

		//Service was restarted without extras while step 3 is still pending.
		if(extras==null && state.step3Done!=null && !state.step3Done) {
			LogUtils.log(this, "AutStartService restarted?");
			state.tripStarted=false;
			startListen();
		}

		state.persist(this);

		LogUtils.log(this, "AutoStartService.onStartCommand done");
		return START_STICKY;
	}

	/**
	 * Chooses one step from the state: step 0 stops listening when nothing triggers, listening
	 * resumes while below the speed threshold, step 2 starts a trip, step 3 stops it once the
	 * trigger is gone.
	 */
	private void takeAction() {
		LogUtils.log(this, "takeAction timedOut="+(state.timedOut)
				+", pluggedIn="+(state.pluggedIn)
				+", bluetooth="+(state.btConnected)
				+", overSpeed="+overSpeed
				+", threshold="+threshold
				+", tripStarted="+(state.tripStarted)
				+", tripAboutToStart="+(state.tripAboutToStart)
				+", listening="+listening
				+", instanceRestarted="+(instanceRestarted)
				+", step3Done="+state.step3Done);

		//If it has timed out or tracking is paused, do nothing
		if(state.timedOut ||
			new GPSTracking(this).getStatus()==GPSTrackingStatus.PAUSED
				) {
			LogUtils.log(this, "Do nothing");
			return;
		}

		if(state.tripStarted) {
			hideNotification();
		}

		// Only the Power and Bluetooth options map to a trigger; any other option leaves
		// powerOrBtConnected false.
		final AutoStartOption autoStartOption=Preferences.getAutoStartOption(this);
		boolean powerOrBtConnected=false;

		if(autoStartOption==AutoStartOption.Power) {
			powerOrBtConnected=state.pluggedIn;
		} else if(autoStartOption==AutoStartOption.Bluetooth) {
			powerOrBtConnected=state.btConnected;
		}


		//Stop listen if !(plugged in || bluetooth connected) && !started
		if(!powerOrBtConnected && !state.tripStarted && (!threshold || !overSpeed)) {
			LogUtils.log(this,"Step 0");
			state.tripAboutToStart=false;
			stopListen();
			hideNotification();
			return;
		}

		//Start listen if (plugged in || bluetooth connected) && !started
		if(powerOrBtConnected && !state.tripStarted) {
			//With a speed threshold, wait until the speed is over it
			if(threshold && !overSpeed) {
				startListen();
				return;
			}


			//If you plug/bt in but trip hasn't started yet
				if(!state.tripAboutToStart) {
					// After hours with no after-hours category, the user is notified and no trip
					// starts, so tripAboutToStart stays false.
					if(!AutoStartSettings.isBusinessHours(this) && AutoStartSettings.getAfterHoursCategory(this)==null) {
						PendingIntent pi=ViewUtils.pendingIntentForActivity(this, new Intent(this, SettingsActivity.class));
						final NotificationCompat.Builder builder=new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID")
						.setSmallIcon(R.drawable.ic_notification)
						.setTicker("Trip did not start")
						.setContentTitle("Trip did not start")
						.setContentText("After hours activity is do not record")
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setAutoCancel(true)
						.setContentIntent(pi)
						.addAction(R.drawable.ic_settings, "SETTINGS", pi)
						.extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action.Builder(R.drawable.watch_settings, "Settings", pi).build()));
						NotificationManagerCompat.from(this).notify(VelApplication.NOTIFICATION_ID_GENERAL, builder.build());
					} else {
						Trip trip=Trip.lastTrip(this);
						//with Power, finish the previous trip left unfinished
						if(trip!=null && autoStartOption==AutoStartOption.Power) {
							LogUtils.log(this, "Force finish the previous unfinished trip");
							trip.forceFinish();
						}
						LogUtils.log(this,"Step 2");
						startTrip();
						state.tripAboutToStart=true;
						hideNotification();
					}
				}
			return;
		}

		//Stop trip if !(plugged in || bluetooth connected) && started && step 3 not done
		if(!powerOrBtConnected && state.tripStarted && (!threshold || !overSpeed)) {
			// Stops the trip only while step 3 is pending and either the listening flag is set or
			// speed gating is off.
			if(state.step3Done!=null && !state.step3Done) {
				if(listening.get() || !threshold) {
					LogUtils.log(this,"Step 3");
					stopTrip();
				}
			}
		}
	}

	@Override
	public void onDestroy () {
		LogUtils.log(AutoStartService.this, "onDestroy");

		final VelApplication app=VelApplication.getApp(this);
		// Only the registered instance tears down receivers and state; a rejected duplicate
		// returns here.
		if(app==null || app.autoStartService!=this) return;

		TimeTickReceiver.unregister(this);
		BluetoothReceiver.unregister(this);
		BatteryChangeReceiver.unregister(this);

		listening.set(true);
		stopListen();

		// On O and later stopping the foreground removes the standing-by notification; below O
		// hideNotification removes the listening one if shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		} else
			hideNotification();

		state.persist(this);
		app.autoStartService =null;
		LogUtils.log(AutoStartService.this, "onDestroy done");
	}


	// In the case the system needs to reclaim the memory 
	@Override
	public void onLowMemory() {
		LogUtils.log(AutoStartService.this, "onLowMemory");
	}

	@Override
	@SuppressLint("Override")
	public void onTaskRemoved(Intent rootIntent) {
		// Persists state when the user removes the app's task.
		state.persist(this);
	}



	@Override
	public void onLocationChanged(Location location) {
		LogUtils.log(this, "AutoStartService.onLocationChanged, loc="+location);

		// Fixes with accuracy worse than 70 are dropped before any state changes.
		if(location==null || location.getAccuracy()>  70.0F) return;


		GPSLocation loc = new GPSTracking(this).setLocation(location);
		// Fixes less than 1000 ms after the previous accepted one are ignored, which keeps the
		// derived speed from a tiny time step.
		if(loc==null || loc.getMillisSince(state.prevLocation)<1000) return;

		if(!loc.hasSpeed()) {
			// A fix without speed gets the speed between it and the previous fix; the log
			// multiplies by 2.2369363 to show m/s as mph.
			loc.setSpeed(loc.getSpeedBetween(state.prevLocation));
			LogUtils.log(this, "location.setSpeed="+(loc.getSpeed()*2.2369363F)+"mph");
		}

		//Discard impossible speeds
		if(loc.getSpeed()<0 || loc.getSpeed()>44.704F) return;

		updateNotification(loc);

		// Example: a 10 mph threshold gives 4.4704 m/s.
		float speedThresholdMS = speedThreshold * 0.44704F; //mph to m/s
		//two prev locations plus angle>90 degrees indicates driving in a straight line
		overSpeed=state.prevLocation!=null && state.prevLocation2!=null &&
				loc.getSpeed()>speedThresholdMS && state.prevLocation.getSpeed()>speedThresholdMS &&
					GPSLocation.getAngleBetween(loc, state.prevLocation, state.prevLocation2) > 90.0;

		LogUtils.log(this, "overSpeed="+overSpeed+", angle="+(state.prevLocation==null||state.prevLocation2==null?null:GPSLocation.getAngleBetween(loc, state.prevLocation, state.prevLocation2)));

		// Shifts the window after the test, so the test always compares the new fix against the
		// two before it.
		state.prevLocation2=state.prevLocation;
		state.prevLocation=loc;

		takeAction();

		state.persist(this);

	}
	private boolean threshold;

	/**
	 * Returns early while listening, when the service isn't required, or after hours with no
	 * category; step3Done is set FALSE even if GPS turns out to be off.
	 */
	private void startListen() {
		LogUtils.log(this, "AutoStartService.startListen"
				+" listening="+listening
				+", isAutoStartServiceRequired="+Preferences.isAutoStartServiceRequired(this)
				+", isBusinessHours="+AutoStartSettings.isBusinessHours(this)
				+", getAfterHoursCategory="+AutoStartSettings.getAfterHoursCategory(this))
		;


		if(listening.get() ||
		!Preferences.isAutoStartServiceRequired(this)
		||
		(!AutoStartSettings.isBusinessHours(this) && AutoStartSettings.getAfterHoursCategory(this)==null)
		) {
			return;
		}

		LogUtils.log(this,"Step 1");
		state.step3Done =Boolean.FALSE;

		if(listening.get()
				|| !LocationService.isGPSEnabled(this)
				) {
			return;
		}

		LocationService.requestGPSUpdates(this, 2000, 0, this, listening);

		// Reads OBD data only while the executive package is purchased or its trial is still
		// running.
		if(Preferences.isPurchased(this, BillingProduct.executive_package) || !Preferences.isTrialExpired(this, BillingProduct.executive_package)) {
			OBDUtils.readVinAndDistance(this, false, null);
		}

		showNotification();

		//Don't set a timeout if the service was restarted without extras
		if(!instanceRestarted) {
			LogUtils.log(AutoStartService.this, "timeout="+Preferences.getAutoStartTimeoutMinutes(this)+" mins");
			timeoutHandler.postDelayed(timeoutTask, Preferences.getAutoStartTimeoutMinutes(this) * 60 * 1000L);
		} else instanceRestarted =false;

	}
	private Runnable timeoutTask;
	/**
	 * Matches the OBD VIN against active vehicles and, for an unfinished trip, sets the vehicle,
	 * equal start and end odometers and zero meters, then saves.
	 */
	public static class StartTripOBDHandler implements OBDUtils.VinDistanceHandler {
		private Trip trip;

		public StartTripOBDHandler(Trip trip) {
			this.trip=trip;
		}

		@Override
		public void handle(OBDUtils.OBDData data) {
			LogUtils.log(trip.getContext(), "StartTripOBDHandler");
			for(Vehicle v: Vehicle.getAllActiveVehicles(trip.getContext())) {
				if(data.vin.equals(v.vin)) {
					Integer currentOBDOdometer=v.getCurrentOBDOdometer(null, null, data.distance);
					if(currentOBDOdometer!=null) {
						if(trip!=null && !trip.isFinished()) {
							LogUtils.log(trip.getContext(), "StartTripOBDHandler, apply currentOdometer="+currentOBDOdometer);
							trip.vehicle=v;
							trip.endOdometer= trip.startOdometer=currentOBDOdometer;
							trip.meters=0;
							trip.save();
						}
					}
				}
			}
		}
	}
	/**
	 * Stored fixes are cleared only when removeGPSUpdates reports success.
	 */
	private void stopListen() {
		listening.set(true);
		if(!LocationService.removeGPSUpdates(this, this, listening)) return;
		state.prevLocation2=state.prevLocation=null;
		LogUtils.log(this,  "stopListen done");
	}
	private boolean instanceRestarted;

	private void startTrip() {

		// With an expired trial and no purchase, only a toast is shown; the caller still sets
		// tripAboutToStart.
		if(Preferences.isTrialExpired(this, BillingProduct.executive_package) && !Preferences.isPurchased(this, BillingProduct.executive_package)) {
			ViewUtils.toastOnMainThread(this, "TripLog Auto Start disabled. To renew, please open TripLog > menu > Account.", Toast.LENGTH_LONG);
			return;
		}

		// Cancelling the pending timeout keeps it from ending auto start in the middle of the new
		// trip.
		timeoutHandler.removeCallbacks(timeoutTask);
		state.timedOut=false;
		final Trip trip=TripForm.initNewTrip(this);
		
		trip.startTime=trip.date;
		trip.toLocation=null;

		//Start the trip from the earlier of the two previous locations
		if(state.prevLocation2!=null) {
			trip.date=trip.startTime=state.prevLocation2.getDate();
			if(!LocationService.closeEnough(trip.fromLocation, state.prevLocation2, 500)) {
				trip.fromLocation= com.ralveto.vel.domain.Location.findOrCreateFrom(this, state.prevLocation2);
			}
		}

		//use the category of the start location
		if(trip.fromLocation!=null) {
			// The start location's category, when found by name, overrides the trip's default
			// category.
			final Category cat=Category.findByName(this, trip.fromLocation.categoryName);
			if(cat!=null) trip.category=cat;
		}

		trip.save();
		VelApplication.startService(this, new Intent(this, GPSTrackingService.class)
		.putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.START));

		OBDUtils.readVinAndDistance(this, false, new StartTripOBDHandler(trip));

		// Arms step 3 so a later loss of power or Bluetooth stops this trip.
		state.step3Done =Boolean.FALSE;


		LogUtils.log(AutoStartService.this, "started trip="+trip);

	}
	private void stopTrip() {

		// Set TRUE before anything else so later takeAction calls don't stop the trip again; the
		// timeout task then resets listening and flags.
		state.step3Done =Boolean.TRUE;
		timeoutTask.run();

		VelApplication.startService(this, new Intent(this, GPSTrackingService.class)
		.putExtra(GPSTrackingService.Command.class.getName(), Preferences.getAutoStopPopup(this)?GPSTrackingService.Command.STOP_OPEN: GPSTrackingService.Command.STOP));

	}



	private void showNotification() {

		final UnitSystem us=CommonPreferences.getUnitSystem();
		//Text in the status bar
		String text1=state.pluggedIn?"Plugged in to power":"Bluetooth connected";
		// Non-mph units scale the threshold by 1.6, e.g. 10 mph shows as 16.
		String text2="Wait for speed >"+("mph".equals(us.getSpeed())?speedThreshold:(int)(speedThreshold*1.6))+us.getSpeed()+". Timeout in "+Preferences.getAutoStartTimeoutMinutes(this)+"m. Tap to cancel.";
		PendingIntent pi=ViewUtils.pendingIntentForService(this,
				new Intent(this, AutoStartService.this.getClass())
				.putExtra(AutoStartService.EVENT_AUTO_START_ENDED, Boolean.TRUE)
				);
		notifBuilder=new NotificationCompat.Builder(this, "NOTIFICATION_AUTO_START_CHANNEL_ID")
		.setSmallIcon(R.drawable.ic_notification)
		.setTicker(text1+", wait for speed")
		.setContentTitle(text1)
		.setContentText(text2)
		.setWhen(0)
		.setAutoCancel(true)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		.setContentIntent(pi)
		.setGroup(getClass().getName())
		.setGroupSummary(true)
		.addAction(android.R.drawable.ic_notification_clear_all, "CANCEL AUTO START", pi)
		.extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action.Builder(R.drawable.watch_cancel, "Cancel Auto Start", pi).build()));
		// On O and later it is posted under the general id; below O the service becomes foreground
		// under the auto start id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManagerCompat.from(AutoStartService.this).notify(VelApplication.NOTIFICATION_ID_GENERAL, notifBuilder.build());
		} else
			startForeground(VelApplication.NOTIFICATION_ID_AUTO_START, notifBuilder.build());
		VelApplication.notifyWearable(AutoStartService.this, notifBuilder);
		updateWidgets(true, 0);
	}

	private void updateNotification(GPSLocation loc) {
		// Runs only below O and only between showNotification and hideNotification, which set and
		// clear notifBuilder.
		if(notifBuilder==null || Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) return;

		final UnitSystem us=CommonPreferences.getUnitSystem();
		//Text in the status bar
		String text1=state.pluggedIn?"Plugged in to power, wait for speed":"Bluetooth connected, wait for speed";
		String text2="Moving @ "+us.getSpeed(loc.getSpeed())+" "+us.getSpeed()+". Timeout in "+Preferences.getAutoStartTimeoutMinutes(AutoStartService.this)+"m. Tap to cancel.";

		notifBuilder.setTicker(null)
		.setContentTitle(text1)
		.setContentText(text2)
		.setGroupSummary(true);
		NotificationManagerCompat.from(AutoStartService.this).notify(VelApplication.NOTIFICATION_ID_AUTO_START, notifBuilder.build());
		updateWidgets(true, loc.getSpeed());

	}
	private void hideNotification() {
		// On O and later cancels the general notification posted by showNotification; below O it
		// leaves the foreground and drops the builder, which stops updateNotification.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationManagerCompat.from(this).cancel(VelApplication.NOTIFICATION_ID_GENERAL);
		} else {
			if (notifBuilder == null) return;
			stopForeground(true);
			notifBuilder = null;
		}
		updateWidgets(false, 0);
	}

	/**
	 * Stores the auto start flag and current speed in GPSTracking, then refreshes all widgets so
	 * they show the listening state.
	 */
	private void updateWidgets(boolean autoStart, float mps) {

		final GPSTracking gpsTracking=new GPSTracking(this);
		gpsTracking.setAutoStart(autoStart);
		gpsTracking.setMetersPerSecond(mps);
		gpsTracking.persist();

			WidgetProvider.updateAllWidgets(this);
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * Not persisted; recomputed on each accepted fix and cleared by the timeout task.
	 */
	private boolean overSpeed; //speed is over speedThreshold
	private Handler timeoutHandler;
}
