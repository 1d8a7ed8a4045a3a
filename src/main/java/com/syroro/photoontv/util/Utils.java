/*
 * Helpers that turn on StrictMode and check whether the device runs Honeycomb or later.
 */
package com.syroro.photoontv.util;

import android.os.Build;
import android.os.StrictMode;

public class Utils {

    /** Logs disk and network access on the main thread, and leaked objects. */
    public static void enableStrictMode() {
        // penaltyLog only writes violations to the log; the app keeps running.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll().penaltyLog().build());
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
