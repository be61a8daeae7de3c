package com.ralveto.vel.module.obd;

import android.content.Context;
import android.widget.Toast;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.GPSTracking;

import java.io.Serializable;

public class OBDUtils {

   /** Encapsulates all data read from OBD device. */
   public static class OBDData implements Serializable, Cloneable {
      private static final long serialVersionUID = 1L;

      /**
       * -1 when the vehicle does not list the distance PIDs.
       */
      public int distance;
      public String vin;
      /** Time when the data were read from OBD. */
      public long timestamp;
   }

   /**
    * Cached data is passed on the caller's thread; data read from the device arrives on the main
    * thread.
    */
   public interface VinDistanceHandler {
	   void handle(OBDData obdData);
   }

   /**
    * One shared dispatcher, so concurrent callers share a single read.
    */
   private static OBDDispatcher dispatcher;
   
   /**
    * Read via OBDDispatcher
    * @param errorPopup if not null, display an error if failed to get the data. If true, display popup instead of toast.
    *       This is ignored if the read OBD data has already been fetched. 
    */
   public static void readVinAndDistance(
         Context ctxt, Boolean errorPopup, VinDistanceHandler obdHandler) {
      // Check if we don't already have the data, then we wouldn't bother going to the OBD device. We might have it from a previous run.
      OBDData obdData = new GPSTracking(ctxt).getOBDData();
      if (obdData != null) {
         if (obdHandler != null)
            obdHandler.handle(obdData);
         return;
      }
      // Check if OBD connection is enabled.
      if (Preferences.getOBDConnection(ctxt) == OBDConnection.None)
         return;
      // Check if OBD bluetooth address is set.
      final String address = Preferences.getOBDBluetoothAddress(ctxt);
      // This and the None check return without ever calling the handler.
      if (address == null)
         // User has not set her OBD preferences
         return;
      // Start another attempt to retrieve the obd data.
      if (errorPopup != null)
         ViewUtils.toastOnMainThread(ctxt, "Reading OBD-II device...", Toast.LENGTH_SHORT);
      // Created under the class lock with the application context, so it outlives any Activity
      // passed in.
      synchronized (OBDUtils.class) {
         if (dispatcher == null)
            dispatcher = new OBDDispatcher(ctxt.getApplicationContext());
         dispatcher.readVinAndDistance(address, obdHandler, errorPopup, ctxt);
      }
   }
}
