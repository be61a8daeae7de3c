/*
 * Android application class for the mileage app. On startup it registers the sync request and
 * response classes, restores saved GPS tracking data, and on Android 8+ rebuilds the notification
 * channels. It adds its domain entity classes and type serializers to the lists the base class
 * builds. Static helpers manage wake locks, wearable notifications and cancelling notifications by
 * channel. startService reads the public service fields, and a non-null field lets an intent
 * through even when the preferences alone would not.
 */
package com.ralveto.vel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.ralveto.appshared.activeandroid.Application;
import com.ralveto.appshared.activeandroid.TypeSerializer;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.web.Sync;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.util.CollectionUtils;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.PendingMessage;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.autostart.AutoStartService;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.web.SyncRequest;
import com.ralveto.vel.module.web.SyncResponse;
import com.ralveto.vel.serializer.PurchaseStatusSerializer;
import com.ralveto.vel.serializer.PurposeSerializer;
import com.ralveto.vel.serializer.StateSerializer;
import com.ralveto.vel.serializer.TransactionTypeGroupSerializer;

import java.util.HashMap;
import java.util.List;

public class VelApplication extends Application {
    /**
     * Channel IDs are passed to createNotifChannel and compared in updateNotifyChannel; the paired
     * names are the labels the system shows for each channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    public static final String NOTIFICATION_CHANNEL_NAME = "General TripLog Notifications";
    public static final String NOTIFICATION_MAGIC_TRIP_CHANNEL_ID = "NOTIFICATION_MAGIC_TRIP_CHANNEL_ID";
    public static final String NOTIFICATION_MAGIC_TRIP_CHANNEL_NAME = "MagicTrip Tracking Status";
    public static final String NOTIFICATION_AUTO_START_CHANNEL_ID = "NOTIFICATION_AUTO_START_CHANNEL_ID";
    public static final String NOTIFICATION_AUTO_START_CHANNEL_NAME = "Auto Start Status";
    public static final String NOTIFICATION_GPS_TRACKING_CHANNEL_ID = "NOTIFICATION_GPS_TRACKING_CHANNEL_ID";
    public static final String NOTIFICATION_GPS_TRACKING_CHANNEL_NAME = "GPS Mileage Tracking Status";
    public static final String NOTIFICATION_REMINDER_CHANNEL_ID = "NOTIFICATION_REMINDER_CHANNEL_ID";
    public static final String NOTIFICATION_REMINDER_CHANNEL_NAME = "Service Reminders";
    public static final String NOTIFICATION_MESSAGE_CHANNEL_ID = "NOTIFICATION_MESSAGE_CHANNEL_ID";
    public static final String NOTIFICATION_MESSAGE_CHANNEL_NAME = "Communication Messages";

    /**
     * Notification IDs; updateNotifyChannel maps each channel to one of these, and for reminders
     * it cancels the ID 10000 itself.
     */
    public static final int NOTIFICATION_ID_GENERAL = 0;
    public static final int NOTIFICATION_ID_GPS_TRACKING = 1;
    public static final int NOTIFICATION_ID_AUTO_START = 2;
    public static final int NOTIFICATION_ID_MANUALLY_STARTED_TRIP = 3;
    public static final int NOTIFICATION_ID_END_TRIP_BEFORE_AUTO_START = 4;
    public static final int NOTIFICATION_ID_AUTO_SAVE = 5;
    public static final int NOTIFICATION_ID_DISPATCH_MESSAGE = 6;
    public static final int NOTIFICATION_ID_MAGIC_TRIP = 7;
    public static final int NOTIFICATION_ID_GOOGLE_WEAR = 8;
    public static final int NOTIFICATION_ID_REMINDER_PREFIX = 10000;

    /**
     * RemoteInput result keys set in quickEditOnWearable; the receiver of the edit intent can tell
     * which action was used by which key is present.
     */
    public static final String EXTRA_VOICE_ACTIVITY = "EXTRA_VOICE_ACTIVITY";
    public static final String EXTRA_VOICE_VEHICLE = "EXTRA_VOICE_VEHICLE";
    public static final String EXTRA_VOICE_ODOMETER = "EXTRA_VOICE_ODOMETER";
    public static final String EXTRA_VOICE_NOTES = "EXTRA_VOICE_NOTES";
    
