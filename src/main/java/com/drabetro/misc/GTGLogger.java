package com.drabetro.misc;

import android.util.Log;

import com.drabetro.DrabeTroApplication;

/**
 * This class represents a logger for DrabeTro application
 */
public class GTGLogger {
    public static boolean LOG_ENABLED = true;
    /**
     * The tag carries the app version and version code, so every log line shows the build that
     * produced it.
     */
    public static String LOG_TAG = String.format("GTG %s %s", DrabeTroApplication.APP_VERSION, DrabeTroApplication.APP_VERSION_CODE);

    /**
     * Logs the prefix and input string
     *
     * @param prefix specifies the context
     * @param input  logs the message
     */
    public static void logInfo(String prefix, String input) {
        // Only debug-level output is written, and nothing at all while LOG_ENABLED is false.
        if (LOG_ENABLED) {
            Log.d(LOG_TAG, String.format("%s %s", prefix, input));
        }
    }

    /**
     * Logs the input string
     *
     * @param input logs the message
     */
    public static void logInfo(String input) {
        if (LOG_ENABLED) {
            Log.d(LOG_TAG, input);
        }
    }
}
