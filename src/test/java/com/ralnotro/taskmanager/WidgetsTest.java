/*
 * Tests the two widget providers, the Background service with its clear, open and check-unused
 * actions and its screen-off handling, the boot receiver and the notification. setUp resets the
 * app, sets Background's static sLastUpdate to 0 so a time left from an earlier test is not
 * carried over, and loads one fixture: systemui, two mail processes with a sync service, and
 * browser with a task. Widget clicks are checked by reading the services started on the
 * application, and the kills show up through Manager.isExists and the history table.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.app.NormalProvider;
import com.ralnotro.taskmanager.app.SmallProvider;
import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Home-screen widgets, the background service, the boot receiver and the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.DeviceToast.class, Host.class})
public class WidgetsTest {

	private Application app;
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		Device.set(Background.class, "sLastUpdate", 0L);
		app = RuntimeEnvironment.getApplication();
		host = Shadow.extract(AppWidgetManager.getInstance(app));
		load();
	}

	// Kept separate from setUp so that a test can restore the processes after a kill.
	private static void load() {
		Device.load(
				"process com.android.systemui 1001 100 0 com.android.systemui",
				"process com.example.mail 1101 400 0 com.example.mail",
				"process com.example.mail:sync 1102 300 0 com.example.mail",
				"process com.example.browser 1301 100 0 com.example.browser",
				"service com.example.mail:sync com.example.mail com.example.mail.SyncService 1102 0",
				"task 7 com.example.browser/.Browser com.example.browser/.Tab",
				"package com.example.mail 0 Mail",
				"package com.example.browser 0 Browser");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// Returns the action of the next service started on the application and asserts that it
	// targets Background; a start without an action returns null.
	private String nextStartedAction() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Background.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	@Test
	public void normalWidgetShowsMemoryCountsAndButtons() {
		View view = host.getViewFor(host.createWidget(NormalProvider.class, R.layout.appwidget_normal_light));
		// Creating the widget starts Background once, without an action.
		assertNull(nextStartedAction());

		// The first line is "free MB / total MB", with total MEMORY_SIZE, which is also the
		// progress bar's maximum; the default style 0 gives the light background 0xfff0f0f0.
		assertTrue(text(view, android.R.id.text1), text(view, android.R.id.text1).matches("\\d+ MB / " + Manager.MEMORY_SIZE + " MB"));
		assertEquals("2 processes / 1 service", text(view, android.R.id.text2));
		assertEquals(Manager.MEMORY_SIZE, ((ProgressBar) view.findViewById(android.R.id.progress)).getMax());
		assertEquals(0xfff0f0f0, ((ColorDrawable) view.getBackground()).getColor());

		// button1 starts ACTION_CLEAR and button2 ACTION_OPEN; running the service with
		// ACTION_OPEN then starts Main.
		view.findViewById(android.R.id.button1).performClick();
		assertEquals(Background.ACTION_CLEAR, nextStartedAction());
		view.findViewById(android.R.id.button2).performClick();
		assertEquals(Background.ACTION_OPEN, nextStartedAction());

		Robolectric.buildService(Background.class, new Intent(app, Background.class).setAction(Background.ACTION_OPEN)).create().startCommand(0, 1);
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smallWidgetShowsPercentInDarkStyle() {
		Preferences.appWidgetStyle = 1;
		View view = host.getViewFor(host.createWidget(SmallProvider.class, R.layout.appwidget_small_light));
		ProgressBar bar = (ProgressBar) view.findViewById(android.R.id.progress);

		// The small widget's text is progress as a percent of MEMORY_SIZE by integer division:
		// progress 1536 of 3072 gives "50%".
		assertEquals(bar.getProgress() * 100 / Manager.MEMORY_SIZE + "%", text(view, android.R.id.text1));
		assertEquals(0xff202020, ((ColorDrawable) view.getBackground()).getColor());
		view.findViewById(android.R.id.button1).performClick();
		// The first start comes from creating the widget and is dropped; the click's start is the
		// second.
		nextStartedAction();
		assertEquals(Background.ACTION_CLEAR, nextStartedAction());
	}

	@Test
	public void clearActionKillsBackgroundAppsAndWritesHistory() throws Exception {
		Preferences.ignoreActive = true;
		// With ignoreActive set, the clear kills mail but keeps browser, which has a task; the two
		// mail processes yield one history row, whose columns 2 and 3 hold the name and
		// METHOD_KILL_BACKGROUND.
		Robolectric.buildService(Background.class, new Intent(app, Background.class).setAction(Background.ACTION_CLEAR)).create().startCommand(0, 1);

		assertFalse(Manager.isExists("com.example.mail"));
		assertTrue(Manager.isExists("com.example.browser"));
		assertEquals(app.getString(R.string.text_cleared), ShadowToast.getTextOfLatestToast());
		Device.awaitHistory();
		try (Cursor cursor = HistoryData.getHistory()) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("com.example.mail", cursor.getString(2));
			assertEquals(HistoryData.METHOD_KILL_BACKGROUND, cursor.getInt(3));
		}
	}

	@Test
	public void screenOffClearsOnceWithinTenSeconds() {
		Preferences.freeBeforeSleep = true;
		// With freeBeforeSleep set, the started service acts on the screen-off broadcast and kills
		// mail. After a reload, a second broadcast right after the first leaves mail running,
		// since the last clear was under ten seconds earlier.
		Robolectric.buildService(Background.class).create().startCommand(0, 1);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Manager.isExists("com.example.mail"));

		load();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Manager.isExists("com.example.mail"));
	}

	@Test
	public void checkUnusedStopsOnlyWithoutWidgetOrSleepClear() {
		Intent check = new Intent(app, Background.class).setAction(Background.ACTION_CHECK_UNUSED);
		ServiceController<Background> service = Robolectric.buildService(Background.class, check).create().startCommand(0, 1);
		// With no widget and freeBeforeSleep off, ACTION_CHECK_UNUSED makes the service stop
		// itself; once a widget exists, it keeps running.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		host.createWidget(NormalProvider.class, R.layout.appwidget_normal_light);
		service = Robolectric.buildService(Background.class, check).create().startCommand(0, 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void bootStartsServiceOnlyWhenNeededAndPostsNotification() {
		// With both options off, the boot receiver starts nothing; with them on, it starts
		// Background without an action and posts one notification.
		new Background.BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		Preferences.freeBeforeSleep = true;
		Preferences.showNotification = true;
		new Background.BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextStartedAction());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void notificationIsOngoingAndOpensMain() throws Exception {
		Utils.notificationMake(app);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);

		// The notification has to be ongoing, carry the caption as title and the notification
		// text, and its content intent has to start Main.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.caption), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.text_notification), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notification.contentIntent.send();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
