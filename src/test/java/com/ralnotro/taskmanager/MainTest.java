/*
 * Drives Main through Robolectric with the activity manager filled in setUp. Each test first
 * changes Preferences or the excluded set and only then starts the activity, because Main reads
 * them while building the list. The helpers turn the adapter into a list of captions and package
 * names, click rows, build context menus by hand and confirm option dialogs. Assertions can
 * therefore compare whole section layouts.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.StateAdapter;
import com.ralnotro.taskmanager.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The running-apps screen and what its rows and menus do, on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.DeviceToast.class})
public class MainTest {

	private static final String MAIL = "com.example.mail";
	private static final String BROWSER = "com.example.browser";
	private static final String WEATHER = "com.example.weather";

	private Main activity;
	private ListView list;
	private StateAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// Statics go back to their fresh state before loading, so each test begins with default
		// preferences, an empty exclude list and no toast.
		Device.resetApp();
		// Importance 100 puts the browser in the active section and 400 puts mail and weather in
		// the background. Mail's sync process at 300 also dies when mail is stopped, since Device
		// kills importance 300 and above.
		Device.load(
				"process com.ralnotro.taskmanager 1000 100 0 com.ralnotro.taskmanager",
				"process com.android.systemui 1001 100 0 com.android.systemui",
				"process com.example.mail 1101 400 24000 com.example.mail",
				"process com.example.mail:sync 1102 300 9000 com.example.mail",
				"process com.example.browser 1301 100 64000 com.example.browser",
				"process com.example.weather 1401 400 12000 com.example.weather",
				"service com.example.mail:sync com.example.mail com.example.mail.SyncService 1102 0",
				"service com.android.systemui com.android.systemui com.android.systemui.Bar 1001 0",
				// A task without a top activity
				"task 9 com.example.notes/.List -",
				"task 7 com.example.browser/.Browser com.example.browser/.Tab",
				"package com.example.mail 0 Mail",
				"package com.example.browser 1 Browser",
				"package com.example.weather 0 Weather");
	}

	private void start() {
		// setup runs create, start and resume. Main sets the ListView as its content without an
		// id, so it is found as the content frame's first child.
		activity = Robolectric.buildActivity(Main.class).setup().get();
		list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		adapter = (StateAdapter) list.getAdapter();
	}

	/**
	 * Captions as "#" and their text, rows as their package name.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StateAdapter.ListItem item = adapter.getData(i);
			// Captions and app rows are kept; the header row is skipped.
			if (item.isCaption())
				rows.add("#" + item.title);
			else if (item.isItem())
				rows.add(item.packageName);
		}
		return rows;
	}

	private String caption(int id) {
		return "#" + activity.getString(id);
	}

	private int position(String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(adapter.getData(i).packageName))
				return i;
		// -1 means the package has no row, which await conditions use to see a row go.
		return -1;
	}

	private void click(String name) {
		int position = position(name);
		// A view made by the adapter is passed because Main uses it for showContextMenuForChild
		// when clickAction is 0.
		list.performItemClick(adapter.getView(position, null, list), position, 0);
	}

	private MenuItem contextItem(String name, int id) {
		// Builds the menu a long press would, with the row's position in its info, and checks its
		// title. Returns null when Main left the id out.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position(name), 0);
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, list, info);
		assertEquals(adapter.getData(position(name)).title, menu.getHeaderTitle());
		return menu.findItem(id);
	}

	private void confirmMenu(int id) {
		// Clicks the option, taps yes on its confirmation, then idles the main looper; work done
		// on other threads still needs Device.await.
		shadowOf(activity).clickMenuItem(id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsActiveBackgroundAndExcludedSections() {
		// Excluded before start, so weather shows only in the third section and stays enabled.
		Collector.addExcluded(WEATHER);
		start();

		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER,
				caption(R.string.divider_title_2), MAIL,
				caption(R.string.divider_title_3), WEATHER), rows());
		assertEquals(StateAdapter.META_EXCLUDED, adapter.getData(position(WEATHER)).meta);
		assertEquals(StateAdapter.STATE_ENABLED, adapter.getData(position(WEATHER)).state);
		assertEquals("Mail", adapter.getData(position(MAIL)).title);

		View header = adapter.getView(0, null, list);
		// Two services are loaded, yet the header reports one.
		assertEquals(activity.getString(R.string.text_launched, "3 processes"), ((TextView) header.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(activity.getString(R.string.text_launched, "1 service"), ((TextView) header.findViewById(android.R.id.summary)).getText().toString());
	}

	@Test
	public void stoppedAppGoesAndKeptAppComesBackEnabled() throws Exception {
		// clickAction 1 makes a click stop the app at once.
		Preferences.clickAction = 1;
		start();

		click(MAIL);
		assertEquals(StateAdapter.STATE_PROCESSING, adapter.getData(position(MAIL)).state);
		Device.await(() -> position(MAIL) < 0);
		// getBackgroundPackage is Robolectric's record of the last killBackgroundProcesses call.
		assertEquals(MAIL, Device.get().getBackgroundPackage());

		// Rows refuse clicks for a moment after a stop starts.
		assertFalse(adapter.isItemClickable(position(BROWSER)));
		Device.await(() -> adapter.isItemClickable(position(BROWSER)));
		click(BROWSER);
		assertEquals(StateAdapter.STATE_PROCESSING, adapter.getData(position(BROWSER)).state);
		// The browser runs at importance 100 and survives, so its row comes back enabled after the
		// refresh.
		Device.await(() -> adapter.getData(position(BROWSER)).state == StateAdapter.STATE_ENABLED);
		// Mail is gone, leaving weather alone in the background section.
		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER, caption(R.string.divider_title_2), WEATHER), rows());
	}

	@Test
	public void rowsShowTheirMemory() throws Exception {
		Preferences.showProcessMemory = true;
		start();

		// Mail's row sums its two processes, 24000 + 9000 = 33000; the text appears only after the
		// memory callback has posted.
		Device.await(() -> "33000 KB".equals(((TextView) adapter.getView(position(MAIL), null, list).findViewById(android.R.id.hint)).getText().toString()));
		// Weather has a single process of 12000.
		assertEquals(activity.getString(R.string.text_value, 12000), adapter.getData(position(WEATHER)).signature);
	}

	@Test
	public void excludedAppMovesSectionAndSurvivesClearMemory() throws Exception {
		start();
		// Item 2 is Exclude; mail moves from the background section to the excluded one.
		activity.onContextItemSelected(contextItem(MAIL, 2));
		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER, caption(R.string.divider_title_2), WEATHER,
				caption(R.string.divider_title_3), MAIL), rows());

		Preferences.ignoreActive = true;
		// Option 1 with ignoreActive set kills background weather only. The background caption
		// then disappears since no background app is left.
		confirmMenu(1);
		Device.await(() -> activity.getString(R.string.text_cleared).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Manager.isExists(MAIL));
		assertFalse(Manager.isExists(WEATHER));
		assertTrue(Manager.isExists(BROWSER));
		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER, caption(R.string.divider_title_3), MAIL), rows());

		// Item 3 is Include; mail returns to the background section.
		activity.onContextItemSelected(contextItem(MAIL, 3));
		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER, caption(R.string.divider_title_2), MAIL), rows());

		Collector.addExcluded(MAIL);
		// Option 3 empties the exclude list, so mail stays in the background section.
		confirmMenu(3);
		assertTrue(Collector.getExcludedNames().isEmpty());
		assertEquals(Arrays.asList(caption(R.string.divider_title_1), BROWSER, caption(R.string.divider_title_2), MAIL), rows());
	}

	@Test
	public void clearAllRunsThroughTheRootShell() throws Exception {
		start();
		confirmMenu(2);
		// The cleared toast shows only when Manager.clearAllProcessesIncludeLowLevel returns true.
		Device.await(() -> activity.getString(R.string.text_cleared).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void switchMovesTheAppsTaskToFront() throws Exception {
		start();
		// Mail has no task, so its menu has no switch item.
		assertNull(contextItem(MAIL, 1));
		activity.onContextItemSelected(contextItem(BROWSER, 1));
		// Switching to the browser moves task 7 ahead of task 9.
		assertEquals(7, Device.get().getRunningTasks(1).get(0).id);

		Preferences.clickAction = 2;
		click(MAIL);
		// A click with clickAction 2 on mail, which has no task, gives the text_notstarted toast.
		assertEquals(activity.getString(R.string.text_notstarted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusListsProcessesServicesTasksAndDates() {
		start();
		activity.onContextItemSelected(contextItem(BROWSER, 4));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The browser line lists its one process with its pid, and its task line lists both base
		// and top activity.
		assertTrue(message, message.contains(activity.getString(R.string.status_process, "com.example.browser (1301)")));
		assertTrue(message, message.contains(activity.getString(R.string.status_task, "com.example.browser.Browser, com.example.browser.Tab")));
		assertTrue(message, message.contains(activity.getString(R.string.status_systemapp, activity.getString(R.string.dialog_button_yes))));

		activity.onContextItemSelected(contextItem(MAIL, 4));
		message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Mail lists both of its processes and its sync service; its package line's 0 makes the
		// system answer no.
		assertTrue(message, message.contains(activity.getString(R.string.status_process, "com.example.mail (1101), com.example.mail:sync (1102)")));
		assertTrue(message, message.contains(activity.getString(R.string.status_service, "com.example.mail.SyncService")));
		assertTrue(message, message.contains(activity.getString(R.string.status_systemapp, activity.getString(R.string.dialog_button_no))));
	}

	@Test
	public void rootCheckKeepsRootOptionsWhenSuAnswers() {
		Preferences.useRoot = true;
		start();
		// runConsole answers true here, so after idling, useRoot stays set and no toast has been
		// shown.
		assertTrue(Manager.runConsole());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Preferences.useRoot);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aboutShowsVersionAndBuildDate() {
		start();
		shadowOf(activity).clickMenuItem(7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The About text is version and build date joined by a newline; the version here is "1.0".
		assertEquals(Utils.getProgramVersion() + "\n" + Utils.getProgramBuildDate(), shadowOf(dialog).getMessage().toString());
		assertEquals("1.0", Utils.getProgramVersion());
	}
}
