package com.selletor.utils;

import android.util.Log;

/**
 * Debug log lines, written under the caller's tag.
 */
public class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
