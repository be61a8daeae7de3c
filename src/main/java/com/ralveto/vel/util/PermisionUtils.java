package com.ralveto.vel.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * The verify methods return true only when the permission is already granted or the device is
 * below M. On M and above they start a request and return false, and the answer comes later in
 * onRequestPermissionsResult.
 */
public class PermisionUtils extends ActivityCompat {

    public static final int PERMISSION_REQUEST_CODE = 1;

    // Storage Permissions
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String[] CONTACTPERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission =
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Location is checked only if write storage is granted, so permission holds the first
        // result that is not granted.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            permission =
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        }
        boolean result = false;

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // All four entries in PERMISSIONS are requested, although only two were checked.
                // Callers match the answer by PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS,
                        PERMISSION_REQUEST_CODE);

            } else {
                // Below M this returns true even though checkSelfPermission reported the
                // permission as not granted.
                result = true;
            }

        } else {
            result = true;
        }

        return result;
    }

    public static boolean verifyStoragePermissions(Fragment fragment) {
        // Check if we have write permission
        int permission =
                ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            permission =
                    ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        }
        boolean result = false;

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requesting through the fragment delivers the result to the fragment's
                // onRequestPermissionsResult, not the activity's.
                fragment.requestPermissions(
                        PERMISSIONS,
                        PERMISSION_REQUEST_CODE);

            } else {
                result = true;
            }

        } else {
            result = true;
        }
        return result;
    }


    /**
     * Checks if the app has permission to write contacts
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static boolean verifyContactPermissions(Activity activity, int requestCode) {
        // Check if we have write permission
        int permission =
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS);
        boolean result = false;

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The caller's requestCode is passed through so the caller can tell this answer
                // apart in its callback.
                ActivityCompat.requestPermissions(
                        activity,
                        CONTACTPERMISSIONS,
                        requestCode);

            } else {
                result = true;
            }

        } else {
            result = true;
        }
        return result;
    }

    public static boolean verifyContactPermissions(Fragment fragment, int requestCode) {
        int permission =
                ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.WRITE_CONTACTS);
        boolean result = false;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.requestPermissions(
                        CONTACTPERMISSIONS,
                        requestCode);

            } else {
                result = true;
            }

        } else {
            result = true;
        }
        return result;
    }
}
