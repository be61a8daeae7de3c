/*
 * Turns ACL connect and disconnect broadcasts from user-selected Bluetooth devices into
 * EVENT_BLUETOOTH_CONNECTED events for AutoStartService, but only when auto-start follows
 * Bluetooth. Registration keeps a single static instance, guarded by the class lock.
 */
package com.ralveto.vel.module.autostart;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.domain.GPSTracking;

public class BluetoothReceiver extends BroadcastReceiver {
    private static BluetoothReceiver INSTANCE;

    public synchronized static void register(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(INSTANCE, intentFilter);
            LogUtils.log(context, "BluetoothReceiver.register INSTANCE=" + INSTANCE);
        }
    }

    public synchronized static void unregister(Context context) {
        if (INSTANCE != null) {
            try {
                // If unregisterReceiver throws, the exception is swallowed and INSTANCE is left
                // set.
                context.unregisterReceiver(INSTANCE);
                INSTANCE = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Background services start for every broadcast, including ones ignored afterwards.
        VelApplication.startBackgroundServices(context);
        if (intent == null || Preferences.getAutoStartOption(context) != AutoStartOption.Bluetooth) {
            return;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        LogUtils.log(context, device + " " + intent.getAction());
        // Only devices whose address is in the saved set are acted on, and a broadcast without
        // EXTRA_DEVICE is ignored.
        if (device == null || !Preferences.getAutoStartBluetoothAddresses(context).contains(device.getAddress())) {
            return;
        }

        GPSTracking activity = new GPSTracking(context);
        // The tracking object's Bluetooth address is cleared first and set to the device address
        // only on connect, so after a disconnect it stays null.
        activity.setBluetoothAddress(null);

        Boolean bluetoothConnected;
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            bluetoothConnected = Boolean.TRUE;
            activity.setBluetoothAddress(device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            bluetoothConnected = Boolean.FALSE;
        } else {
            // Any other action returns without starting the service.
            return;
        }

        // The extra is TRUE on connect and FALSE on disconnect; it is never null here.
        VelApplication.startService(context, new Intent(context, AutoStartService.class).putExtra("EVENT_BLUETOOTH_CONNECTED", bluetoothConnected));
    }
}
