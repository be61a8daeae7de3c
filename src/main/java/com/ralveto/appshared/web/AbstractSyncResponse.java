/*
 * Base class for the server's reply to a sync. Sync deserializes each reply into the registered
 * subclass and reads status, userId, syncTime and vehicleMaxOdometer. On DONE it calls afterSync
 * with its shared deferred-delete stack and deletes the stacked records once the final batch is
 * done. SyncStatus pairs each outcome with a user-facing title and message, and null stands for a
 * sync that never ran.
 */
package com.ralveto.appshared.web;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;

import java.util.Date;
import java.util.Stack;

public abstract class AbstractSyncResponse {

    public enum SyncStatus {
        DONE("Data Synced",
                "Data sync is completed. You can log in to tracker.example to view and edit your data on the web."),
        SYNC_REQUIRED("Sync Required", "Data is out of sync."),
        PUSH_REQUIRED("Push Required", "Data is out of sync."),
        NOT_LOGGED_IN("Not Logged In", "You haven't logged into tracker.example. Please go to menu > Account."),
        EMAIL_NOT_FOUND("Email Not Found",
                "The email account is not found on the TripLog Web server. Please go to tracker.example, and register."),
        LOGIN_FAILED("Wrong Password",
                "The password does not match. If you forgot it, please go to tracker.example, and reset password."),
        DISABLED("Account Disabled", "Your account has been disabled. Please contact your system admin."),
        NO_PERMISSION("No Permission",
                "You are not allowed to sync data between the server and the mobile device. Please contact your system admin to set you up as a driver."),
        SUSPENDED("Web Account Suspended",
                "Your TripLog account has been suspended due to non-payment. The web account will be closed after 15 days. Please make payment from menu > Account."),
        APP_ONLY("App User Only",
                "Your TripLog account only allows mobile app use. You cannot sync data to the web. To upgrade, please go to menu > Account."),
        FAILED("Sync Failed", "Something went wrong during data sync.");

        private final String title;
        private final String message;

        SyncStatus(final String title, final String message) {
            this.title = title;
            this.message = message;
        }

        /**
         * A null status maps to a canceled title, not an exception; Sync returns null when the
         * thread is interrupted or the device is offline.
         */
        public static String getTitle(final SyncStatus status) {
            return status != null ? status.title : "Sync Canceled";
        }

        public static String getMessage(final SyncStatus status) {
            return status != null ? status.message : "Something went wrong. Data sync did not happen.";
        }

        /**
         * True for every status outside the five listed, null included; e.g. DISABLED or FAILED
         * gives true, APP_ONLY or NOT_LOGGED_IN gives false.
         */
        public static boolean loginFailed(final SyncStatus status) {
            return status != NOT_LOGGED_IN && status != DONE && status != SYNC_REQUIRED && status != PUSH_REQUIRED
                    && status != APP_ONLY;
        }
    }

    public SyncStatus status;
    public Long userId;
    /**
     * Server time of this sync; Sync stores it as the next prevSyncTime only after a DONE reply to
     * a SYNC or PUSH request.
     */
    public Date syncTime;
    /**
     * Read only by Sync.linkedVehicleMaxOdometer, from a GET of the sync URL with a vehicle id
     * appended.
     */
    public Integer vehicleMaxOdometer;

    /**
     * Sync calls this only after a DONE reply, on the same stack for every batch; Sync pops and
     * deletes the stack's records after the last batch.
     */
    public abstract void afterSync(final Context context, final Stack<? extends ActiveRecordBase<?>> deferredDelete);

}
