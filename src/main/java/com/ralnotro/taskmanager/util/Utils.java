/*
 * Static helpers shared by the app: a reused toast, theme lookups for text colours and resource
 * ids, plural count strings, an ongoing launcher notification, package and build information, and
 * padding from system resources. It also provides a per-package icon cache with a platform-icon
 * fallback, and a reflective alpha setter for widget views. Most helpers catch every exception and
 * return a default (0, null, false or a placeholder) instead of throwing.
 */
package com.ralnotro.taskmanager.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    private static Drawable sApkNoIconDrawable;
    /**
     * Keyed by package name. Fallback icons are stored as well, so a failed lookup is not retried,
     * and nothing here ever evicts entries.
     */
    public static HashMap<String, Drawable> sApkIcons = new HashMap<String, Drawable>();

    /**
     * One toast is reused, so a new message replaces the visible one; its duration is fixed by the
     * first call, and showLongTime is ignored afterwards.
     */
    private static Toast mToast = null;

    public static void showToast(int resId, boolean showLongTime) {
        if(mToast == null) {
            mToast = Toast.makeText(Application.getContext(), null, (showLongTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
        }
        mToast.setText(resId);
        mToast.show();
    }


    public static ColorStateList[] getTextColors(Context context, int attrId) {
        ColorStateList []result = null;
        // Reads the layout attribute from the style named by attrId, then inflates that layout
        // only to copy its title and summary colours.
        int itemLayout = getResourceId(context, attrId, android.R.attr.layout);
        if(itemLayout != 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(itemLayout, null);
            result = new ColorStateList[]{((TextView)view.findViewById(android.R.id.title)).getTextColors(), 
										  ((TextView)view.findViewById(android.R.id.summary)).getTextColors()};
        }
        return result;
    }

    /**
     * Two-step theme lookup: themeResourceId resolves to a style, and sourceResId is then read
     * from that style. Any failure yields 0.
     */
    public static int getResourceId(final Context context, int themeResourceId, int sourceResId) {
        int result = 0;
        try {
            TypedArray arr = context.obtainStyledAttributes(new int[]{themeResourceId});
            int listStyle = arr.getResourceId(0, 0);
            arr.recycle();

            arr = context.obtainStyledAttributes(listStyle, new int[]{sourceResId});
            result = arr.getResourceId(0, 0);
            arr.recycle();
        }
        catch(Exception e) {}
        return result;
    }

    public static String getFormattedCountProcesses(int count) {
        Resources resources = Application.getContext().getResources();
        // count is passed twice: once to pick the plural form and once as the format argument.
        return DeviceFix.getQuantityString(resources, DeviceFix.PLURALS_PROCESSES, R.plurals.plurals_processes, count, count);
    }

    public static String getFormattedCountServices(int count) {
        Resources resources = Application.getContext().getResources();
        return DeviceFix.getQuantityString(resources, DeviceFix.PLURALS_SERVICES, R.plurals.plurals_services, count, count);
    }

    public static void notificationMake(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The intent targets the Main launcher activity, and RESET_TASK_IF_NEEDED brings an
        // existing task forward instead of stacking a new one.
        intent.setComponent(new ComponentName(Main.class.getPackage().getName(), Main.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        // Id 0 is the id that notificationDestroy cancels, so both methods must keep the same
        // value.
        Notification n = new Notification(R.drawable.ic_notification, null, 0);
        n.setLatestEventInfo(context, context.getString(R.string.caption), context.getString(R.string.text_notification), pi);
        n.flags = Notification.FLAG_ONGOING_EVENT;
        Application.obtainNotifcationManager().notify(0, n);
    }

    public static void notificationDestroy(Context context) {
        Application.obtainNotifcationManager().cancel(0);
    }

    public static boolean packageExists(String packageName) {
        boolean result = false;
        try {
            // Any lookup failure, including an unknown package, gives false.
            result = (Application.obtainPackageManager().getApplicationInfo(packageName, 0) != null);
        }
        catch(Exception e) {}
        return result;
    }

    public static String getProgramVersion() {
        // Returned when the package's own info cannot be read.
        String result = "0.0.0.0";
        try {
            result = Application.obtainPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0).versionName;
        }
        catch(Exception e) {}
        return result;
    }

    /**
     * Uses the timestamp of the classes.dex entry inside the installed APK. On any failure the
     * date stays 0 and the epoch date is formatted.
     */
    public static String getProgramBuildDate() {
        long date = 0;
        try {
			ApplicationInfo info = Application.obtainPackageManager().getApplicationInfo(Application.getContext().getPackageName(), 0);
            ZipFile zipFile = new ZipFile(info.sourceDir);
            ZipEntry entry = zipFile.getEntry("classes.dex");
            date = entry.getTime();
            zipFile.close();
        }
        catch(Exception e) {}

        Locale locale = Locale.getDefault();
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
    }

    public static final class SystemResources {

        /**
         * Looked up by name when the class loads; an id of 0 means the platform lacks the
         * resource.
         */
        public static final int ic_menu_refresh = Resources.getSystem().getIdentifier("ic_menu_refresh", "drawable", "android");
        public static final int preference_child_padding_side = Resources.getSystem().getIdentifier("preference_child_padding_side", "dimen", "android");

    }

    public static int getListPadding() {
        int result = 0;
        try {
            // An id of 0 makes the lookup throw, which the catch turns into 0. Negative sizes are
            // clamped to 0.
            result = (int)Resources.getSystem().getDimension(SystemResources.preference_child_padding_side);
            result = Math.max(result, 0);
        }
        catch(Exception e) {}
        return result;
    }

    private static Drawable getNoIconDrawable() {
        if(sApkNoIconDrawable == null) {
            try {
                // The icon of the platform package "android" serves as the placeholder, loaded
                // once and kept.
                sApkNoIconDrawable = Application.obtainPackageManager().getPackageInfo("android", 0).applicationInfo.loadIcon(Application.obtainPackageManager());
            }
            catch(Exception e) {}
        }
        return sApkNoIconDrawable;
    }

    public static Drawable getApkIcon(String packageName) {
        Drawable result = null;
        if(sApkIcons.containsKey(packageName)) {
            result = sApkIcons.get(packageName);
        }
        else {
            try {
                PackageInfo info = Application.obtainPackageManager().getPackageInfo(packageName, 0);
                if(info != null) {
                    result = info.applicationInfo.loadIcon(Application.obtainPackageManager());
                    // Stored under the name reported by the package info.
                    sApkIcons.put(info.packageName, result);
                    return result;
                }
            }
            catch(Exception e) {}
            // Unknown packages or load failures get the placeholder, which is cached under the
            // requested name.
            result = getNoIconDrawable();
            sApkIcons.put(packageName, result);
        }
        return result;
    }

    public static void resetListPadding(ListView listView) {
        int padding = Utils.getListPadding();
        // Only horizontal padding is applied. Outside-overlay scrollbars keep the scrollbar at the
        // list edge instead of inside the padding.
        if(padding > 0) {
            listView.setPadding(padding, 0, padding, 0);
            listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        }
    }

    public static void appWidgetSetAlpha(RemoteViews view, int resourceId, int alpha) {
        try {
            // Looked up by reflection on RemoteViews; if the method is absent or the call fails,
            // the alpha is silently left unchanged.
            Method method = RemoteViews.class.getDeclaredMethod("setDrawableParameters", new Class[]{int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class});
            method.invoke(view, new Object[]{resourceId, false, alpha, 0, null, 0});
        }
        catch(Exception e) {}
    }

}
