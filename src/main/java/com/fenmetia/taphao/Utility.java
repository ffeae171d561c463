/*
 * Reports whether the runtime permission to read external storage is held, and asks for it when it
 * is not.
 */
package com.fenmetia.taphao;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Utility {
    /** True when storage may be read; otherwise asks for it (request code 123) and returns false. */
    public static boolean checkPermission(Context context) {
        // Before Android 6.0 (API 23), storage permission is granted at install time, so no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // context must be an Activity or the cast throws. The answer comes later to that
        // activity's onRequestPermissionsResult under code 123, and false is returned now.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        return false;
    }
}
