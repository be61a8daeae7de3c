/*
 * Lists how the app can reach an OBD device: not at all, or over Bluetooth.
 */
package com.ralveto.vel.module.obd;

public enum OBDConnection {

   None,
   Bluetooth
}
