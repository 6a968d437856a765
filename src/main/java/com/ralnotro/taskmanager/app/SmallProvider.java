/*
 * Mirrors the larger widget's flow but shows only a used-memory percentage, a progress bar and a
 * clear button. Updates start the Background service and redraw all instances, and removal hands
 * off to Background.markUnused.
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

public class SmallProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		context.startService(new Intent(context, Background.class));
		performUpdate(context);
	}

	public static void performUpdate(Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), (Preferences.appWidgetStyle == 1 ? R.layout.appwidget_small_dark : R.layout.appwidget_small_light));
		// Same alpha rule as the larger widget: a setting of 10 gives 0, which is fully
		// transparent.
		Utils.appWidgetSetAlpha(views, android.R.id.background, 255 * (10 - Preferences.appWidgetTransparency) / 10);

		final Intent clearClick = new Intent(context, Background.class).setAction(Background.ACTION_CLEAR);
		// Only the clear button is wired, because this layout has no open button.
		views.setOnClickPendingIntent(android.R.id.button1, PendingIntent.getService(context, 0, clearClick, 0));

		final Collector.MemoryInfo info = Collector.getMemoryInfo(false);

		// Multiplying before dividing keeps integer precision: for example, progress 300 of a size
		// of 1000 gives 30%.
		views.setTextViewText(android.R.id.text1, Integer.toString(info.progress * 100 / Manager.MEMORY_SIZE) + "%");

		views.setInt(android.R.id.progress, "setMax", Manager.MEMORY_SIZE);
		views.setInt(android.R.id.progress, "setProgress", info.progress);

		// Applies the views to every placed small widget at once.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, SmallProvider.class), views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Deleting one instance while others remain leaves the service running, because markUnused
		// checks for remaining widgets first.
		Background.markUnused(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Background.markUnused(context);
	}
}
