/*
 * Checks the static rules in the util package against device state built from text lines by
 * Device.load, with Device.resetApp run before each test. Naming, protection, process grouping,
 * activity and kills go through Namespaces, Collector and Manager; memory is compared with the
 * host's /proc/meminfo; history batching goes through HistoryData's queue and worker thread; the
 * root options go through Preferences fields and their stored values.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Namespaces;
import com.ralnotro.taskmanager.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules beneath the screens and widgets: naming, protection, exclusion, activity, memory,
 * pids, kills, history batching and the root options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class})
public class RulesTest {

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
	}

	@Test
	public void namespacesProtectAndTitle() {
		// "com.android" on its own is not protected, but any name under it is, including a ":"
		// process suffix; the low-level check matches native paths and zygote names, but not
		// "/system" alone or a shell path.
		assertFalse(Namespaces.isProtected("com.android"));
		assertTrue(Namespaces.isProtected("com.android.systemui"));
		assertTrue(Namespaces.isProtected("com.android.phone:x"));
		assertFalse(Namespaces.isProtected("com.example.mail"));
		assertTrue(Namespaces.isLowLevelProtected("/system/bin/vold"));
		assertTrue(Namespaces.isLowLevelProtected("zygote64"));
		assertTrue(Namespaces.isLowLevelProtected("com.android.phone:x"));
		assertFalse(Namespaces.isLowLevelProtected("/system/bin/sh"));
		assertFalse(Namespaces.isLowLevelProtected("/system"));

		// A known package gets a fixed label; "com.example.MAIL" becomes "Mail" and "noDots"
		// becomes "NoDots"; null gives null.
		assertEquals("In Call UI", Namespaces.obtainTitle("com.android.incallui"));
		assertEquals("Mail", Namespaces.obtainTitle("com.example.MAIL"));
		assertEquals("NoDots", Namespaces.obtainTitle("noDots"));
		assertNull(Namespaces.obtainTitle(null));
	}

	@Test
	public void processNamesAreNormalizedToTheirPackage() {
		Device.load("package com.example.mail 0 Mail");
		// An installed package takes precedence over the prefix list: com.example.mail is loaded
		// as a package and stays whole, com.example.tool is not and falls back to the matching
		// prefix "com.example", and with no prefixes only the ":x" suffix is removed.
		assertEquals("com.example.mail", Collector.normalizeProcessName("com.example.mail:sync", new String[] {"com.example"}));
		assertEquals("com.example", Collector.normalizeProcessName("com.example.tool:x", new String[] {"org.other", "com.example"}));
		assertEquals("com.example.tool", Collector.normalizeProcessName("com.example.tool:x", null));
		assertNull(Collector.normalizeProcessName(null, null));
	}

	@Test
	public void headersGroupSubProcessesAndSkipProtectedAndExcluded() {
		Device.load(
				"process com.android.systemui 1001 100 0 com.android.systemui",
				"process com.example.mail 1101 400 0 com.example.mail",
				"process com.example.mail:sync 1102 300 0 com.example.mail",
				"process com.example.tool 1201 400 0 com.example.tool",
				"process com.example.same 1301 400 0 com.example.same",
				"process com.example.kept 1401 400 0 com.example.kept",
				"package com.example.mail 0 Mail",
				"package com.example.same 0 COM.EXAMPLE.SAME");
		// Of six processes, systemui is dropped as protected, mail:sync is folded into mail, and
		// kept is dropped as excluded; tool has no package line and same's label equals its name
		// apart from case, so both get a title built from the last segment.
		Collector.addExcluded("com.example.kept");
		// A name with no process can still be excluded; it appears second in getExcluded with
		// title "Extra" and active false, and excluding names under "com.example" does not exclude
		// "com.example" itself.
		Collector.addExcluded("com.example.gone.extra");

		List<String> headers = new ArrayList<>();
		for (Collector.ProcessHeader header : Collector.getProcessHeaders())
			headers.add(header.name + "=" + header.title);
		assertEquals(List.of("com.example.mail=Mail", "com.example.tool=Tool", "com.example.same=Same"), headers);
		assertFalse(Collector.isExcluded("com.example"));
		assertEquals("Extra", Collector.getExcluded().get(1).title);
		assertFalse(Collector.getExcluded().get(1).active);
	}

	@Test
	public void activeByImportanceForegroundServiceOrTask() {
		Device.load("service com.example.music com.example.music com.example.music.Play 1 1",
				"service com.example.mail:sync com.example.mail com.example.mail.Sync 2 0");
		RunningTaskInfo task = new RunningTaskInfo();
		task.baseActivity = new ComponentName("com.example.browser", "com.example.browser.Main");
		List<RunningTaskInfo> tasks = Collections.singletonList(task);

		// Foreground and perceptible importance make a process active whatever the lists hold; at
		// service importance the loaded service lines decide, making music active and mail not.
		assertTrue(Collector.isActive(tasks, null, "com.example.x", RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
		assertTrue(Collector.isActive(tasks, null, "com.example.x", RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE));
		assertTrue(Collector.isActive(tasks, Collector.getServices(), "com.example.music", RunningAppProcessInfo.IMPORTANCE_SERVICE));
		assertFalse(Collector.isActive(tasks, Collector.getServices(), "com.example.mail", RunningAppProcessInfo.IMPORTANCE_SERVICE));
		// At cached importance the task list decides, and the match works both ways:
		// "com.example.browser.helper" lies under the task's package and "com.example" is a prefix
		// of it.
		assertTrue(Collector.isActive(tasks, null, "com.example.browser.helper", RunningAppProcessInfo.IMPORTANCE_CACHED));
		assertTrue(Collector.isActive(tasks, null, "com.example", RunningAppProcessInfo.IMPORTANCE_CACHED));

		// Two service lines are loaded; once mail is excluded, getServices() returns one, while
		// getServices("com.example.mail", true) still returns mail's one service.
		Collector.addExcluded("com.example.mail");
		assertEquals(1, Collector.getServices().size());
		assertEquals(1, Collector.getServices("com.example.mail", true).size());
	}

	@Test
	public void memoryIsReadFromMeminfo() throws Exception {
		// Reads the real /proc/meminfo of the machine running the test, so it needs a Linux host.
		// MEMORY_SIZE is MemTotal in MB (kB / 1024), and free memory is MemFree plus Cached,
		// allowed to differ by less than 256 MB between the two reads.
		String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
		assertEquals(kb(meminfo, "MemTotal") / 1024, Manager.MEMORY_SIZE);
		int free = (kb(meminfo, "MemFree") + kb(meminfo, "Cached")) / 1024;
		assertTrue(Math.abs(free - Manager.getFreeMemory()) < 256);
	}

	private static int kb(String meminfo, String key) {
		// Multiline mode lets ^ match at each line start, so "Cached" matches its own line and not
		// "SwapCached".
		Matcher matcher = Pattern.compile("(?m)^" + key + ":\\s+(\\d+) kB").matcher(meminfo);
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	@Test
	public void pidIsFoundByExactName() {
		Device.load("process com.example.mail 1101 400 0 com.example.mail",
				"process com.example.mail:sync 1102 300 0 com.example.mail");
		assertEquals(1102, Manager.getProcessPid("com.example.mail:sync"));
		assertEquals(1101, Manager.getProcessPid("com.example.mail"));
		// Lookup is by full process name: "com.example" is a prefix of both lines but matches
		// neither, giving ERROR_INVALID.
		assertEquals(Manager.ERROR_INVALID, Manager.getProcessPid("com.example"));
	}

	@Test
	public void killKeepsActiveAndUninstalledUnlessTold() {
		String[] device = {
				"process com.example.mail 1101 400 0 com.example.mail",
				"process com.example.tool 1201 400 0 com.example.tool",
				"process com.example.notes 1301 400 0 com.example.notes",
				"task 8 com.example.notes/.List com.example.notes/.List",
				"package com.example.mail 0 Mail",
				"package com.example.notes 0 Notes"};
		Device.load(device);
		// With both flags false, mail is killed, tool (no package line) survives, and notes
		// survives because it has a task.
		Manager.killAllProcesses(false, false);
		assertFalse(Manager.isExists("com.example.mail"));
		assertTrue(Manager.isExists("com.example.tool"));
		assertTrue(Manager.isExists("com.example.notes"));

		// The device is reloaded because the first pass removed mail. With the first flag true,
		// tool and notes are killed as well, while the excluded mail survives.
		Device.load(device);
		Collector.addExcluded("com.example.mail");
		Manager.killAllProcesses(true, false);
		assertTrue(Manager.isExists("com.example.mail"));
		assertFalse(Manager.isExists("com.example.tool"));
		assertFalse(Manager.isExists("com.example.notes"));
	}

	@Test
	public void historyIsWrittenInOneBatch() throws Exception {
		// The first add starts sHistoryThread; the next two join its queue without starting
		// another thread, so one worker writes all three rows, and once it is joined the queue is
		// empty.
		HistoryData.addHistoryData(1, "a", HistoryData.METHOD_KILL_BACKGROUND);
		Thread worker = HistoryData.sHistoryThread;
		HistoryData.addHistoryData(2, "b", HistoryData.METHOD_CONSOLE_SIGTERM);
		HistoryData.addHistoryData(3, "c", HistoryData.METHOD_FORCE_STOP);
		assertSame(worker, HistoryData.sHistoryThread);

		worker.join();
		try (Cursor cursor = HistoryData.getHistory()) {
			assertEquals(3, cursor.getCount());
		}
		assertTrue(HistoryData.sHistoryQueue.isEmpty());
	}

	@Test
	public void noRootClearTurnsOffRootOptionsButStopClear() {
		// The chained assignment sets all four flags to true.
		Preferences.useRoot = Preferences.stopServices = Preferences.forceStop = Preferences.stopClear = true;
		assertTrue(Preferences.isRootNeeded());

		// noRootClear turns off the three root options both in the fields and in storage
		// (KEY_USE_ROOT reads false despite a default of true), but keeps stopClear, so
		// isRootNeeded becomes false.
		Preferences.noRootClear();
		assertFalse(Preferences.useRoot || Preferences.stopServices || Preferences.forceStop);
		assertTrue(Preferences.stopClear);
		assertFalse(Preferences.isRootNeeded());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(Preferences.KEY_USE_ROOT, true));
	}
}
