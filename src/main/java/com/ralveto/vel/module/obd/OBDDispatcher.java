/*
 * Gathers callers that want the VIN and odometer reading, runs at most one background Bluetooth
 * read at a time, and sends that read's result to every caller queued while it ran.
 * readVinAndDistance answers at once from the data cached in GPSTracking when it exists; otherwise
 * it queues the handler and starts queryVehicle on a background thread only if no session is
 * active. queryVehicle reads through an OBDSession, caches the data, then, holding the
 * dispatcher's lock, either reports the error or sends the result, and in every path clears the
 * queue and the active flag. pendingHandlers and sessionActive are touched only while holding this
 * object's monitor.
 */
package com.ralveto.vel.module.obd;

import android.app.Activity;
import android.content.Context;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.module.obd.OBDUtils.OBDData;
import com.ralveto.vel.module.obd.OBDUtils.VinDistanceHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles several concurrent OBD requests, and broadcasts the response to all of them.
 * Only one OBD reading is attempted at one time.
 */
public class OBDDispatcher {

   private final Context context;
   /**
    * Handlers waiting on the current session; null handlers are never queued, and reset empties
    * the list after each session ends.
    */
   private final ArrayList<PendingHandler> pendingHandlers = new ArrayList<PendingHandler>();
   /** True when we're currently reading OBD data from the dongle. */
   private boolean sessionActive;

   public OBDDispatcher(Context context) {
      this.context = context;
   }

   /**
    * errorPopup: TRUE asks for an alert dialog, FALSE for a toast, null for no error message.
    */
   public synchronized void readVinAndDistance(final String address, VinDistanceHandler obdHandler, Boolean errorPopup,
                                               Context fromContext) {
      // Check if we don't already have the data, then we wouldn't bother going to the OBD device. We might have it from a previous run.
      OBDData obdData = new GPSTracking(fromContext).getOBDData();
      if (obdData != null) {
         if (obdHandler != null)
            obdHandler.handle(obdData);
         return;
      }
      if (obdHandler != null) {
         pendingHandlers.add(new PendingHandler(obdHandler, errorPopup, fromContext));
      }
      if (!sessionActive) {
         ViewUtils.<Void>runBackground(fromContext, new Runnable() {

            @Override
            public void run() {
               queryVehicle(address);
            }
         });
         // The flag can be set after scheduling because the background thread must take this same
         // lock before it can reset it.
         sessionActive = true;
      }
   }

   private void queryVehicle(String address) {
      // If interrupted before starting queryVehicle(), do not block in Bluetooth, just exit.
      if (Thread.interrupted()) {
         synchronized (this) {
            reset();
         }
         return;
      }
      OBDSession session = null;
      OBDData obdData = null;
      try {
         long startTime = System.currentTimeMillis();
         try {
            session = new OBDSession(context, address);
            obdData = session.readVinAndDistance();
            LogUtils.log(context, "read successfully. vin=" + obdData.vin + " distance=" + obdData.distance);
         } catch (IOException e) {
            // If trying for 5s or more, fail and exit; otherwise retry once.
            LogUtils.log(context, "failed inner " + e);
            // A failure after 1.2 s sleeps 2 s and tries the same session once more; a failure at
            // 6 s goes straight to the outer catch.
            if (System.currentTimeMillis() - startTime >= 5000)
               throw e;
            Thread.sleep(2000);
            obdData = session.readVinAndDistance();
         }
         // Caching here lets later calls return the data without contacting the device.
         new GPSTracking(context).setOBDData(obdData);
      } catch (Exception e) {
         LogUtils.log(context, "failed outer " + e);
         if (session != null)
            session.close();
         synchronized(this) {
            // Errors must be shown before reset, which would empty the handler list.
            displayError(e);
            reset();
         }
         return;
      } catch (Throwable t) {
         if (session != null)
            session.close();
         synchronized(this) {
            // obdData may still be null here, in which case sendResult does nothing.
            sendResult(obdData);
            reset();
         }
         throw t;
      }
      if (session != null)
         session.close();
      synchronized(this) {
         sendResult(obdData);
         reset();
      }
   }

   private void sendResult(final OBDData obdData) {
      // With no data, queued handlers are never called; reset simply drops them.
      if (obdData == null)
         return;
      // The loop runs under the lock, but each handler runs later on the main thread with the same
      // obdData object.
      for (final PendingHandler pending : pendingHandlers) {
         LogUtils.log(context, "obd: dispatching results");
         // Execute in main thread to be able to display a UI.
         ViewUtils.<Void>runOnMainThread(context, new Runnable() {

            @Override
            public void run() {
               pending.handler.handle(obdData);
            }
         });
      }
   }

   private void reset() {
      pendingHandlers.clear();
      sessionActive = false;
   }

   private void displayError(Exception e) {
      for (final PendingHandler pending : pendingHandlers) {
         // A handler with null errorPopup gets neither an alert nor a toast.
         if (pending.errorPopup == Boolean.TRUE) {
            ViewUtils.alertOnMainThread(pending.activity, "Connection Failed",
                  "Failed to read OBD-II scanner. " + e.getLocalizedMessage() + "\n\nPlease make sure\n" +
                  "1. Your OBD-II scanner has the ELM interface (OBDLink, PLX Kiwi, OBDKey or compatibles).\n" +
                  "2. The device is plugged in and your vehicle is started.\n" +
                  "3. The Bluetooth device is paired and not connected to any other apps.\n" +
                  "4. It works with other OBD scan apps, such as Torque. Keep in mind that you need to quit Torque to let TripLog connect to it.", null);
         } else if (pending.errorPopup == Boolean.FALSE) {
            ViewUtils.toastOnMainThread(context, "Failed to read OBD-II scanner.", 0);
         }
      }
   }

   private static class PendingHandler {
      final VinDistanceHandler handler;
      final Boolean errorPopup;
      final Activity activity;
      PendingHandler(VinDistanceHandler handler, Boolean errorPopup, Context context) {
         this.handler = handler;
         // A popup needs an Activity, so a TRUE request from any other context is stored as null
         // and that handler gets no error message.
         if (errorPopup == Boolean.TRUE) {
            if (context instanceof Activity) {
               this.errorPopup = errorPopup;
               activity = (Activity) context;
            } else {
               this.errorPopup = null;
               activity = null;
            }
         } else {
            this.errorPopup = errorPopup;
            activity = null;
         }
      }
   }
}
