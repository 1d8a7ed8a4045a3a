/*
 * Forwards debug and info messages under a tag straight to android.util.Log.
 */
package com.example.android.common.logger;

/** The app's log, written to android.util.Log. */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
