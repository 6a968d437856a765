/*
 * Gathers snapshots of running processes, services and tasks from the ActivityManager and turns
 * them into small value objects for display. It also keeps a user-editable list of excluded
 * process-name prefixes in shared preferences. Process names are first reduced by
 * normalizeProcessName to a package name, then filtered through Namespaces.isProtected and, in
 * most listings, isExcluded before being listed or counted. The exclusion list is read once into
 * the static sExcluded cache. addExcluded, deleteExcluded and clearExcluded change that cache and
 * write it back through saveExcluded. getMemoryInfo combines a memory figure from Manager with
 * process and service counts into formatted strings.
 */
package com.ralnotro.taskmanager.util;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Collector {
	
	/**
	 * One row per normalized process name. title stays mutable so getProcessHeaders can fill it in
	 * from a later duplicate entry, or from a fallback once every process has been seen.
	 */
	public final static class ProcessHeader {
		
		public String title;
		public final String name;
		public final boolean active;
		
		private ProcessHeader(String title, String name, boolean active) {
			this.title = title;
			this.name = name;
			this.active = active;
		}
		
	}
	
	/**
	 * progress holds the same megabyte figure shown in memory, which is either free or used memory
	 * depending on Preferences.showFreeMemory.
	 */
	public final static class MemoryInfo {
		
		public final String memory;
		public final String processes;
		public final String services;
		public final int progress;
		
		private MemoryInfo(String memory, String processes, String services, int progress) {
			this.memory = memory;
			this.processes = processes;
			this.services = services;
			this.progress = progress;
		}
		
	}
	
	/**
	 * id is the pid of the running process whose name is stored.
	 */
	public final static class Process {
		
		public final String name;
		public final int id;
		
		private Process(String name, int id) {
			this.name = name;
			this.id = id;
		}
		
	}
	
	/**
	 * id is the pid of the process hosting the service. foreground is true when the running
	 * service carries FLAG_FOREGROUND.
	 */
	public final static class Service {
		
		public final String packageName;
		public final String className;
		public final boolean foreground;
		public final int id;
		
		private Service(String packageName, String className, boolean foreground, int id) {
			this.packageName = packageName;
			this.className = className;
			this.foreground = foreground;
			this.id = id;
		}
		
	}
	
	/**
	 * name is an activity class name and id the task id. getTasks can emit two entries with the
	 * same id for one task.
	 */
	public final static class Task {
		
		public final String name;
		public final int id;
		
		private Task(String name, int id) {
			this.name = name;
			this.id = id;
		}
		
	}
	
	/**
	 * Builds one header per distinct normalized process name, skipping protected and excluded
	 * names. The first occurrence of a name fixes its active flag. A later occurrence only fills
	 * in a still-empty title, and any title left empty at the end comes from
	 * Namespaces.obtainTitle. getServices() is queried afresh for each new header.
	 */
	public static ArrayList<ProcessHeader> getProcessHeaders() {
		ActivityManager manager = Application.obtainActivityManager();
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
		
		PackageManager pm = Application.obtainPackageManager();
		ArrayList<ProcessHeader> headers = new ArrayList<ProcessHeader>();
		for (int i = 0; i < processes.size(); i ++) {
			ActivityManager.RunningAppProcessInfo p = processes.get(i);
			// For example, a process "com.a:remote" becomes "com.a" here, so it merges into the
			// same header as the package's main process.
			String name = normalizeProcessName(p.processName, p.pkgList);
			
			if (Namespaces.isProtected(name)
					|| isExcluded(name)) {
				continue;
			}
			
			// 0: add; 1: rename; 2: skip
			int mode = STATE_ADD;
			// Scans the headers built so far. A match with an empty title asks for a rename, and a
			// match that already has a title is skipped.
			for (int j = 0; j < headers.size(); j ++) {
				if (name.equals(headers.get(j).name)) {
					if (headers.get(j).title.length() == 0) {
						mode = STATE_RENAME;
					} else {
						mode = STATE_SKIP;
					}
					break;
				}
			}
			
			if (mode != STATE_SKIP) {
				ApplicationInfo pkgInfo;
				String title = "";
				try {
					pkgInfo = pm.getApplicationInfo(name, 0);
					title = (String)pm.getApplicationLabel(pkgInfo);  
				} catch (Exception ignored) { }
				// A label that only repeats the package name, compared case-insensitively, counts
				// as no label. For example, name "com.a" with label "COM.A" leaves title empty, so
				// the fallback title applies later. A failed lookup also leaves it empty.
				if (title == null 
						|| name.toUpperCase(Locale.getDefault()).equalsIgnoreCase(title.toUpperCase(Locale.getDefault()))) {
					title = "";
				}
	
				// A rename copies only a non-empty label. An empty lookup leaves the header
				// untouched for the final fallback pass.
				if (mode == STATE_RENAME) {
					if (title.length() != 0) {
						for (int j = 0; j < headers.size(); j ++) {
							if (name.equals(headers.get(j).name)) {
								headers.get(j).title = title;
								break;
							}
						}
					}
				} else {
					// isActive sees the importance of this first occurrence only; later processes
					// with the same normalized name do not change the flag.
					headers.add(new ProcessHeader(
							title,
							name,
							isActive(tasks, getServices(), name, p.importance)));
				}
			}
		}
		// Fallback pass: any header still without a label gets a title derived by Namespaces from
		// its name.
		for (int i = 0; i < headers.size(); i ++) {
			if (headers.get(i).title.length() == 0) {
				headers.get(i).title = Namespaces.obtainTitle(headers.get(i).name);
			}
		}
		
		return headers;
	}
	
	/**
	 * Lists every running process whose name starts with packageName, plus any other process whose
	 * pkgList holds packageName exactly. The else branch and the break add each process at most
	 * once. An exception during the scan ends it and returns what was gathered so far.
	 */
	public static ArrayList<Process> getAttachedProcesses(String packageName) {
		ActivityManager am = Application.obtainActivityManager();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        ArrayList<Process> processes = new ArrayList<Process>();
        try {
            for (int i = 0; i < appProcesses.size(); i ++) {
                if (appProcesses.get(i).processName.startsWith(packageName)) {
                    processes.add(new Process(appProcesses.get(i).processName, appProcesses.get(i).pid));
                } else if (appProcesses.get(i).pkgList != null) {
                    for (int ii = 0; ii < appProcesses.get(i).pkgList.length; ii ++) {
                        if (appProcesses.get(i).pkgList[ii] != null
                                && appProcesses.get(i).pkgList[ii].equals(packageName)) {
                            processes.add(new Process(appProcesses.get(i).processName, appProcesses.get(i).pid));
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        
        return processes;
	}
	
	/**
	 * Shorthand for all running services, minus those in protected or excluded processes.
	 */
	public static ArrayList<Service> getServices() {
		return getServices(null, false);
	}
	
	/**
	 * A non-null forProcess keeps only services whose process name starts with it. getExcluded
	 * true keeps services from excluded processes, while protected ones are dropped either way.
	 * Any exception ends the scan and returns the services collected up to that point.
	 */
	public static ArrayList<Service> getServices(String forProcess, boolean getExcluded) {
        ActivityManager manager = Application.obtainActivityManager();
        ArrayList<Service> services = new ArrayList<Service>();

        try {
        	List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        	for (int i = 0; i < list.size(); i ++) {
        		if (forProcess == null || list.get(i).process.startsWith(forProcess)) {
        			if (Namespaces.isProtected(list.get(i).process)
        					|| !getExcluded && isExcluded(list.get(i).process)) {
        				continue;
        			}
        			services.add(new Service(
        					list.get(i).service.getPackageName(),
        					list.get(i).service.getClassName(),
        					(list.get(i).flags & ActivityManager.RunningServiceInfo.FLAG_FOREGROUND) == ActivityManager.RunningServiceInfo.FLAG_FOREGROUND,
        					list.get(i).pid));
        		}
        	}
        } catch (Exception ignored) { }

        return services;
	}
	
	/**
	 * Collects the base and top activity class names of running tasks that start with forProcess.
	 * When base and top are the same class, only the top entry is added, so one activity is not
	 * listed twice. Otherwise a single task can contribute both.
	 */
	public static ArrayList<Task> getTasks(String forProcess) {
		ActivityManager manager = Application.obtainActivityManager();
		List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(Integer.MAX_VALUE);
		
		ArrayList<Task> tasks = new ArrayList<Task>();
		
		try {
			for (int i = 0; i < list.size(); i ++) {
				ActivityManager.RunningTaskInfo info = list.get(i);
				if (info.baseActivity != null) {
					String className = info.baseActivity.getClassName();
					if (className.startsWith(forProcess)) {
						if (info.topActivity == null
								|| !info.baseActivity.getClassName().equals(info.topActivity.getClassName()))		{
							tasks.add(new Task(
									info.baseActivity.getClassName(),
									info.id));
						}
					}
				}
				if (info.topActivity != null) {
					String className = info.topActivity.getClassName();
					if (className.startsWith(forProcess)) {
						tasks.add(new Task(
								info.topActivity.getClassName(),
								info.id));
					}
				}
			}
        } catch (Exception ignored) { }
		
		return tasks;
	}
	
	/**
	 * A process counts as active in any of three cases. Its importance is foreground or
	 * perceptible. A foreground service's package name is a prefix of processName. Or a task's
	 * base or top activity package and processName are prefixes of each other, in either
	 * direction. For example, "com.a" matches a task whose base package is "com.a.b". services may
	 * be null, but tasks must not be.
	 */
	public static boolean isActive(List<ActivityManager.RunningTaskInfo> tasks,
			ArrayList<Service> services, String processName, int importance) {
		if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
			return true;
		} else {
			if (services != null) {
				for (int i = 0; i < services.size(); i ++) {
					if (processName.startsWith(services.get(i).packageName) 
							&& services.get(i).foreground) {
						return true;
					}
				}
			}
			
			for (int i = 0; i < tasks.size(); i ++) {
				if (tasks.get(i).baseActivity != null) {
					if (tasks.get(i).baseActivity.getPackageName().startsWith(processName)
							|| processName.startsWith(tasks.get(i).baseActivity.getPackageName())) {
						return true;
					}
					// The top activity is consulted only for tasks that also have a base activity.
					if (tasks.get(i).topActivity != null) {
						if (tasks.get(i).topActivity.getPackageName().startsWith(processName)
								|| processName.startsWith(tasks.get(i).topActivity.getPackageName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True when processName starts with a stored exclusion. For example, a stored "com.a"
	 * matches processName "com.a:remote".
	 */
	public static boolean isExcluded(String processName) {
		ArrayList<String> exclusions = getExcludedNames();
		for (int i = 0; i < exclusions.size(); i ++) {
			if (processName.startsWith(exclusions.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a header for every stored exclusion, whether or not it is running. active is set when
	 * any running process name starts with the exclusion. Titles come from the application label,
	 * or else from the text after the last dot with its first letter upper-cased. For example,
	 * "com.a.notes" with no label becomes "Notes".
	 */
	public static ArrayList<ProcessHeader> getExcluded() {
		ArrayList<String> excludingProcesses = getExcludedNames();
		
		ActivityManager manager = Application.obtainActivityManager();
		List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
		
		PackageManager pm = Application.obtainPackageManager();
		ArrayList<ProcessHeader> excluded = new ArrayList<ProcessHeader>();
		for (int i = 0; i < excludingProcesses.size(); i ++) {	
			String name = excludingProcesses.get(i);
		
			ApplicationInfo pkgInfo;
			String title = "";
			try {
				pkgInfo = pm.getApplicationInfo(name, 0);
				title = (String)pm.getApplicationLabel(pkgInfo);  
			} catch (Exception ignored) { }
			if (title == null 
					|| name.toUpperCase(Locale.getDefault()).equalsIgnoreCase(title.toUpperCase(Locale.getDefault()))) {
				title = "";
			}
	
			boolean active = false;
			for (int j = 0; j < list.size(); j ++) {
				if (list.get(j).processName.startsWith(name)) {
					active = true;
				}
			}
			excluded.add(new ProcessHeader(title, name, active));
		}
		for (int i = 0; i < excluded.size(); i ++) {
			if (excluded.get(i).title.length() == 0) {
				int dotIndex = excluded.get(i).name.lastIndexOf(".");
				String title;
				if (dotIndex >= 0) {
					title = excluded.get(i).name.substring(dotIndex + 1);
				} else {
					title = excluded.get(i).name;
				}
				if (title.length() >= 1) {
					title = title.substring(0, 1).toUpperCase(Locale.getDefault())
							+ title.substring(1);
				}
				excluded.get(i).title = title;
			}
		}
		
		return excluded;
	}
	
	/**
	 * Lazily loaded cache of the exclusion list. The mutators change this same list and then
	 * persist it, and once loaded the preference is not read again.
	 */
	private static ArrayList<String> sExcluded = null;
	
	/**
	 * The preference stores names joined by single spaces. Dropping empty pieces after the split
	 * means an unset preference gives an empty list, and repeated spaces add no blank entries.
	 */
	public static ArrayList<String> getExcludedNames() {
		if (sExcluded == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
			String[] exclusions = sp.getString(Preferences.KEY_LIST_EXCEPTIONS, "").split(" ");
			sExcluded = new ArrayList<String>();
			for (int i = 0; i < exclusions.length; i ++) {
				if (exclusions[i].length() > 0) {
					sExcluded.add(exclusions[i]);
				}
			}
		}
		
		return sExcluded;
	}
	
	/**
	 * Appends without checking for duplicates. deleteExcluded removes only the first equal entry.
	 */
	public static void addExcluded(String process) {
		ArrayList<String> exclusions = getExcludedNames();
		exclusions.add(process);
		saveExcluded();
	}
	
	public static void deleteExcluded(String process) {
		ArrayList<String> exclusions = getExcludedNames();
		exclusions.remove(process);
		saveExcluded();
	}
	
	public static void clearExcluded() {
		ArrayList<String> exclusions = getExcludedNames();
		exclusions.clear();
		saveExcluded();
	}
	
	/**
	 * Reads sExcluded directly, so it relies on getExcludedNames having loaded it; each caller
	 * here calls that first. It joins names with single spaces to match the split in
	 * getExcludedNames and writes synchronously with commit.
	 */
	private static void saveExcluded() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		
		String exceptions = "";
		for (int i = 0; i < sExcluded.size(); i ++) {
			exceptions += sExcluded.get(i);
			if (i < sExcluded.size() - 1) {
				exceptions += " ";
			}
		}

		sp.edit().putString(Preferences.KEY_LIST_EXCEPTIONS, exceptions).commit();
	}
	
	/**
	 * Counts distinct normalized names of running processes, ignoring protected ones but not
	 * excluded ones. A failure on one process skips only that process, while a failure fetching
	 * the list returns the count so far.
	 */
	private static int countProcesses() {
		ArrayList<String> processes = new ArrayList<String>();
		
		ActivityManager manager = Application.obtainActivityManager();
		
		try {
			List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
	        for (int i = 0; i < appProcesses.size(); i ++) {
	        	try {
	        		String name = normalizeProcessName(appProcesses.get(i).processName, appProcesses.get(i).pkgList);
	        		if (name == null || Namespaces.isProtected(name)) {
	        			continue;
	        		}
	        		boolean add = true;
	        		for (int j = 0; j < processes.size(); j ++) {
	        			if (name.equals(processes.get(j))) {
	        				add = false;
	        				break;
	        			}
	        		}
	        		if (add) {
	        			processes.add(name);
	        		}
	        	} catch (Exception ignored) { }
	        }
		} catch (Exception ignored) { }
		
		return processes.size();
	}
	
	/**
	 * Counts running services whose process is not protected. A null pkgList means normalization
	 * only strips the part after a colon. Services are not deduplicated, so two services in one
	 * process add two.
	 */
	private static int countServices() {
		int countServices = 0;
        try {
        	ActivityManager manager = Application.obtainActivityManager();
        	List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        	for (int i = 0; i < services.size(); i ++) {
        		try {
        			String name = normalizeProcessName(services.get(i).process, null);
        			if (Namespaces.isProtected(name)) {
        				continue;
        			}
        			++countServices;
        		} catch (Exception ignored) { }
        	}
        } catch (Exception ignored) { }
        
        return countServices;
	}
	
	/**
	 * When showFreeMemory is off, the figure becomes used memory. For example, with MEMORY_SIZE
	 * 2048 and 512 free, the text reads "1536 MB / 2048 MB" and progress is 1536.
	 */
	public static MemoryInfo getMemoryInfo(boolean longTitle) {
		int free = Manager.getFreeMemory();
		if (!Preferences.showFreeMemory) {
			free = Manager.MEMORY_SIZE - free;
		}

		int countProcesses = countProcesses();
		int countServices = countServices();

		String textMemory = Integer.toString(free) + " MB / " + Integer.toString(Manager.MEMORY_SIZE) + " MB";
		String textProcesses = Utils.getFormattedCountProcesses(countProcesses);
		String textServices = Utils.getFormattedCountServices(countServices);	
		
		// longTitle wraps both formatted counts in the R.string.text_launched pattern.
		if (longTitle) {
			textProcesses = Application.getContext().getString(R.string.text_launched, textProcesses);
			textServices = Application.getContext().getString(R.string.text_launched, textServices);
		}
		
		return new MemoryInfo(textMemory, textProcesses, textServices, free);
	}
	
	/**
	 * Strips everything from the first colon onward. Then, if pkgList is given and the stripped
	 * name is not an installed package, it returns the first pkgList entry that is a prefix of the
	 * name. For example, "com.a.worker" with pkgList {"com.a"} and no package "com.a.worker"
	 * installed returns "com.a". A null name yields null.
	 */
	public static String normalizeProcessName(String name, String[] pkgList) {
		if (name == null) {
			return null;
		}
		int index = name.indexOf(":");
		if (index >= 0) {
			name = name.substring(0, index);
		}
		
    	if (pkgList != null) {
    		boolean fix = true;
    		PackageManager pm = Application.obtainPackageManager();
	        try {
	        	PackageInfo pkgInfo = pm.getPackageInfo(name, 0);
	    		// getPackageInfo throws for a package that is not installed, which leaves fix true
	    		// and sends the name to the pkgList search.
	    		if (pkgInfo.packageName.equals(name)) {
	    			fix = false;
	    		}
	    	} catch (Exception ignored) { }
        	
	    	if (fix) {
	    		for (int j = 0; j < pkgList.length; j ++) {
		    		if (pkgList[j] != null
		    				&& name.startsWith(pkgList[j])) {
		    			return pkgList[j];
		    		}
		    	}
	    	}
    	}
    	return name;
	}
	
	/**
	 * Modes for the duplicate scan in getProcessHeaders.
	 */
	private final static int STATE_ADD     = 0;
	private final static int STATE_RENAME  = 1;
	private final static int STATE_SKIP    = 2;
	
}
