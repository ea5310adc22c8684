/*
 * Forwards a tag and message to Android's warning-level log.
 */
package com.taldelor.live.core.utils;

import android.util.Log;

public class LogUtil {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