    /**
     * startBackgroundServices puts EVENT_NO_OP as a true boolean extra on the intents it sends.
     */
    public static final String EVENT_BOOT_UP = "EVENT_BOOT_UP";
    public static final String EVENT_NO_OP = "EVENT_NO_OP";

    /**
     * Set in onCreate to a restored or new instance, so it is not null after onCreate returns.
     */
    public GPSTracking.TrackingData trackingData;

    /**
     * startService reads these fields; a non-null value lets an intent for that service through on
     * Android 8+.
     */
    public GPSTrackingService gpsTrackingService;
    public AutoStartService autoStartService;
    public MagicTripService magicTripService;

    /**
     * Returns null when the service's application is not a VelApplication, so callers must check
     * the result.
     */
    public static VelApplication getApp(Service service) {
        android.app.Application application = service.getApplication();
        return application instanceof VelApplication ? (VelApplication) application : null;
    }

    @Override public void onCreate() {
        LogUtils.log(this, "onCreate start");
        super.onCreate();

        //register classes so the correct classes will be chosen during de-serialization
        Sync.registerSyncRequestClass(SyncRequest.class);
        Sync.registerSyncResponseClass(SyncResponse.class);

        try {
            // Any failure while restoring is ignored; the null check below then supplies an empty
            // TrackingData.
            trackingData = GPSTracking.TrackingData.recreate(this, GPSTracking.TrackingData.class);
        } catch(Exception ex) {
            //ignore
        }
        if(trackingData == null) {
            trackingData = new GPSTracking.TrackingData();
        }

        LogUtils.log(this, "onCreate done");

        // Channels exist only from API 26. Deleting every existing channel first removes any
        // channel not in the list below, then the six listed channels are recreated on each
        // launch.
        if(Build.VERSION.SDK_INT >= 26) {
            //delete all existing channels and re-create them
            NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = notifyManager.getNotificationChannels();
            for(int i=0; i<channels.size(); i++) {
                // A failure to delete one channel is ignored so the loop still reaches the
                // remaining channels.
                try {
                    notifyManager.deleteNotificationChannel(channels.get(i).getId());
                } catch(Exception ex) {
                    //ignore
                }
            }

            createNotifChannel(notifyManager, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
            createNotifChannel(notifyManager, NOTIFICATION_MAGIC_TRIP_CHANNEL_ID, NOTIFICATION_MAGIC_TRIP_CHANNEL_NAME);
            createNotifChannel(notifyManager, NOTIFICATION_AUTO_START_CHANNEL_ID, NOTIFICATION_AUTO_START_CHANNEL_NAME);
            createNotifChannel(notifyManager, NOTIFICATION_GPS_TRACKING_CHANNEL_ID, NOTIFICATION_GPS_TRACKING_CHANNEL_NAME);
            createNotifChannel(notifyManager, NOTIFICATION_REMINDER_CHANNEL_ID, NOTIFICATION_REMINDER_CHANNEL_NAME);
            createNotifChannel(notifyManager, NOTIFICATION_MESSAGE_CHANNEL_ID, NOTIFICATION_MESSAGE_CHANNEL_NAME);
        }
    }

    /**
     * All channels use low importance with sound cleared. The SDK check is repeated so the method
     * can be called without the outer guard.
     */
    private static void createNotifChannel(NotificationManager notifyManager, String channelId, String channelName) {
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            //disable notification sound
            channel.setSound(null, null);
            notifyManager.createNotificationChannel(channel);
        }
    }

