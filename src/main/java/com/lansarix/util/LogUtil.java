package com.lansarix.util;

import android.util.Log;

/**
 * Debug logging in one place.
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
