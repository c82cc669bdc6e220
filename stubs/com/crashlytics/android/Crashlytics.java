// Stand-in for the Crashlytics crash-report service: logs each report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Every report is only written to logcat at INFO, unlike Crashlytics, which keeps them for
     * crash reports.
     */
    private static void report(String report) { Log.i("Crashlytics", report); }

    public static void setUserIdentifier(String identifier) { report("user " + identifier); }

    public static void setInt(String key, int value) { report(key + " = " + value); }

    public static void setFloat(String key, float value) { report(key + " = " + value); }

    public static void setDouble(String key, double value) { report(key + " = " + value); }

    public static void setBool(String key, boolean value) { report(key + " = " + value); }

    public static void setString(String key, String value) { report(key + " = " + value); }

    public static void log(int priority, String tag, String message) { report(priority + " " + tag + ": " + message); }
}
