/*
 * Loads user settings from the default SharedPreferences into public static fields that other code
 * reads directly; for example, Manager reads useRoot, stopServices, forceStop and stopClear. load
 * must run first, since until then every field holds its Java default of false or 0. Loading
 * happens only once per process. noRootClear switches off the options that need root, both in
 * memory and in storage.
 */
package com.ralnotro.taskmanager.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.Application;

public final class Preferences {

    /*
     * User settings
     */
    public static final String KEY_CLOSE_AFTER_KILL = "closeAfterKill";
    /**
     * Storage keys; each pairs with the field of the same name below.
     */
    public static final String KEY_SHOW_FREE_MEMORY = "showFreeMemory";
    public static final String KEY_FREE_BEFORE_SLEEP = "freeBeforeSleep";
    public static final String KEY_SHOW_PROCESS_MEMORY = "showProcessMemory";
    public static final String KEY_CLICK_ACTION = "clickAction";
    public static final String KEY_IGNORE_ACTIVE = "ignoreActive";
    public static final String KEY_SHOW_ADS = "showAds";
    public static final String KEY_USE_ROOT = "useRoot";
    public static final String KEY_STOP_SERVICES = "stopServices";
    public static final String KEY_FORCE_STOP = "forceStop";
    public static final String KEY_STOP_CLEAR = "stopClear";
    public static final String KEY_LIST_EXCEPTIONS = "listExceptions";
    public static final String KEY_SHOW_EXCLUDED = "showExcluded";
    public static final String KEY_LOAD_ICONS = "loadIcons";
    public static final String KEY_SHOW_NOTIFICATION = "showNotification";
    public static final String KEY_APPWIDGET_TRANSPARENCY = "appWidgetTransparency";
    public static final String KEY_APPWIDGET_STYLE = "appWidgetStyle";

    /*
     * Internal state
     */
    private static boolean sLoaded = false;

    /**
     * Filled only by load; writes elsewhere change memory, not storage.
     */
    public static boolean closeAfterKill;
    public static boolean showFreeMemory;
    public static boolean freeBeforeSleep;
    public static boolean showProcessMemory;
    public static boolean ignoreActive;
    public static boolean showAds;
    public static boolean useRoot;
    public static boolean stopServices;
    public static boolean forceStop;
    public static boolean stopClear;
    public static boolean showExcluded;
    public static boolean loadIcons;
    public static boolean showNotification;

    /**
     * Int settings read with getInt, defaulting to 0.
     */
    public static int clickAction;
    public static int appWidgetTransparency;
    public static int appWidgetStyle;

    /**
     * Null until load runs; noRootClear uses it to write changes.
     */
    private static SharedPreferences sPreferences = null;

    /**
     * Real preferences loading.
     */
    public static void load() {
        // sLoaded is set before reading, and later calls return at once, so later changes in
        // storage are not re-read into the fields.
        if (!sLoaded) {
            sLoaded = true;
            sPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            /*
             * Static data
             */
            closeAfterKill = sPreferences.getBoolean(KEY_CLOSE_AFTER_KILL, false);
            showFreeMemory = sPreferences.getBoolean(KEY_SHOW_FREE_MEMORY, false);
            freeBeforeSleep = sPreferences.getBoolean(KEY_FREE_BEFORE_SLEEP, false);
            ignoreActive = sPreferences.getBoolean(KEY_IGNORE_ACTIVE, false);
            // showAds and showExcluded default to true; every other boolean defaults to false.
            showAds = sPreferences.getBoolean(KEY_SHOW_ADS, true);
            showProcessMemory = sPreferences.getBoolean(KEY_SHOW_PROCESS_MEMORY, false);
            clickAction = sPreferences.getInt(KEY_CLICK_ACTION, 0);
            showExcluded = sPreferences.getBoolean(KEY_SHOW_EXCLUDED, true);
            loadIcons = sPreferences.getBoolean(KEY_LOAD_ICONS, false);
            useRoot = sPreferences.getBoolean(KEY_USE_ROOT, false);
            stopServices = sPreferences.getBoolean(KEY_STOP_SERVICES, false);
            forceStop = sPreferences.getBoolean(KEY_FORCE_STOP, false);
            showNotification = sPreferences.getBoolean(KEY_SHOW_NOTIFICATION, false);
            appWidgetTransparency = sPreferences.getInt(KEY_APPWIDGET_TRANSPARENCY, 0);
            appWidgetStyle = sPreferences.getInt(KEY_APPWIDGET_STYLE, 0);
            stopClear = sPreferences.getBoolean(KEY_STOP_CLEAR, false);
        }
    }

    /**
     * @return true if some option needs root
     */
    public static boolean isRootNeeded() {
        // Always false before load, whatever the stored values are.
        return sLoaded && (useRoot || stopServices || forceStop);
    }

    /**
     * Clear all of options needed root privileges
     */
    public static void noRootClear() {
        // Does nothing before load because sPreferences is still null.
        if (sLoaded) {
            SharedPreferences.Editor editor = sPreferences.edit();
            // Each option is cleared in memory and written to the editor only when it was on.
            if (useRoot) {
                useRoot = false;
                editor.putBoolean(KEY_USE_ROOT, false);
            }
            if (stopServices) {
                stopServices = false;
                editor.putBoolean(KEY_STOP_SERVICES, false);
            }
            if (forceStop) {
                forceStop = false;
                editor.putBoolean(KEY_FORCE_STOP, false);
            }
            // commit writes synchronously; its boolean result is ignored, and the in-memory fields
            // stay cleared even if the write fails.
            editor.commit();
        }
    }

}
