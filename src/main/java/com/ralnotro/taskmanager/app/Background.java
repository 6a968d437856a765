/*
 * Keeps the home-screen widgets current and frees memory on request or when the screen turns off.
 * While the screen is on and a widget exists, run() reposts itself every five seconds on a static
 * handler. Each tick redraws both widget kinds, but only when a launcher activity is on top.
 * Widget buttons send clear and open actions here, and widget removal calls markUnused. A screen
 * receiver, registered on first start, pauses polling when the screen turns off and resumes it
 * when the screen turns on.
 */
package com.ralnotro.taskmanager.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

import java.util.List;

@SuppressLint("NewApi")
public class Background extends Service implements Runnable {

	/**
	 * Minimum gap in milliseconds between two screen-off clears, so quick off/on/off cycles don't
	 * kill processes repeatedly.
	 */
	private static final int TIMEOUT = 10 * 1000;
	public static final String ACTION_CLEAR = "com.ralnotro.taskmanager.action.CLEAR";
	public static final String ACTION_OPEN = "com.ralnotro.taskmanager.action.OPEN";
	public static final String ACTION_CHECK_UNUSED = "com.ralnotro.taskmanager.action.CHECK_UNUSED";

	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_SMALL = 2;

	/**
	 * onStartCommand runs on every start, so this flag keeps the screen receiver from being
	 * registered more than once.
	 */
	private boolean mScreenReceiverRegistered = false;
	/**
	 * Static and shared, but removeCallbacks matches by Runnable identity, so
	 * removeCallbacks(this) only drops this service's pending tick.
	 */
	private static final Handler sHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service only through start intents.
		return null;
	}

	/**
	 * One polling tick. It reschedules itself only while the screen is on and a widget exists, so
	 * the loop ends by itself when either stops. It stops the service if nothing needs it any
	 * longer.
	 */
	@Override
	public void run() {
		if (isHomeScreenTop())
			notifyChange(this);

		if (Application.obtainPowerManager().isScreenOn() && hasInstances(this))
			refresh(5000);

		if(!isNeedService(this))
			stopSelf();
	}

	/**
	 * Removing before posting keeps at most one pending tick, so repeated starts or screen-on
	 * events never stack parallel loops.
	 */
	private void refresh(int delay) {
		sHandler.removeCallbacks(this);
		sHandler.postDelayed(this, delay);
	}

	/**
	 * True while any widget of either kind is placed, or while free-before-sleep needs the
	 * screen-off receiver alive even with no widget.
	 */
	public static boolean isNeedService(Context context){
		return hasInstances(context) || Preferences.freeBeforeSleep;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!mScreenReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenReceiver, filter);
			mScreenReceiverRegistered = true;
		}

		if (Preferences.showNotification)
			Utils.notificationMake(this);

		// Kills processes, including active ones unless ignoreActive is set, then ticks after one
		// second so the widgets show the freed memory.
		if (intent != null && ACTION_CLEAR.equals(intent.getAction())) {
			Manager.killAllProcesses(!Preferences.ignoreActive, false);
			Utils.showToast(R.string.text_cleared, false);

			refresh(1000);
			
		} else if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
			startActivity(new Intent(this, Main.class)
					.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
		} else if (intent != null && ACTION_CHECK_UNUSED.equals(intent.getAction())) {
			// Sent by markUnused once no widget remains: the pending tick is cancelled, then the
			// service either stops or restarts its one-second tick.
			sHandler.removeCallbacks(this);
			if(!isNeedService(this))
				stopSelf();
			else
				refresh(1000);
		} else
			refresh(1000);

		// Restart behaviour is left to the base Service default.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		sHandler.removeCallbacks(this);

		if (mScreenReceiverRegistered) {
			unregisterReceiver(mScreenReceiver);
			mScreenReceiverRegistered = false;
		}
		// The notification is removed only when the user has turned it off; otherwise it outlives
		// the service.
		if (!Preferences.showNotification)
			Utils.notificationDestroy(this);
	}

	private static boolean hasInstances(Context context) {
		return hasInstances(context, TYPE_NORMAL) || hasInstances(context, TYPE_SMALL);
	}

	/**
	 * Asks AppWidgetManager for the placed ids of one provider; a type matching neither constant
	 * leaves ids null and yields false.
	 */
	private static boolean hasInstances(Context context, int type) {
		boolean r = false;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = null;
		if (type == TYPE_NORMAL)
			ids = manager.getAppWidgetIds(new ComponentName(context, NormalProvider.class));

		if (type == TYPE_SMALL)
			ids = manager.getAppWidgetIds(new ComponentName(context, SmallProvider.class));

		if (ids != null && ids.length > 0)
			r = true;

		return r;
	}

	/**
	 * Compares the top activity of the most recent task with every activity answering the home
	 * intent; it is false when there is no task or no top activity.
	 */
	private static boolean isHomeScreenTop() {
		// Check current activity
		List<ActivityManager.RunningTaskInfo> taskInfos = Application.obtainActivityManager().getRunningTasks(1);
		if (taskInfos.size() == 0 || taskInfos.get(0).topActivity == null)
			return false;

		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> launchers = Application.obtainPackageManager().queryIntentActivities(homeIntent, 0);
		for (int i = 0; i < launchers.size(); ++i)
			if (taskInfos.get(0).topActivity.getClassName().equals(launchers.get(i).activityInfo.name))
				return true;

		return false;
	}

	public static void notifyChange(Context context) {
		if (hasInstances(context, TYPE_NORMAL))
			NormalProvider.performUpdate(context);

		if (hasInstances(context, TYPE_SMALL))
			SmallProvider.performUpdate(context);
	}

	/**
	 * Time of the last screen-off clear, kept static so it outlives service restarts. Starting at
	 * 0, the first screen-off is never held back by TIMEOUT.
	 */
	private static long sLastUpdate = 0;
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				if (hasInstances(context)) {
					refresh(1000);
				}

			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Polling stops while the screen is off; the screen-on branch restarts it when
				// widgets exist.
				sHandler.removeCallbacks(Background.this);

				final long time = System.currentTimeMillis();
				// Example: a clear at t=100000 sets sLastUpdate; a screen-off at t=105000 gives
				// 5000 < 10000, so it returns without killing.
				if (!Preferences.freeBeforeSleep || time - sLastUpdate < TIMEOUT)
					return;

				sLastUpdate = time;
				Manager.killAllProcesses(!Preferences.ignoreActive, false);
			}
		}
	};
	
	/**
	 * The service is started with CHECK_UNUSED only when no widget of either kind remains; the
	 * service then decides whether to stop.
	 */
	public static void markUnused(Context context)
	{
		if(!hasInstances(context))
			context.startService(new Intent(context, Background.class).setAction(ACTION_CHECK_UNUSED));
	}
	
	/**
	 * Starts the service when widgets or free-before-sleep need it, and restores the notification
	 * when it is enabled.
	 */
	public static class BootReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNeedService(context))
				context.startService(new Intent(context, Background.class));
			
			if (Preferences.showNotification)
				Utils.notificationMake(context);
		}
	}
}
