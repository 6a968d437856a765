/*
 * Drives the larger widget. Each system update starts the Background service and redraws all
 * instances with memory text, process and service counts, a progress bar, and clear and open
 * buttons. The service's polling also calls performUpdate, so the whole view is rebuilt from
 * current preferences each time. Removal callbacks hand off to Background.markUnused, so the
 * service can stop once no widget remains.
 */
package com.ralnotro.taskmanager.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

public class NormalProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Starting the service begins the polling that keeps the widget current between system
		// updates.
		context.startService(new Intent(context, Background.class));
		performUpdate(context);
	}

	public static void performUpdate(Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), (Preferences.appWidgetStyle == 1 ? R.layout.appwidget_normal_dark : R.layout.appwidget_normal_light));
		// Transparency is in tenths: a setting of 3 gives 255*7/10 = 178 alpha after integer
		// truncation.
		Utils.appWidgetSetAlpha(views, android.R.id.background, 255 * (10 - Preferences.appWidgetTransparency) / 10);

		final Intent clearClick = new Intent(context, Background.class).setAction(Background.ACTION_CLEAR);
		// Both PendingIntents use request code 0 but carry different actions, so the system keeps
		// them distinct.
		views.setOnClickPendingIntent(android.R.id.button1, PendingIntent.getService(context, 0, clearClick, 0));

		final Intent openClick = new Intent(context, Background.class).setAction(Background.ACTION_OPEN);
		views.setOnClickPendingIntent(android.R.id.button2, PendingIntent.getService(context, 0, openClick, 0));

		final Collector.MemoryInfo info = Collector.getMemoryInfo(false);

		views.setTextViewText(android.R.id.text1, info.memory);
		views.setTextViewText(android.R.id.text2, info.processes + " / " + info.services);

		views.setInt(android.R.id.progress, "setMax", Manager.MEMORY_SIZE);
		views.setInt(android.R.id.progress, "setProgress", info.progress);

		// Updating by ComponentName applies these views to every instance of this provider,
		// regardless of which ids triggered the update.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, NormalProvider.class), views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// markUnused starts the stop check only if no widget of either kind remains.
		Background.markUnused(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Background.markUnused(context);
	}
}
