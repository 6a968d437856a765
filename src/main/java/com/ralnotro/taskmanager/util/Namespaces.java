package com.ralnotro.taskmanager.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Namespaces {

    public static final String NAME_TASKMANAGER = "com.ralnotro.taskmanager";
    public static final String NAME_ACORE = "android.process.acore";
    public static final String NAME_PHONE = "com.android.phone";
    public static final String NAME_ANDROID = "android";
    public static final String NAME_SYSTEM = "system";
    public static final String NAME_SYSTEMUI = "com.android.systemui";
    public static final String NAME_SETTINGS = "com.android.settings";
    public static final String NAME_SETTINGSAPPDETAILS = "com.android.settings.InstalledAppDetails";
    public static final String NAME_SETTINGSAPPNAME = "com.android.settings.ApplicationPkgName";

    /*
     * Well-known exceptions
     */
    private static final String[] PROTECTED_NAMES = new String[] {
            NAME_TASKMANAGER, NAME_ACORE, NAME_PHONE, NAME_ANDROID, NAME_SYSTEM, NAME_SYSTEMUI
    };

    private static final String COMMANDS_DIR = "/system/bin/";

    public static final String LOW_ZYGOTE = "zygote";
    public static final String LOW_VOLD = "vold";
    public static final String LOW_LOGCAT = "logcat";
    public static final String LOW_SYSTEM = "system_server";
    public static final String LOW_SURFACEFLINGER = "surfaceflinger";
    public static final String LOW_SERVICEMANAGER = "servicemanager";

    private static final String[] LOWLEVEL_NAMES = new String[] {
            LOW_SYSTEM, LOW_SURFACEFLINGER, LOW_ZYGOTE, LOW_SERVICEMANAGER, LOW_VOLD, LOW_LOGCAT
    };

    /**
     * Contains predefined application names.
     */
    private static final String[][] GIVEN_TITLES = new String[][] {
            {
                    "com.android.incallui", "In Call UI"
            }, {
                    "com.android.smspush", "SMS Push"
            },
    };

    /**
     * Used to extract title from process name.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile(".*\\.([^.]+)");

    /**
     * @param processName process name
     * @return true if this process is protected by Task Manager
     */
    public static boolean isProtected(String processName) {
        for (int i = 0; i < PROTECTED_NAMES.length; i++) {
            // The test is processName.startsWith(protected). A sub-process of a protected name,
            // such as "com.android.phone:x", counts as protected, while "com.android" does not. A
            // null name throws.
            if (processName.startsWith(PROTECTED_NAMES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param processName process name
     * @return true if this process is protected by Task Manager for low level killing method
     */
    public static boolean isLowLevelProtected(String processName) {
        for (int i = 0; i < PROTECTED_NAMES.length; i++) {
            if (processName.startsWith(PROTECTED_NAMES[i])) {
                return true;
            }
        }
        for (int i = 0; i < LOWLEVEL_NAMES.length; i++) {
            // The full path form is matched too, so "/system/bin/vold" counts as low level.
            if (processName.startsWith(LOWLEVEL_NAMES[i])
                    || processName.startsWith(COMMANDS_DIR + LOWLEVEL_NAMES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Obtains application title from processName.
     * 
     * @param processName process name
     * @return application title
     */
    public static String obtainTitle(String processName) {
        if (processName != null) {
            /*
             * Trying to find in list of well-known names.
             */
            for (int i = 0; i < GIVEN_TITLES.length; i++) {
                // Names in the fixed table take priority over derived titles.
                if (GIVEN_TITLES[i][0].equals(processName)) {
                    return GIVEN_TITLES[i][1];
                }
            }
            /*
             * Creating by process name.
             */
            String result = processName;
            Matcher matcher = TITLE_PATTERN.matcher(result);
            // The title is the part after the last dot, lower-cased, with its first letter then
            // upper-cased. For example, "com.android.settings" becomes "Settings". A name without
            // a dot is only capitalised.
            if (matcher.matches()) {
                result = matcher.group(1).toLowerCase(Locale.getDefault());
            }
            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
            return result;
        }
        return null;
    }

}
