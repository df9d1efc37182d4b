package com.hg.framework;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

/**
 * Static entry point of the framework: the app's activity, backend property lookups and logging.
 */
public final class FrameworkWrapper {

    private static final String TAG = "HGFramework";

    private static Activity mActivity = null;

    private FrameworkWrapper() {
    }

    /**
     * Called by the app's start with its activity.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * @return the activity that the app's start handed to the framework
     */
    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * @return the property stored under the key, or defaultValue when the key is absent
     */
    public static String getStringProperty(String key, HashMap<String, String> properties, String defaultValue) {
        String value = properties.get(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * @return the property stored under the key as an integer, or defaultValue when the key is
     *         absent
     */
    public static int getIntegerProperty(String key, HashMap<String, String> properties, int defaultValue) {
        String value = properties.get(key);
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * @return the current thread's name and id
     */
    public static String getThreadInfo() {
        Thread thread = Thread.currentThread();
        return thread.getName() + " (" + thread.getId() + ")";
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
