package com.ralnotro.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.widget.Toast;

import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device's activity manager, on top of Robolectric's shadow. It answers
 * with fresh lists, as a device does across IPC, ends a package's background processes and their
 * services when asked to kill it (restartPackage reaches killBackgroundProcesses), and reports each
 * process's PSS. It kills nothing on this machine. load() sets what runs and what is installed from
 * lines in the stubs/device.txt format.
 */
@Implements(ActivityManager.class)
public class Device extends ShadowActivityManager {

	private static final Map<Integer, Integer> sPss = new HashMap<>();

	@Implementation
	@Override
	protected List<RunningAppProcessInfo> getRunningAppProcesses() {
		List<RunningAppProcessInfo> list = super.getRunningAppProcesses();
		return list == null ? null : new ArrayList<>(list);
	}

	@Implementation
	@Override
	protected List<RunningServiceInfo> getRunningServices(int maxNum) {
		return new ArrayList<>(super.getRunningServices(maxNum));
	}

	@Implementation
	@Override
	protected List<RunningTaskInfo> getRunningTasks(int maxNum) {
		return new ArrayList<>(super.getRunningTasks(maxNum));
	}

	/**
	 * Foreground, visible and perceptible processes survive, as on a device.
	 */
	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		super.killBackgroundProcesses(packageName);
		List<RunningAppProcessInfo> running = super.getRunningAppProcesses();
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		List<String> killed = new ArrayList<>();
		for (RunningAppProcessInfo info : running == null ? new ArrayList<RunningAppProcessInfo>() : running) {
			boolean own = info.processName.equals(packageName) || info.processName.startsWith(packageName + ":")
					|| (info.pkgList != null && Arrays.asList(info.pkgList).contains(packageName));
			if (own && info.importance >= RunningAppProcessInfo.IMPORTANCE_SERVICE)
				killed.add(info.processName);
			else
				processes.add(info);
		}
		List<RunningServiceInfo> services = new ArrayList<>(super.getRunningServices(Integer.MAX_VALUE));
		services.removeIf(service -> killed.contains(service.process));
		setProcesses(processes);
		setServices(services);
	}

	@Implementation
	protected void moveTaskToFront(int taskId, int flags, Bundle options) {
		List<RunningTaskInfo> tasks = new ArrayList<>(super.getRunningTasks(Integer.MAX_VALUE));
		for (RunningTaskInfo task : new ArrayList<>(tasks)) {
			if (task.id == taskId) {
				tasks.remove(task);
				tasks.add(0, task);
			}
		}
		setTasks(tasks);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			result[i] = new Debug.MemoryInfo();
			result[i].otherPss = sPss.getOrDefault(pids[i], 0);
		}
		return result;
	}

	public static Device get() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
	}

	public static void load(File file) throws Exception {
		load(Files.readAllLines(file.toPath()).toArray(new String[0]));
	}

	/**
	 * Lines: "process NAME PID IMPORTANCE PSS_KB PKG,PKG", "service PROCESS PACKAGE CLASS PID
	 * FOREGROUND(0|1)", "task ID BASE_COMPONENT TOP_COMPONENT", "package NAME SYSTEM(0|1) LABEL".
	 * Lines starting with # are comments.
	 */
	public static void load(String... lines) {
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		List<RunningServiceInfo> services = new ArrayList<>();
		List<RunningTaskInfo> tasks = new ArrayList<>();
		for (String line : lines) {
			String[] f = line.trim().split(" +", 4);
			if (f[0].startsWith("#") || f[0].isEmpty())
				continue;
			if (f[0].equals("process")) {
				String[] rest = f[3].split(" +");
				RunningAppProcessInfo info = new RunningAppProcessInfo(f[1], Integer.parseInt(f[2]), rest[2].split(","));
				info.importance = Integer.parseInt(rest[0]);
				sPss.put(info.pid, Integer.parseInt(rest[1]));
				processes.add(info);
			} else if (f[0].equals("service")) {
				String[] rest = f[3].split(" +");
				RunningServiceInfo info = new RunningServiceInfo();
				info.process = f[1];
				info.service = new ComponentName(f[2], rest[0]);
				info.pid = Integer.parseInt(rest[1]);
				info.foreground = rest[2].equals("1");
				info.flags = info.foreground ? RunningServiceInfo.FLAG_FOREGROUND : 0;
				services.add(info);
			} else if (f[0].equals("task")) {
				RunningTaskInfo info = new RunningTaskInfo();
				info.id = Integer.parseInt(f[1]);
				info.baseActivity = ComponentName.unflattenFromString(f[2]);
				info.topActivity = ComponentName.unflattenFromString(f[3]);
				tasks.add(info);
			} else if (f[0].equals("package")) {
				PackageInfo info = new PackageInfo();
				info.packageName = f[1];
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = f[1];
				info.applicationInfo.nonLocalizedLabel = f[3];
				info.applicationInfo.flags = f[2].equals("1") ? ApplicationInfo.FLAG_SYSTEM : 0;
				info.firstInstallTime = 1500000000000L;
				info.lastUpdateTime = 1600000000000L;
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			}
		}
		Device device = get();
		device.setProcesses(processes);
		device.setServices(services);
		device.setTasks(tasks);
	}

	/**
	 * Robolectric keeps one class loader for all tests, so the app's own statics are set back to a
	 * fresh process's state, the preferences are read again from this test's application, and the
	 * history starts empty.
	 */
	public static void resetApp() throws Exception {
		set(Preferences.class, "sLoaded", false);
		set(Collector.class, "sExcluded", null);
		set(Utils.class, "mToast", null);
		sPss.clear();
		Preferences.load();
		// A history worker of the test before would write into this test's database.
		awaitHistory();
		HistoryData.clearHistory();
	}

	/**
	 * A device makes a toast without text, as Utils.showToast does before it sets the text;
	 * Robolectric's own shadow refuses it.
	 */
	@Implements(Toast.class)
	public static class DeviceToast extends ShadowToast {

		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			return ShadowToast.makeText(context, text == null ? "" : text, duration);
		}
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached");
	}

	/**
	 * Waits for the history worker running now, if any, to write its rows and end.
	 */
	public static void awaitHistory() throws InterruptedException {
		Thread worker = HistoryData.sHistoryThread;
		if (worker != null)
			worker.join(10000);
	}

	public static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
