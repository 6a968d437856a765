/*
 * Builds a fresh Settings activity for each test and drives it by clicking rows in its preference
 * list, then checks both the default SharedPreferences and the matching static field on
 * Preferences. Checkbox keys double as field names, read by reflection; the widget style is a list
 * choice stored as an int that also redraws existing widgets; the notification checkbox posts or
 * removes the notification.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ralnotro.taskmanager.app.SmallProvider;
import com.ralnotro.taskmanager.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The settings screen stores each option and sets it on Preferences at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Host.class})
public class SettingsTest {

	// The value of each key has to equal the name of a public static boolean field on Preferences,
	// because the test passes it to getField.
	private static final String[] BOOLEAN_KEYS = {Preferences.KEY_CLOSE_AFTER_KILL, Preferences.KEY_SHOW_FREE_MEMORY,
			Preferences.KEY_FREE_BEFORE_SLEEP, Preferences.KEY_IGNORE_ACTIVE, Preferences.KEY_SHOW_PROCESS_MEMORY,
			Preferences.KEY_SHOW_EXCLUDED, Preferences.KEY_LOAD_ICONS, Preferences.KEY_USE_ROOT, Preferences.KEY_STOP_SERVICES,
			Preferences.KEY_FORCE_STOP, Preferences.KEY_STOP_CLEAR, Preferences.KEY_SHOW_NOTIFICATION};

	private Settings activity;
	private SharedPreferences stored;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		activity = Robolectric.buildActivity(Settings.class).setup().get();
		stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("deprecation")
	private void click(String key) {
		// Finds the list row holding this preference by identity and clicks it, then idles the
		// main looper so work posted by the click runs first; if no row matches, nothing is
		// clicked and the caller's assertions fail.
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tickingABoxStoresItAndSetsTheField() throws Exception {
		for (String key : BOOLEAN_KEYS) {
			// The field is read before the click, so the test holds for any default: each click
			// has to flip both the stored value and the field.
			boolean before = Preferences.class.getField(key).getBoolean(null);
			click(key);
			assertEquals(key, !before, stored.getBoolean(key, before));
			assertEquals(key, !before, Preferences.class.getField(key).getBoolean(null));
		}
	}

	@Test
	public void choiceIsStoredAsIntAndRedrawsWidgets() throws Exception {
		ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(activity));
		int id = host.createWidget(SmallProvider.class, R.layout.appwidget_small_light);

		click(Preferences.KEY_APPWIDGET_STYLE);
		// Picks item 1 of the style dialog; it has to be stored as int 1, set on the field, and
		// redraw the existing widget with the dark background 0xff202020.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertEquals(1, stored.getInt(Preferences.KEY_APPWIDGET_STYLE, 0));
		assertEquals(1, Preferences.appWidgetStyle);
		assertEquals(0xff202020, ((ColorDrawable) host.getViewFor(id).findViewById(android.R.id.background).getBackground()).getColor());
		// Clearing sLoaded by reflection makes load() read the stored values again, and zeroing
		// the field first shows that the 1 came from storage.
		Device.set(Preferences.class, "sLoaded", false);
		Preferences.appWidgetStyle = 0;
		Preferences.load();
		assertEquals(1, Preferences.appWidgetStyle);
	}

	@Test
	public void showNotificationPostsAndRemovesIt() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		click(Preferences.KEY_SHOW_NOTIFICATION);
		assertTrue(Preferences.showNotification);
		assertEquals(1, shadowOf(manager).size());
		click(Preferences.KEY_SHOW_NOTIFICATION);
		assertFalse(Preferences.showNotification);
		assertEquals(0, shadowOf(manager).size());
	}
}