    @Override public void onLowMemory() {
        LogUtils.log(this, "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Extends the base list of entity classes with the app's own domain classes.
     */
    @Override public List<Class<?>> getEntityClasses() {
        List<Class<?>> classes = super.getEntityClasses();
        classes.add(Category.class);
        classes.add(Expense.class);
        classes.add(ExpenseReceipt.class);
        classes.add(Gas.class);
        classes.add(Location.class);
        classes.add(PendingMessage.class);
        classes.add(Route.class);
        classes.add(StateMileage.class);
        classes.add(TaxRate.class);
        classes.add(TransactionType.class);
        classes.add(Trip.class);
        classes.add(Vehicle.class);
        return classes;
    }

    /**
     * Each serializer is stored under the type it deserializes to, so a later put for the same
     * type replaces the earlier entry, including any from the base class.
     */
    @Override public HashMap<Class<?>, TypeSerializer> getParsers() {
        HashMap<Class<?>, TypeSerializer> parsers = super.getParsers();

        TypeSerializer parser = new PurposeSerializer();
        parsers.put(parser.getDeserializedType(), parser);

        parser = new TransactionTypeGroupSerializer();
        parsers.put(parser.getDeserializedType(), parser);

        parser = new PurchaseStatusSerializer();
        parsers.put(parser.getDeserializedType(), parser);

        parser = new StateSerializer();
        parsers.put(parser.getDeserializedType(), parser);

        return parsers;
    }

    /**
     * The caller must keep the returned lock and pass it back on later calls. For example, a first
     * call with null acquires a new lock and returns it, and a second call with that lock returns
     * it unchanged with no second acquire. A screen wake setting of -1 means no lock, and null is
     * returned when none was passed in. ON_AFTER_RELEASE is combined with the chosen level, and
     * the tag is the caller's class name.
     */
    public static PowerManager.WakeLock keepWakeOn(Context context, PowerManager.WakeLock wakeLock) {
        int screenWakeLock = Preferences.getScreenWake(context).getScreenWakeLock();
        //only acquire a lock once here
        if(wakeLock == null && screenWakeLock != -1) {
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(screenWakeLock | PowerManager.ON_AFTER_RELEASE, context.getClass().getName());
            wakeLock.acquire();
        }
        return wakeLock;
    }

    /**
     * Returns null so the caller can write lock = keepWakeOff(lock) and later call keepWakeOn with
     * null again.
     */
    public static PowerManager.WakeLock keepWakeOff(PowerManager.WakeLock wakeLock) {
        if(wakeLock != null) wakeLock.release();
        return null;
    }

    /**
     * Posts under the fixed ID 8, so each call replaces the previous wearable notification.
     * Versions below 4.3 return without posting.
     */
    public static void notifyWearable(Context context, NotificationCompat.Builder builder) {
        if(!AndroidUtils.passMinRelease("4.3")) return; //only supported in Android 4.3+

        // Forces the general channel on the builder, whatever channel it had before.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        builder.setGroupSummary(false);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID_GOOGLE_WEAR, builder.build());
    }

    /**
     * Does nothing below API 26 or for an unknown channel ID. channelId must be non-null because
     * equals is called on it.
     */
    public static void updateNotifyChannel(Context context, String channelId) {
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager notifyManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            if(channelId.equals(NOTIFICATION_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_GOOGLE_WEAR);
            } else if(channelId.equals(NOTIFICATION_MAGIC_TRIP_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_MAGIC_TRIP);
            } else if(channelId.equals(NOTIFICATION_AUTO_START_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_AUTO_START);
            } else if(channelId.equals(NOTIFICATION_GPS_TRACKING_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_GPS_TRACKING);
            } else if(channelId.equals(NOTIFICATION_REMINDER_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_REMINDER_PREFIX);
            } else if(channelId.equals(NOTIFICATION_MESSAGE_CHANNEL_ID)) {
                notifyManager.cancel(NOTIFICATION_ID_DISPATCH_MESSAGE);
            }
        }
    }

    /**
     * Only attaches four wearable actions to the builder and posts nothing; the caller still has
     * to notify, for example through notifyWearable. All actions fire the same editIntent.
     */
    public static void quickEditOnWearable(Context context, NotificationCompat.Builder builder, PendingIntent editIntent) {
        if(!AndroidUtils.passMinRelease("4.3")) return; //only supported in Android 4.3+

        // Activity choices come from the categories in their stored order, turned into strings.
        final NotificationCompat.Action.Builder activityBuilder = new NotificationCompat.Action.Builder
                (R.drawable.watch_activity, "Change activity", editIntent)
                .addRemoteInput(new RemoteInput.Builder(EXTRA_VOICE_ACTIVITY).setLabel("Choose Activity")
                        .setChoices(CollectionUtils.toStringArray(Category.getAllWithOrder(context)))
                        .build());

        // Vehicle choices come from Vehicle.getAllYearModels.
        final NotificationCompat.Action.Builder vehicleBuilder = new NotificationCompat.Action.Builder
                (R.drawable.watch_vehicle, "Change vehicle", editIntent)
                .addRemoteInput(new RemoteInput.Builder(EXTRA_VOICE_VEHICLE).setLabel("Choose Vehicle")
                        .setChoices(Vehicle.getAllYearModels(context))
                        .build());

        // Odometer and notes take free input because no choices are set.
        final NotificationCompat.Action.Builder odometerBuilder = new NotificationCompat.Action.Builder
                (R.drawable.watch_odometer, "Change odometer", editIntent)
                .addRemoteInput(new RemoteInput.Builder(EXTRA_VOICE_ODOMETER).setLabel("Say odometer")
                        .build());

        final NotificationCompat.Action.Builder notesBuilder = new NotificationCompat.Action.Builder
                (R.drawable.watch_notes, "Add notes", editIntent)
                .addRemoteInput(new RemoteInput.Builder(EXTRA_VOICE_NOTES).setLabel("Say notes")
                        .build());

        builder.extend(new NotificationCompat.WearableExtender()
                .addAction(activityBuilder.build())
                .addAction(vehicleBuilder.build())
                .addAction(odometerBuilder.build())
                .addAction(notesBuilder.build()));
    }

    /**
     * Both intents carry EVENT_NO_OP. On Android 8+ startService may skip either one, depending on
     * the auto start preference.
     */
    public static void startBackgroundServices(Context context) {
        startService(context, new Intent(context, MagicTripService.class).putExtra(EVENT_NO_OP, true));
        startService(context, new Intent(context, AutoStartService.class).putExtra(EVENT_NO_OP, true));
    }

    /**
     * The intent needs an explicit component, because getComponent is dereferenced on Android 8+.
     * On those versions only the three services checked below can be started, and only through
     * startForegroundService. Intents for any other component are dropped.
     */
    public static void startService(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= 26) {
            // The cast assumes the context's application is a VelApplication.
            VelApplication application = (VelApplication)getApplication(context);
            String eventName = intent.getComponent().getClassName();
            //note Android 8 has limitations on starting background services
            AutoStartOption autoStartOption = Preferences.getAutoStartOption(context);
            // The MagicTrip service starts when the option is Magic or when the service field is
            // already set.
            if(MagicTripService.class.getName().equals(eventName) &&
                    (autoStartOption == AutoStartOption.Magic ||
                            application.magicTripService != null)) {
                context.startForegroundService(intent);
            }
            // Because && binds tighter than ||, this reads (not Disabled and not Magic) or service
            // field set. For example, Magic with no service field set is skipped, while Disabled
            // with the field set is still started.
            if(AutoStartService.class.getName().equals(eventName) &&
                    (autoStartOption != AutoStartOption.Disabled &&
                            autoStartOption != AutoStartOption.Magic ||
                            application.autoStartService != null)) {
                context.startForegroundService(intent);
            }
            if(GPSTrackingService.class.getName().equals(eventName)) {
                GPSTrackingService.Command command = (GPSTrackingService.Command)intent.getSerializableExtra(GPSTrackingService.Command.class.getName());
                // This reads (command is START) or service field set. A START command always
                // starts the service. Any other command, or none, is delivered only while
                // gpsTrackingService is set.
                if(command != null && command == GPSTrackingService.Command.START ||
                        application.gpsTrackingService != null) {
                    context.startForegroundService(intent);
                }
            }
        } else {
            // Before API 26 every intent is started plainly, with no preference checks.
            context.startService(intent);
        }
    }
}
