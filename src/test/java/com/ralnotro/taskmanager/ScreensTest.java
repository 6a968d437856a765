/*
 * Drives the Information, History and Shortcut activities through Robolectric, with
 * Device.resetApp run before each test. History rows are added through HistoryData, and
 * Device.awaitHistory waits for them to be written before the screen is built. The shortcut test
 * runs Shortcut twice: first as the creator answering ACTION_CREATE_SHORTCUT, then as the target
 * of the intent it produced, checking that the clear reaches Device.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.HistoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Help, history and the launcher shortcut.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.DeviceToast.class})
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
	}

	@Test
	public void informationShowsSevenHeadingsWithTheirTexts() {
		Activity activity = Robolectric.buildActivity(Information.class).setup().get();
		ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup list = (ViewGroup) scroll.getChildAt(0);

		// Seven headings, each followed by its text, give 14 children: the first is the first
		// heading with a square glyph and a space in front, and the last is the seventh text.
		assertEquals(14, list.getChildCount());
		assertEquals("\u25A0 " + activity.getString(R.string.help_info_1), ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(activity.getString(R.string.help_info_7a), ((TextView) list.getChildAt(13)).getText().toString());
	}

	@Test
	public void historyListsNewestFirstAndClears() throws Exception {
		// Rows are added out of time order, so the list has to sort newest first: 3000, 2000,
		// 1000.
		HistoryData.addHistoryData(1000, "com.example.old", HistoryData.METHOD_KILL_BACKGROUND);
		HistoryData.addHistoryData(3000, "com.example.new", HistoryData.METHOD_FORCE_STOP);
		HistoryData.addHistoryData(2000, "com.example.mid", HistoryData.METHOD_CONSOLE_SIGTERM);
		Device.awaitHistory();

		ActivityController<History> controller = Robolectric.buildActivity(History.class).setup();
		ListView list = historyList(controller.get());
		String[] names = {"com.example.new", "com.example.mid", "com.example.old"};
		// Each second line starts with the label for its method plus " - ": force stop shows
		// FORCED, console sigterm SIGTERM and background kill DEFAULT.
		String[] types = {"FORCED", "SIGTERM", "DEFAULT"};
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith(types[i] + " - "));
		}

		// Menu item 1 clears the history and finishes the activity; a freshly built History then
		// has an empty adapter.
		shadowOf(controller.get()).clickMenuItem(1);
		assertTrue(controller.get().isFinishing());
		controller = Robolectric.buildActivity(History.class).setup();
		assertEquals(0, historyList(controller.get()).getAdapter().getCount());
	}

	/**
	 * History's content is a vertical layout whose first child is the list.
	 */
	private static ListView historyList(History activity) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (ListView) layout.getChildAt(0);
	}

	@Test
	public void shortcutIsCreatedAndClearsMemoryOnYes() throws Exception {
		// Answering ACTION_CREATE_SHORTCUT, the activity returns a result holding the clear label
		// as name, a bitmap icon and an intent whose component is Shortcut itself.
		Activity creator = Robolectric.buildActivity(Shortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Intent result = shadowOf(creator).getResultIntent();
		assertEquals(creator.getString(R.string.text_clear), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull((Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Shortcut.class.getName(), shortcut.getComponent().getClassName());

		Device.load("process com.example.mail 1101 400 0 com.example.mail", "package com.example.mail 0 Mail");
		// Started from that intent, Shortcut shows a confirmation dialog. Pressing the positive
		// button and idling the main looper lets the clear run, after which Device reports mail as
		// its background package and no running processes, a "cleared" toast appears and the
		// activity is finishing.
		Activity activity = Robolectric.buildActivity(Shortcut.class, shortcut).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("com.example.mail", Device.get().getBackgroundPackage());
		assertEquals(null, Device.get().getRunningAppProcesses());
		assertEquals(activity.getString(R.string.text_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
