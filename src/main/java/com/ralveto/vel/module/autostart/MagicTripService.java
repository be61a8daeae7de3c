/*
 * Detects likely driving from accelerometer vibration, then samples location fixes to start,
 * extend and end trips automatically while running as a foreground service. Accelerometer events,
 * a one-minute wakeup timer and the UPDATE_LOCATION command all feed onSensorChanged, whose
 * time-window check turns location listening on or off and re-evaluates stopping. Each accepted
 * fix is compared with the two before it to decide whether to start a trip, add distance or begin
 * a stop countdown, and stopTrip finalizes once the stopping fix is older than the timeout. State
 * that must survive a process restart lives in the nested MTV object and is persisted, with the
 * GPSTracking record, after most changes. A single instance registers itself on the application
 * object, and any other instance stops itself.
 */
package com.ralveto.vel.module.autostart;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.domain.MagicTripResponse;
import com.ralveto.type.Persistable;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.obd.OBDUtils;
import com.ralveto.vel.module.setting.SettingsActivity;
import com.ralveto.vel.module.statemileage.StateMileageTracker;
import com.ralveto.vel.module.trip.QuickTripActivity;
import com.ralveto.vel.module.trip.TripForm;
import com.ralveto.vel.module.trip.TripsActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MagicTripService extends Service implements LocationListener, android.location.LocationListener, SensorEventListener {

    /**
     * Persisted detection state; replaced in onCreate by the copy restored from storage when one
     * exists.
     */
    private MTV m = new MTV();
    /**
     * Passed into every LocationService request and removal call, so it tracks whether location
     * updates are currently registered.
     */
    private AtomicBoolean listening = new AtomicBoolean();
    /**
     * elapsedRealtime of the last automatic stop, or 0 when none is pending; once the timeout has
     * passed since it, the standing-by notification is shown again and it returns to 0.
     */
    private long lastTripStopTime;
    /** Current Trip or null if none started. */
    private Trip trip;
    private GoogleApiClient googleApiClient;
    private GPSTracking gpsTracking;
    private StateMileageTracker stateMileageTracker;
    private List<Location> tollbooths;
    /**
     * Count of consecutive one-second accelerometer buckets that matched the vibration criteria;
     * reaching 5 marks the device as shaking in a car.
     */
    private int goodSecondsInARow;
    /**
     * elapsedRealtime when the current check window began; setting it to 0 makes the next
     * onSensorChanged call run the window check at once.
     */
    private long timeWindowStart;
    /**
     * Set to the listen start time only when a trip is running, otherwise 0; stopTrip uses it to
     * fall back to the last fix when no new fix arrived within the timeout.
     */
    private long lastRunningListenTime;
    /**
     * elapsedRealtime of the last time five good seconds in a row were seen.
     */
    private long carShakingTime;
    /**
     * When location listening last began, a future elapsedRealtime before which listening must not
     * restart, or 0 while tracking is paused.
     */
    private long startListeningTime;

    /**
     * Start of the current one-second accelerometer bucket.
     */
    private long everySecond;
    private float maxAcc;
    private float avgAcc;
    /**
     * Sample count of the current bucket, used for the running mean in avgAcc.
     */
    private int n;
    /**
     * Computed lazily and then cached, so startListen and stopListen always address the same
     * provider type.
     */
    private Boolean gpsRequired;
    /**
     * Main-looper handler that runs wakeupTask.
     */
    private Handler wakeupTimer;

    /**
     * The pause and resume intents target this service with a command extra that onStartCommand
     * handles; the quick edit intent opens an activity.
     */
    private PendingIntent quickEditPendingIntention;
    private PendingIntent pausePendingIntention;
    private PendingIntent resumePendingIntention;
    /**
     * Remembers that the GPS-disabled notification was shown, so the standing-by notification is
     * restored once GPS returns.
     */
    private boolean wasGPSDisabled;

    /**
     * Re-checks every minute even without sensor events.
     */
    private Runnable wakeupTask = new Runnable() {
        // Runs the same window check as a sensor event and reposts itself; once shouldntStart
        // becomes true the chain ends because no repost happens.
        public void run() {
            LogUtils.log(MagicTripService.this, "wakeupTask");
            if (shouldntStart(VelApplication.getApp(MagicTripService.this))) {
                return;
            }
            onSensorChanged(null);
            wakeupTimer.postDelayed(wakeupTask, 60000L);
        }
    };

    /**
     * True when auto start is not set to Magic, the application object is missing, or a different
     * instance is already registered.
     */
    private boolean shouldntStart(VelApplication app) {
        return Preferences.getAutoStartOption(this) != AutoStartOption.Magic || app == null || (app.magicTripService != null && app.magicTripService != this);
    }

    /**
     * Registers this instance, restores persisted state, starts accelerometer monitoring, goes
     * foreground and schedules the first wakeup one minute later.
     */
    @Override
    public void onCreate() {
        LogUtils.log(this, "onCreate start");
        VelApplication app = VelApplication.getApp(this);
        if (shouldntStart(app)) {
            LogUtils.log(this, app == null ? "app=null" : "app.magicTripService=" + app.magicTripService);
            stopSelf();
            return;
        }
        // Registration makes later onStartCommand, wakeupTask and onDestroy calls of other
        // instances back off.
        app.magicTripService = this;
        try {
            // Any failure while restoring is ignored; the null check below then falls back to
            // empty state.
            this.m = MTV.recreate(this, MTV.class);
        } catch (Exception ignore) {
        }
        if (this.m == null) this.m = new MTV();
        // Rebuilds the running trip from the trip id stored in the persisted state, or null when
        // none was stored.
        trip = m.recreateTrip(this);
        Preferences.refresh(this, false);
        gpsTracking = new GPSTracking(this);

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer samples at the normal rate drive the vibration detection in
        // onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        stateMileageTracker = new StateMileageTracker();
        NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
        mgr.cancel(VelApplication.NOTIFICATION_ID_AUTO_SAVE);

        quickEditPendingIntention = ViewUtils.pendingIntentForActivity(this, new Intent(this, QuickTripActivity.class));
        pausePendingIntention = ViewUtils.pendingIntentForService(this, new Intent(this, getClass()).putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.PAUSE));
        resumePendingIntention = ViewUtils.pendingIntentForService(this, new Intent(this, getClass()).putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.RESUME));

        // startForeground also runs resetAll, so the restored stopping location, route markers,
        // OBD data and pause flag are cleared here, while the prevLocation pair and the trip
        // survive.
        startForeground();

        wakeupTimer = new Handler(getMainLooper());
        wakeupTimer.postDelayed(wakeupTask, 60000L);
        LogUtils.log(this, "onCreate done");
    }

    /**
     * Dispatches notification actions and commands; every path returns START_STICKY, so the system
     * may restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which leaves the command null and ends the call
        // before persisting.
        GPSTrackingService.Command c = intent == null ? null : (GPSTrackingService.Command) intent.getSerializableExtra(GPSTrackingService.Command.class.getName());
        LogUtils.log(this, "MagicTripService.onStartCommand " + c + ", option=" + Preferences.getAutoStartOption(this));
        if (shouldntStart(VelApplication.getApp(this))) {
            stopSelf(startId);
            return START_STICKY;
        }

        if (c == null) return START_STICKY;
        LogUtils.log(this, "Received command=" + c);
        switch (c) {
            case START:
                startForeground();
                break;
            case UPDATE_LOCATION:
                onSensorChanged(null);
                break;
            case PAUSE:
                // While paused, onSensorChanged returns at once, so neither detection nor the
                // window check runs.
                m.autoStartPaused = true;
                showStandingByNotification();
                break;
            case RESUME:
                m.autoStartPaused = false;
                showStandingByNotification();
                break;
            case STOP:
            case STOP_OPEN:
                // Both stop commands force the stop, using the last known fix as the end location
                // when no stopping fix exists.
                stopTrip(true);
                break;
            case TERMINATE:
                // State is still persisted below after TERMINATE, since stopSelf only requests the
                // stop.
                stopSelf(startId);
        }
        // Persisted after every handled command so a restart resumes from the same state.
        m.persist(this, trip);
        gpsTracking.persist();
        return START_STICKY;
    }

    /**
     * Posts the standing-by notification as the foreground notification and clears detection state
     * through resetAll, which also clears the pause flag.
     */
    private void startForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_MAGIC_TRIP_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_magic)
                .setTicker("TripLog MagicTrip Standing By")
                .setContentTitle("TripLog MagicTrip Standing By")
                .setContentText("Monitoring device movement. Tap to pause.")
                .setWhen(0)
                .setContentIntent(pausePendingIntention)
                .setGroup(getClass().getName()).setGroupSummary(true)
                .extend(new NotificationCompat.WearableExtender().addAction(
                        new NotificationCompat.Action.Builder(R.drawable.watch_pause, "Pause Auto Start",
                                pausePendingIntention).build()));
        // The visible pause action is added only with detailed notifications on; the wearable
        // pause action is always attached.
        if(Preferences.getShowMagicTripDetailedNotif(this))
            builder.addAction(R.drawable.ic_red_pause, "PAUSE AUTO START", pausePendingIntention);

        resetAll();

        // Uses the same notification id as showNotification, so later notifications replace this
        // one in place.
        startForeground(VelApplication.NOTIFICATION_ID_MAGIC_TRIP, builder.build());
        VelApplication.notifyWearable(this, builder);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs for accelerometer events and, with a null event, for timer and command checks; it locks
     * the same monitor as onLocationChanged, so the two never interleave.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (m.autoStartPaused) return;
            long now = SystemClock.elapsedRealtime();
            // Vibration detection only runs while no trip is active; a null event skips straight
            // to the window check.
            if (trip == null && event != null) {
                // low-pass filter for gravity, squared magnitude of the rest
                float diff2 = 0;
                for (int i = 0; i < 3; i++) {
                    // gravity starts at zero, so at factor 0.9 it reaches about 90 percent of the
                    // real value only after roughly 22 samples; until then diff2 mostly measures
                    // gravity itself.
                    gravity[i] = gravity[i] * 0.9F + event.values[i] * 0.1F;
                    float diff = event.values[i] - gravity[i];
                    diff2 += diff * diff;
                }

                // avg and max over the last second
                maxAcc = diff2 > maxAcc ? diff2 : maxAcc;
                n++;
                // Incremental mean: with diff2 values 1 and then 3, avgAcc becomes 1 and then 1 +
                // (3 - 1) / 2 = 2.
                avgAcc += (diff2 - avgAcc) / n;

                if (now - everySecond > 1000L) {
                    everySecond = now;
                    // A good second needs mild but present vibration: mean squared deviation
                    // between 0.1 and 2.5 and no sample above 5; any other second resets the
                    // streak.
                    if (0.1 < avgAcc && avgAcc < 2.5 && maxAcc < 5) goodSecondsInARow++;
                    else goodSecondsInARow = 0;
                    avgAcc = maxAcc = n = 0;

                    // in a car? start listening
                    if (goodSecondsInARow == 5) {
                        LogUtils.log(this, "Matches Criteria");
                        goodSecondsInARow = 0;
                        carShakingTime = now;
                        // A stored fix older than two minutes is re-stamped to now, and the window
                        // start is zeroed so listening starts on this same call.
                        if (m.prevLocation != null && m.prevLocation.getAgeMillis() > 120000L) {
                            LogUtils.log(this, "prevLocation too old. " + m.prevLocation);
                            m.prevLocation.setElapsedRealtimeNow(now);
                            // required to send the point with appropriate timestamp
                            m.prevLocation.setTime(System.currentTimeMillis());
                            timeWindowStart = 0;
                        }
                    }
                }
            }
            // Runs at most once per window, whose length depends on whether a trip is running.
            if (now - timeWindowStart > getTimeWindowMillis()) {
                LogUtils.log(this, "[onSensorChanged] now=" + now + ", timeWindowMillis=" + getTimeWindowMillis()
                        + ", now-carShakingTime=" + (now - carShakingTime) / 1000L
                        + ", now-lastTripStopTime=" + (now - lastTripStopTime) / 1000L);
                // Restores the standing-by notification once the stop timeout has passed since the
                // last automatic stop.
                if (lastTripStopTime != 0 && now - lastTripStopTime > getTimeOutMillis()) {
                    lastTripStopTime = 0;
                    showStandingByNotification();
                }
                LogUtils.log(this, "carShakingTime=" + carShakingTime + ", now - timeWindowStart=" + (now - timeWindowStart) / 1000L
                        + ", now - carShakingTime=" + (now - carShakingTime) / 1000L
                        + ", trip=" + trip + ", prevLocation=" + m.prevLocation);
                // Stops listening when there was no shaking for two minutes, no trip runs, a fix
                // exists and the window began under a minute ago; a zeroed window start always
                // fails the last test and leads to startListen.
                if (now - carShakingTime >= 120000L && trip == null && m.prevLocation != null && (now - timeWindowStart) <= 60000L) {
                    stopListen();
                } else startListen();
                timeWindowStart = now;
                // Refreshes the stop countdown text and lets stopTrip finish a trip whose stopping
                // fix has aged past the timeout.
                stoppingTrip(null);
                stopTrip(false);
                m.persist(this, trip);
                gpsTracking.persist();
            }
        }
    }

    /**
     * Registers for location updates unless GPS is off, tracking is paused, a cooldown is active
     * or listening is already on.
     */
    private void startListen() {
        LogUtils.log(this, "[startListen] listening=" + listening + ", status=" + gpsTracking.getStatus());
        if (!LocationService.isGPSEnabled(this)) {
            showNotification(true, "Cannot auto start. GPS is disabled", "Turn on GPS in Android Location Settings",
                    R.drawable.ic_notification_expired, 0, ViewUtils.pendingIntentForActivity(this, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
                    R.drawable.ic_location, "TURN ON GPS");
            wasGPSDisabled = true;
            return;
        } else if (wasGPSDisabled) {
            // GPS came back after being reported off, so the warning notification is replaced
            // once.
            showStandingByNotification();
            wasGPSDisabled = false;
        }
        if (gpsTracking.getStatus() == GPSTrackingStatus.PAUSED) {
            startListeningTime = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        LogUtils.log(this, "[startListen] now=" + now + ", startListeningTime=" + startListeningTime);
        // startListeningTime in the future means a cooldown set below is still active.
        if (now < startListeningTime) {
            return;
        }
        // if GPS listening for too long, stop and wait before listening again
        if (listening.get() && startListeningTime != 0 && now - startListeningTime > 180000L) {
            stopListen();
            startListeningTime = now + Preferences.getMagicTripResponse(this).gpsTimeoutMins * 60000L;
            return;
        }
        if (listening.get()) return;

        startListeningTime = now;
        // startListen called regularly even if stopping trip.
        // lastRunningListenTime is used to determine if stop should be executed.
        lastRunningListenTime = trip == null ? 0 : now;
        // Both paths start at interval 0 and distance 0 and receive the listening flag.
        if (isGPSRequired()) LocationService.requestGPSUpdates(this, 0, 0, this, listening);
        else googleApiClient = LocationService.connectAndRequestUpdates(this, googleApiClient, 0, 0, this, listening);
        LogUtils.log(this, "[startListen] done");
    }

    /**
     * Removes updates from the provider type that isGPSRequired selects; the removal result is not
     * acted on.
     */
    private void stopListen() {
        LogUtils.log(this, "[stopListen] listening=" + listening + ", status=" + (gpsTracking == null ? null : gpsTracking.getStatus()));
        boolean b = isGPSRequired() ? LocationService.removeGPSUpdates(this, this, listening)
                : LocationService.removeUpdates(googleApiClient, this, listening);
        if (!b) return;

    }

    /**
     * Raw GPS is used when Google Play services are unavailable, the response setting is Quick, or
     * the device passes the 6.0 release check; otherwise the fused client is used.
     */
    private boolean isGPSRequired() {
        if (gpsRequired == null) {
            gpsRequired = !LocationService.isGooglePlayAvailable(this) || Preferences.getMagicTripResponse(this) == MagicTripResponse.Quick || AndroidUtils.passMinRelease("6.0");
        }
        return gpsRequired;
    }

    /**
     * Takes one accurate fix per listening window, judges motion from the last three fixes and
     * moves the trip between started, running and stopping.
     */
    @Override
    public synchronized void onLocationChanged(android.location.Location androidLocation) {
        LogUtils.log(this, "MagicTripService.onLocationChanged=" + androidLocation);
        if (androidLocation == null) return;
        // multiple onLocationChanged with no time between them, wait for min mills to verify car driving.
        GPSLocation location = gpsTracking.setLocation(androidLocation);
        // Requires 40 m accuracy while a trip runs and is not stopping, otherwise a looser 70 m.
        final int minAccuracy = trip != null && m.stoppingLocation == null ? 40 : 70;

        // Ignores fixes arriving while not listening or paused, fixes that are too inaccurate, and
        // fixes with the same time as the previous one.
        if (!listening.get() || gpsTracking.getStatus() == GPSTrackingStatus.PAUSED || location.getAccuracy() > minAccuracy || 0 == location.getMillisSince(m.prevLocation)) {
            return;
        }
        // Listening stops after each accepted fix, so one fix is used per window until startListen
        // runs again.
        stopListen();

        // skip the first 2 points
        if (m.prevLocation == null || m.prevLocation2 == null) {
            m.prevLocation2 = m.prevLocation;
            m.prevLocation = location;
            m.persist(this, trip);
            gpsTracking.persist();
            return;
        }
        // spd1 spans the newest segment, spd2 the previous one and spd3 the whole span from the
        // oldest fix to the newest.
        float spd1 = location.getSpeedBetween(m.prevLocation);
        float spd2 = m.prevLocation.getSpeedBetween(m.prevLocation2);
        float spd3 = location.getSpeedBetween(m.prevLocation2);

        // over 100 mph
        if (spd1 > 44.704F || spd2 > 44.704F || spd3 > 44.704F) {
            // maps go crazy sometimes
            m.prevLocation2 = m.prevLocation;
            m.prevLocation = location;
            return;
        }

        float startSpd = getSpeedThreshold();
        // moving should be true once go over the min spead.
        boolean moving;
        // With threshold 1.788 m/s, spd3 must exceed about 2.529 m/s; spd1 1.5 and spd2 2.5 pass
        // the GPS rule because their sum 4.0 exceeds 3.576, but fail the other rule because spd1
        // is below 1.788.
        if (isGPSRequired()) moving = (spd1 + spd2 > 2 * startSpd) && spd3 > Math.sqrt(2 * startSpd * startSpd);
        else moving = spd1 > startSpd && spd2 > startSpd && spd3 > Math.sqrt(2 * startSpd * startSpd);

        LogUtils.log(this, "[onLocationChanged] prevMoving=" + m.prevMoving + ", moving=" + moving + ", spd1=" + spd1
                + ", spd2=" + spd2 + ", spd3=" + spd3 + ", loc1=" + location + ", loc2=" + m.prevLocation + ", loc3=" + m.prevLocation2);

        // The trip starts at the oldest fix and both segments are added, so distance covered while
        // motion was being confirmed is counted.
        if (!m.prevMoving && moving) {
            // was stopped now moving
            startTrip(m.prevLocation2, getAppropriateTime(m.prevLocation2, m.prevLocation, location));
            updateTrip(m.prevLocation, m.prevLocation2);
            updateTrip(location, m.prevLocation);
        } else if (m.prevMoving && moving) {
            // was moving now moving
            updateTrip(location, m.prevLocation);
        } else if (m.prevMoving && !moving) {
            // was moving now stopped
            stoppingTrip(location);
        } else {
            // was stopped now stopped
        }
        // Motion state is persisted with the history so a restart keeps the same transition logic.
        m.prevMoving = moving;
        WidgetProvider.updateAllWidgets(this);

        m.prevLocation2 = m.prevLocation;
        m.prevLocation = location;
        m.persist(this, trip);
        gpsTracking.persist();
    }

    /**
     * Returns the date of the first given fix that is less than five minutes old by wall clock,
     * else now; called oldest first, so a 7-minute-old and a 2-minute-old fix give the second
     * one's date.
     */
    private Date getAppropriateTime(GPSLocation... locations) {
        Date now = new Date();
        for (GPSLocation l : locations) {
            Date date = l.getDate();
            // check if time is within last 5 mins
            if (now.getTime() - date.getTime() < 300000L) {
                return date;
            }
        }
        return now;
    }

    /**
     * Low-pass estimate of gravity per axis, shared across sensor events.
     */
    private float[] gravity = new float[3];

    /**
     * Creates and saves a new trip at the given fix unless one is running, tracking is not
     * stopped, the subscription has lapsed or after-hours recording is off.
     */
    private void startTrip(GPSLocation location, Date startTime) {
        LogUtils.log(this, "[startTrip] location=" + location + ", startTime=" + startTime + ", stoppingLocation=" + m.stoppingLocation + ", trip=" + trip + ", status=" + gpsTracking.getStatus());
        // Cleared even when no trip is started, so a pending stop is cancelled by renewed motion.
        m.stoppingLocation = null;
        if (trip != null) return;
        // Tracking started any other way leaves the status not STOPPED and blocks an automatic
        // start.
        if (gpsTracking.getStatus() != GPSTrackingStatus.STOPPED) return;

        if (Preferences.isTrialExpired(this, BillingProduct.executive_package) && !Preferences.isPurchased(this, BillingProduct.executive_package)) {
            showNotification(true, "TripLog Auto Start disabled", "To renew, please open TripLog > menu > Account.",
                    R.drawable.ic_notification_expired, 0, ViewUtils.pendingIntentForActivity(this, new Intent(this, AccountActivity.class)),
                    R.drawable.ic_account_small, "MANAGE ACCOUNT");
            return;
        }
        if (!AutoStartSettings.isBusinessHours(this) && AutoStartSettings.getAfterHoursCategory(this) == null) {
            showNotification(false, "Trip did not start", "After hours activity is set to do not record",
                    R.drawable.ic_notification_magic, 0, ViewUtils.pendingIntentForActivity(this, new Intent(this, SettingsActivity.class)),
                    R.drawable.ic_settings, "SETTINGS");
            return;
        }
        Trip prevTrip = Trip.lastTrip(this);
        // The previous trip is finished before a new one is created from the form defaults.
        if (prevTrip != null) prevTrip.forceFinish();
        trip = TripForm.initNewTrip(this);
        trip.startTime = startTime;
        trip.date = trip.startTime;
        gpsTracking.setStartTime(trip.startTime);

        // If the previous trip ended within 1000 m of this start, its end location is reused and
        // the gap counts as driven distance; with no previous end, dst is Float.MAX_VALUE and a
        // location is looked up or created.
        float dst = prevTrip != null && prevTrip.toLocation != null ? prevTrip.toLocation.distanceTo(location) : Float.MAX_VALUE;
        if (dst < 1000) {
            trip.fromLocation = prevTrip.toLocation;
            gpsTracking.setMetersDriven(gpsTracking.getMetersDriven() + dst);
        } else {
            trip.fromLocation = Location.findOrCreateFrom(this, location);
        }
        if (trip.fromLocation != null) {
            // A category named by the start location overrides the default category.
            Category locCat = Category.findByName(this, trip.fromLocation.categoryName);
            if (locCat != null) trip.category = locCat;
        }
        trip.save();
        // Fresh per trip, so each tollbooth is charged at most once per trip.
        tollbooths = new ArrayList<>();

        gpsTracking.setStatus(GPSTrackingStatus.TRACKING);
        gpsTracking.setStartedByService(getClass());
        // Driven distance is reset to only the gap to the previous trip, or 0.
        gpsTracking.setMetersDriven(dst < 1000 ? dst : 0);
        gpsTracking.clearPoints();
        gpsTracking.setMetersPerSecond(0);
        gpsTracking.setToll(0);
        gpsTracking.setState(null);
        LogUtils.log(this, "[readVinAndDistance] trip=" + trip);
        // Reads vehicle id and distance from OBD with a start handler tied to the new trip.
        OBDUtils.readVinAndDistance(this, Boolean.FALSE, new AutoStartService.StartTripOBDHandler(trip));
        recordTripRouteAndPoint(location);

        showNotification(true, "Trip auto started", "Mileage tracking running", R.drawable.ic_notification_start, R.raw.gps_started, quickEditPendingIntention,
                R.drawable.ic_pen, "QUICK EDIT");
        LogUtils.log(this, "trip started: " + trip);
    }

    /**
     * Adds a segment's distance, speed, route point, state mileage and tolls to the running trip.
     */
    private void updateTrip(GPSLocation location, GPSLocation prevLocation) {
        if (trip == null) return;
        // The latest OBD reading is kept so stopTrip can apply it.
        OBDUtils.readVinAndDistance(this, null, new OBDUtils.VinDistanceHandler() {
            @Override
            public void handle(OBDUtils.OBDData obdData) {
                m.obdData = obdData;
            }
        });

        float dst = location.distanceToWithSpeed(prevLocation);
        gpsTracking.setMetersDriven(gpsTracking.getMetersDriven() + dst);
        gpsTracking.setMetersPerSecond(location.getSpeed());

        UnitSystem unitSystem = Preferences.getUnitSystem();
        showNotification(false, "Mileage tracking running", getMileageSoFar() + " @ " + unitSystem.getSpeed(location.getSpeed())
                + " " + unitSystem.getSpeed(), R.drawable.ic_notification_start, 0, quickEditPendingIntention,
                R.drawable.ic_pen, "QUICK EDIT");
        recordTripRouteAndPoint(location);

        stateMileageTracker.track(trip, location, dst);

        Location tollbooth = LocationService.findClosestLocation(Location.getTollbooths(this), location, 0);
        // tollbooths is null after resetAll, and then no toll is added.
        if (tollbooth != null && tollbooths != null && !tollbooths.contains(tollbooth)) {
            gpsTracking.setToll(gpsTracking.getToll() + tollbooth.toll);
            tollbooths.add(tollbooth);
        }
    }

    // during stopping trip, keep getting update location changes to make sure.
    private void stoppingTrip(GPSLocation location) {
        if (trip == null) return;
        if (location != null) {
            m.stoppingLocation = location;
            LogUtils.log(this, "[stoppingTrip] trip=" + trip + ", stoppingLocation=" + m.stoppingLocation);
        }
        if (m.stoppingLocation == null) return;
        // With a 10-minute timeout and a 3-minute-old fix: (600000 - 180000) / 60000 + 0.5 = 7.5,
        // which rounds to 8 minutes.
        double mins = (getTimeOutMillis() - m.stoppingLocation.getAgeMillis()) / 60000.0 + 0.5;
        showNotification(false, "Trip will be stopped in " + Math.round(mins) + " mins", getMileageSoFar(),
                R.drawable.ic_notification_pause, 0, quickEditPendingIntention,
                R.drawable.ic_pen, "QUICK EDIT");
        gpsTracking.setMetersPerSecond(0);
    }

    /**
     * Finalizes the running trip once the stopping fix is older than the timeout, or at once when
     * forced.
     */
    private void stopTrip(boolean forceStop) {
        long now = SystemClock.elapsedRealtime();

        if (m.stoppingLocation == null) {
            // fall back to the last known location when no location came for the timeout or the stop is forced
            if (!forceStop && lastRunningListenTime != 0 && now - lastRunningListenTime > getTimeOutMillis()) {
                m.stoppingLocation = m.prevLocation != null ? m.prevLocation : m.prevLocation2;
            } else if (forceStop) {
                m.stoppingLocation = m.prevLocation != null ? m.prevLocation : m.prevLocation2;
            }
        }

        // Nothing is stopped while paused, without a trip, or without an end fix.
        if (trip == null || gpsTracking.getStatus() == GPSTrackingStatus.PAUSED || m.stoppingLocation == null) return;
        if (m.stoppingLocation.getAgeMillis() < getTimeOutMillis() && !forceStop) {
            return;
        }
        LogUtils.log(this, "[stopTrip] forced=" + forceStop + ", trip=" + trip + ", stoppingLocation=" + m.stoppingLocation);

        // The field is cleared before finalizing, so later calls see no running trip.
        Trip trip = this.trip;
        this.trip = null;
        stopListen();

        trip.endTime = m.stoppingLocation.getDate();
        trip.setMileage(gpsTracking.getMetersDriven());
        trip.pointsToPolyline(gpsTracking.getPoints());

        // trip end time is set to stopped at time.
        LogUtils.log(this, "apply obdData=" + m.obdData);
        // OBD data applies only when read less than a minute before the stopping fix and its VIN
        // matches an active vehicle.
        if (m.obdData != null && m.stoppingLocation.getDate().getTime() - m.obdData.timestamp < 60000L) {
            LogUtils.log(this, "apply obd, stoppingLocation.getTime() - obdData.timestamp=" + (m.stoppingLocation.getTime() - m.obdData.timestamp));
            List<Vehicle> vehicles = Vehicle.getAllActiveVehicles(this);
            for (Vehicle v : vehicles) {
                if (m.obdData.vin.equals(v.vin)) {
                    Integer odom = v.getCurrentOBDOdometer(null, null, m.obdData.distance);
                    if (odom != null) {
                        trip.vehicle = v;
                        trip.endOdometer = odom;
                        // If the GPS mileage does not match the odometer difference, meters is
                        // zeroed.
                        if (trip.meters != 0 && trip.getMileageRounded() != trip.endOdometer - trip.startOdometer)
                            trip.meters = 0;
                        LogUtils.log(this, "apply obdData, currentOdometer=" + odom);
                    }
                }
            }
        }

        trip.toLocation = Location.findOrCreateFrom(this, m.stoppingLocation);
        Category locCat = Trip.findExclusiveCategoryOfToLocation(this, trip.toLocation);
        if (locCat != null) trip.category = locCat;
        // Falls back to the first category when neither location nor form set one.
        if (trip.category == null) trip.category = Category.first(this, Category.class);
        trip.toll = gpsTracking.getToll();
        // A distance of -1 is passed at the end fix.
        stateMileageTracker.track(trip, m.stoppingLocation, -1);

        gpsTracking.setMetersPerSecond(0);
        gpsTracking.setStatus(GPSTrackingStatus.STOPPED);
        gpsTracking.setStartedByService(null);
        // resetAll clears the stopping fix that the notification code no longer needs, and
        // persists with trip now null.
        resetAll();

        lastTripStopTime = now;
        LogUtils.log(this, "[stopTrip] trip stopped, lastTripStopTime=" + lastTripStopTime + ", trip=" + trip);

        // When forceFinish returns false, a notification opens the trip list with this trip's id
        // for editing.
        if (trip.forceFinish()) showStandingByNotification();
        else {
            PendingIntent intent = ViewUtils.pendingIntentForActivity(this,
                    new Intent(this, TripsActivity.class).putExtra("EXTRA_MANUALLY_STARTED_TRIP_ID", trip.getId().longValue()));
            showNotification(true, "Trip auto stopped and saved. Tap to edit.", trip.toNotifText(),
                    R.drawable.ic_notification_stop, R.raw.gps_stopped, intent, R.drawable.ic_pen, "EDIT TRIP");
        }
        WidgetProvider.updateAllWidgets(this);
    }

    /**
     * Adds a saved route entry when the route interval minus 10 seconds has passed and the fix is
     * over 50 m from the last one; otherwise only a track point when over 20 m from the last
     * point.
     */
    private void recordTripRouteAndPoint(GPSLocation location) {
        if (location == null || trip == null) return;
        int intervalSeconds = Preferences.getRouteIntervalSeconds(this);
        if (intervalSeconds <= 0) return;

        long timeDiff = location.getCompareTime() - m.lastRouteSaveTime;
        // With a 60-second interval, more than 50 seconds must pass; an interval of 0 or less
        // disables recording.
        if (timeDiff > (intervalSeconds - 10) * 1000L && location.distanceTo(m.lastRouteLocation) > 50) {
            // enough time passed and moved away from last saved route
            Route.createNew(trip, location);
            recordPoint(location);
            m.lastRouteSaveTime = location.getCompareTime();
            m.lastRouteLocation = location;
        } else if (location.distanceTo(m.lastPointLocation) > 20) {
            recordPoint(location);
        }
    }

    private void recordPoint(GPSLocation location) {
        gpsTracking.addPoint(location);
        m.lastPointLocation = location;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Only the registered instance tears down; it stops sensors, timer and location, forces the
     * trip to stop and unregisters.
     */
    @Override
    public void onDestroy() {
        LogUtils.log(this, "onDestroy");
        VelApplication app = VelApplication.getApp(this);
        if (app == null || app.magicTripService != this) return;

        if (wakeupTimer != null) wakeupTimer.removeCallbacks(wakeupTask);

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        // The listening flag is set before stopListen so the removal call runs.
        listening.set(true);
        stopListen();
        LocationService.disconnect(googleApiClient);
        stopForeground(true);
        // Any running trip is ended at its last known fix.
        stopTrip(true);

        app.magicTripService = null;

        resetAll();
        LogUtils.log(this, "onDestroy done");
    }

    @Override
    public void onLowMemory() {
        LogUtils.log(this, "onLowMemory");
    }
    /**
     * Persists state when the task is swiped away so a restart can recover the trip.
     */
    @SuppressLint("Override")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        m.persist(this, trip);
        if (gpsTracking != null) gpsTracking.persist();
    }

    /**
     * Clears per-trip and detection state while keeping the prevLocation pair and the trip, then
     * persists.
     */
    private void resetAll() {
        goodSecondsInARow = 0;
        carShakingTime =
                timeWindowStart = m.lastRouteSaveTime = 0;
        m.stoppingLocation = m.lastRouteLocation = m.lastPointLocation = null;
        m.prevMoving = false;
        tollbooths = null;
        m.obdData = null;
        m.autoStartPaused = false;
        m.persist(this, trip);
    }

    /**
     * Interval between regular location checks, depending on whether a trip is running. */
    private long getTimeWindowMillis() {
        // if not driving then long interval. if driving then small interval.
        return 1000L * (trip == null ? Preferences.getMagicTripResponse(this).tripStoppedIntervalSecs
                : Preferences.getMagicTripResponse(this).tripRunningIntervalSecs);
    }
    
    /**
     * Stop timeout in minutes to milliseconds; 5 minutes gives 300000.
     */
    private long getTimeOutMillis() {
        return 60000L * Preferences.getAutoStartTimeoutMinutes(this);
    }

    /**
     * Shows a resume action when paused and a pause action otherwise; it is not an important
     * alert, so it appears only with detailed notifications on.
     */
    private void showStandingByNotification() {
        showNotification(false, m.autoStartPaused ? "TripLog MagicTrip Paused" : "TripLog MagicTrip Standing By",
                m.autoStartPaused ? "Tap to resume" : "Monitoring device movement. Tap to pause.",
                m.autoStartPaused ? R.drawable.ic_notification_pause : R.drawable.ic_notification_magic, 0,
                m.autoStartPaused ? resumePendingIntention : pausePendingIntention, m.autoStartPaused ? R.drawable.ic_green_start_small : R.drawable.ic_red_pause_small,
                m.autoStartPaused ? "RESUME AUTO START" : "PAUSE AUTO START");
    }

    /**
     * Replaces the single service notification; only important alerts show when detailed
     * notifications are off, and the sound plays only when they are on.
     */
    private void showNotification(boolean importantAlert, String tickerAndTitle, String text, int smallIcon, int soundId,
                                  PendingIntent pendingIntent, int actionIconId, CharSequence actionTitle) {
        if (!importantAlert && !Preferences.getShowMagicTripDetailedNotif(this)) return;

        if (soundId > 0 && Preferences.getShowMagicTripDetailedNotif(this)) AndroidUtils.playSound(this, soundId);

        // Battery saver mode replaces the title with a warning; non-important alerts are hidden
        // from the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_MAGIC_TRIP_CHANNEL_ID")
                // no ticker for the running trip update notification
                .setTicker("Mileage tracking running".equals(tickerAndTitle) ? null : tickerAndTitle)
                .setContentTitle(AndroidUtils.isPowerSaveMode(this) ? "TripLog may not work in Battery Saver mode." : tickerAndTitle)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setWhen(0)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(importantAlert ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent != null ? pendingIntent : pausePendingIntention)
                .setGroup(getClass().getName()).setGroupSummary(true);
        if (actionTitle != null) {
            if(Preferences.getShowMagicTripDetailedNotif(this))
                builder.addAction(actionIconId, actionTitle, pendingIntent);
            // The wearable action is chosen by comparing the pending intent's identity with the
            // three stored intents.
            if (pendingIntent == quickEditPendingIntention) VelApplication.quickEditOnWearable(this, builder, pendingIntent);
            else if (pendingIntent == pausePendingIntention)
                builder.extend(new NotificationCompat.WearableExtender().addAction(
                        new NotificationCompat.Action.Builder(R.drawable.watch_pause, "Pause Auto Start",
                                pendingIntent).build()));
            else if (pendingIntent == resumePendingIntention)
                builder.extend(new NotificationCompat.WearableExtender().addAction(
                        new NotificationCompat.Action.Builder(R.drawable.watch_play, "Resume Auto Start",
                                pendingIntent).build()));
        }
        VelApplication.updateNotifyChannel(this, "NOTIFICATION_CHANNEL_ID");
        final NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
        mgr.notify(VelApplication.NOTIFICATION_ID_MAGIC_TRIP, builder.build());
        // Only important alerts are also sent to a paired wearable.
        if (importantAlert) VelApplication.notifyWearable(this, builder);
    }

    /**
     * Driven distance in the user's units with one decimal.
     */
    private String getMileageSoFar() {
        UnitSystem unitSystem = Preferences.getUnitSystem();
        return NumberUtils.toString(unitSystem.getMileage(gpsTracking.getMetersDriven()), 1) + " " + unitSystem.getLength() + " driven so far";
    }

    /**
     * Option 2 gives 3 mph (about 1.341 m/s), option 10 gives 5 mph, and any other value gives 4
     * mph (about 1.788 m/s).
     */
    private float getSpeedThreshold() {
        int option = Preferences.getAutoStartSpeedThreshold(this);
        int mph = option == 2 ? 3 : option == 10 ? 5 : 4;
        // mph to meters per second
        return mph * 0.44704F;
    }

    /**
     * Serializable state restored in onCreate; the running trip is stored only by its id.
     */
    private static class MTV extends Persistable {
        private static final long serialVersionUID = 1L;
        private long lastRouteSaveTime;
        private boolean autoStartPaused;
        private boolean prevMoving;
        private GPSLocation prevLocation;
        private GPSLocation prevLocation2;
        private GPSLocation stoppingLocation;
        private GPSLocation lastRouteLocation;
        private GPSLocation lastPointLocation;
        private Long tripId;
        private OBDUtils.OBDData obdData;

        public MTV() {
        }

        public void persist(Context context, Trip trip) {
            // Stores the current trip's id, or whatever Trip.getId returns for null, before
            // saving.
            tripId = Trip.getId(trip);
            super.persist(context);
        }

        public Trip recreateTrip(Context context) {
            // A null id means no trip was running.
            return tripId == null ? null : Trip.load(context, Trip.class, tripId);
        }
    }
}
