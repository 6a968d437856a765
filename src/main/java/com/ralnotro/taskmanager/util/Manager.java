/*
 * Kills app processes on Android in three ways: through ActivityManager.restartPackage, through
 * "kill -9" sent to a persistent su shell, and through the manager binary run in that shell. It
 * also reads memory figures from /proc/meminfo and finds, switches to or measures running
 * processes. Root work goes through one shared su process that runConsole starts or reuses. Forced
 * operations set sFreezed and start a 10-second watchdog that destroys the shell if they never
 * finish. The kill methods spin until the freeze clears. killAllProcesses runs the stages in
 * order: collect candidates, optionally force-stop, stop services, restartPackage each one, then
 * optionally kill by pid, pausing between stages.
 */
package com.ralnotro.taskmanager.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.os.Build;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public final class Manager {

    /**
     * Returned by getProcessPid when no running process has the given name.
     */
    public static final int ERROR_INVALID = -1;

    private static final String SHELL_ROOT = "su";

    /**
     * Marker that runConsole echoes through su; seeing it in the output proves the shell runs
     * commands as granted.
     */
    private static final String FLAG = "result";
    private static final String LINEBREAK = "\n";

    private static final String COMMAND_ECHO_FLAG = "echo " + FLAG + LINEBREAK;
    /**
     * A bare echo appended after a command makes the shell print a line once the command finishes,
     * which is the output waitShell and clearAllProcessesIncludeLowLevel wait for.
     */
    private static final String COMMAND_ECHO = "echo" + LINEBREAK;

    /**
     * Pause in milliseconds between the stages of killAllProcesses.
     */
    private static final int KILL_WAIT_TIME = 500;

    /**
     * Describes memory size in MB. Reads system file to obtain this info.
     */
    public static final int MEMORY_SIZE = (readMemInfo("MemTotal")[0] / 1024);

    /**
     * Persistent su process shared by every root operation; null when not started, when root was
     * refused, or after the watchdog destroyed it.
     */
    private static Process sRootShell = null;
    /**
     * When true during runConsole's wait loop, the wait is abandoned and the new shell destroyed;
     * runConsole clears it on entry and exit.
     */
    private static boolean sConsoleBreak = false;

    /**
     * True while a forced root operation runs; the kill methods spin on it before doing anything.
     */
    private static boolean sFreezed = false;
    /**
     * Watchdog started by markFreezed; unfreeze interrupts it and sets this back to null.
     */
    private static Thread sFreezeThread = null;
    /**
     * True for the whole of a killAllProcesses run, including its early returns, which reset it.
     */
    private static boolean sKillingNow = false;

    /**
     * Reads and parses system memory information.
     * 
     * @param what some values to get, always not null
     * @return list of corresponding values
     */
    private static int[] readMemInfo(String... what) {
        // count holds how many keys are still unfound, so reading stops as soon as every key has
        // matched.
        int count = what.length;
        int[] result = new int[count];

        try {
            // Lines look like "Key:   value kB". The value is taken from after the colon up to
            // three characters before the end, then trimmed: "MemTotal:   2048000 kB" gives
            // 2048000.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String load;
            while (count > 0 && ((load = reader.readLine()) != null)) {
                for (int i = 0; i < what.length; i++) {
                    if (what[i] != null && load.startsWith(what[i])) {
                        result[i] = Integer.parseInt(load
                                .substring(what[i].length() + 1, load.length() - 3).trim());
                        // Nulling the matched key stops a later line with the same prefix from
                        // overwriting the value; this changes the caller's varargs array.
                        what[i] = null;
                        count--;
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }

        // On a read or parse failure, values already found are kept and the rest stay 0.
        return result;
    }

    /**
     * @return free memory size in MB
     */
    public static int getFreeMemory() {
        // Free plus cached kB divided by 1024: 102400 + 51200 = 153600 kB gives 150 MB.
        int[] memoryInfo = readMemInfo("MemFree", "Cached");
        return (memoryInfo[0] + memoryInfo[1]) / 1024;
    }

    /**
     * Marks freezed state.
     */
    private static void markFreezed() {
        // Cancels any earlier watchdog first, so only one timer is live.
        unfreeze();
        sFreezed = true;
        // Sleeps 10 s. If it is still frozen after that, it destroys the root shell so the next
        // runConsole starts a fresh one, then clears the flag. If it is interrupted by unfreeze,
        // it returns without touching any state.
        sFreezeThread = new Thread("FreezeThread") {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    return;
                }
                sFreezeThread = null;
                if (sFreezed) {
                    if (sRootShell != null) {
                        try {
                            sRootShell.destroy();
                            sRootShell = null;
                        } catch (Exception e) {
                            /*
                             * Nothing to do here.
                             */
                        }
                    }
                    sFreezed = false;
                }
            }
        };
        sFreezeThread.start();
    }

    /**
     * Removes freezed state.
     */
    private static void unfreeze() {
        sFreezed = false;
        if (sFreezeThread != null) {
            // Wakes the sleeping watchdog, whose catch makes it exit without destroying the shell.
            sFreezeThread.interrupt();
            sFreezeThread = null;
        }
    }

    /**
     * @return is any operation freezed manager
     */
    public static boolean isFreezed() {
        return sFreezed;
    }

    /**
     * Starts or ensures persistent root console instance.
     * 
     * @return true if root console is available
     */
    public static synchronized boolean runConsole() {
        // exitValue throws IllegalThreadStateException while the process is still running, so a
        // live shell is reused and nothing new is started.
        if (sRootShell != null) {
            try {
                sRootShell.exitValue();
            } catch (IllegalThreadStateException e) {
                /*
                 * Thread is still alive.
                 */
                return true;
            }
        }
        if (sConsoleBreak) {
            sConsoleBreak = false;
        }
        boolean rootObtained = false;
        try {
            // Starts su and sends "echo result", then polls without blocking. It stops when the
            // marker appears (root granted), when the process has exited (refused), or when
            // sConsoleBreak is set.
            sRootShell = Runtime.getRuntime().exec(SHELL_ROOT);
            sRootShell.getOutputStream().write(COMMAND_ECHO_FLAG.getBytes());
            sRootShell.getOutputStream().flush();
            InputStream shellResult = sRootShell.getInputStream();
            byte[] rawResult;
            String result;
            while (true) {
                if (sConsoleBreak) {
                    sConsoleBreak = false;
                    sRootShell.destroy();
                    return false;
                }
                if (shellResult.available() > 0) {
                    rawResult = new byte[shellResult.available()];
                    shellResult.read(rawResult);
                    result = new String(rawResult, "UTF-8");
                    if (result != null && result.contains(FLAG)) {
                        rootObtained = true;
                        break;
                    }
                }
                try {
                    sRootShell.exitValue();
                    break;
                } catch (IllegalThreadStateException e) {
                    /*
                     * Thread is still alive.
                     */
                }
            }
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }
        // A failed attempt destroys the shell and nulls the field, so the next call tries su
        // again.
        if (!rootObtained && sRootShell != null) {
            try {
                sRootShell.destroy();
            } catch (Exception e) {
                /*
                 * Nothing to do here.
                 */
            }
        }
        if (!rootObtained) {
            sRootShell = null;
        }
        if (sConsoleBreak) {
            sConsoleBreak = false;
        }
        // True only when the marker was seen, because every failure path nulled the field above.
        return sRootShell != null;
    }

    /**
     * Kills way 1 - using ActivityManager.restartPackage
     * 
     * @param processName name of process to kill
     */
    public static void killApplicationRequest(String processName) {
        /*
         * Wait until end of freeze state.
         */
        while (sFreezed) {
        }
        // Protected names are skipped without any history entry; history is written only after
        // restartPackage returns.
        if (!Namespaces.isProtected(processName)) {
            Application.obtainActivityManager().restartPackage(processName);
            HistoryData.addHistoryData(System.currentTimeMillis(), processName, HistoryData.METHOD_KILL_BACKGROUND);
        }
    }

    /**
     * Kills way 2 - using SuperUser rights and system command "/system/bin/kill"
     * 
     * @param pids IDs of processes to kill
     * @param packages corresponding package names
     */
    public static void killApplicationCommand(int[] pids, String... packages) {
        /*
         * Wait until end of freeze state.
         */
        while (sFreezed) {
        }
        // Does nothing and records nothing when su is unavailable.
        if (runConsole()) {
            try {
                for (int i = 0; i < pids.length; i++) {
                    // One kill line per pid with a single flush; it does not wait for the shell's
                    // output.
                    sRootShell.getOutputStream().write(("/system/bin/kill -9 " + Integer.toString(pids[i])
                            + LINEBREAK).getBytes());
                }
                sRootShell.getOutputStream().flush();
                // History is recorded per package, not per pid; the two arrays can differ in
                // length.
                for (int i = 0; i < packages.length; i++) {
                    HistoryData
                            .addHistoryData(System.currentTimeMillis(), packages[i], HistoryData.METHOD_CONSOLE_SIGTERM);
                }
            } catch (Exception e) {
                // Write failures are rethrown unchecked; killAllProcesses catches this to reset
                // sKillingNow before rethrowing.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Kills way 3 - using SuperUser rights and the manager binary
     * 
     * @param packages names of packages to kill
     */
    public synchronized static void killApplicationForced(String... packages) {
        // Returns at once when another forced operation holds the freeze, so the request is
        // dropped rather than queued.
        if (sFreezed) {
            /*
             * Already freezed
             */
            return;
        }
        // Freezing before runConsole lets the watchdog also cover a long wait for su.
        markFreezed();
        if (runConsole()) {
            try {
                // Drains leftover output so waitShell reacts only to this command's echo.
                skipShell(sRootShell);
                String packagesSequence = "";
                // Builds a space-separated list. Null or protected entries are nulled in the
                // caller's array, so they get no history entry later.
                for (int i = 0; i < packages.length; i++) {
                    if (packages[i] != null && !Namespaces.isProtected(packages[i])) {
                        packagesSequence += " " + packages[i];
                    } else {
                        packages[i] = null;
                    }
                }
                if (packagesSequence.length() > 0) {
                    // Sends the manager binary with the force-stop command and the package list,
                    // followed by an echo that signals completion to waitShell.
                    sRootShell.getOutputStream().write(
                            (Application.getManagerPath() + " " + Remote.COMMAND_FORCE_STOP + " " + packagesSequence + LINEBREAK)
                                    .getBytes());
                    sRootShell.getOutputStream().write(COMMAND_ECHO.getBytes());
                    sRootShell.getOutputStream().flush();
                    waitShell(sRootShell);
                }
                // Reached only when no write threw; remaining packages are recorded even when the
                // list was empty and nothing was sent.
                for (int i = 0; i < packages.length; i++) {
                    if (packages[i] != null) {
                        HistoryData.addHistoryData(System.currentTimeMillis(), packages[i], HistoryData.METHOD_FORCE_STOP);
                    }
                }
            } catch (Exception e) {
                /*
                 * Nothing to do here.
                 */
            }
        }
        // Always runs, even when root was refused or an exception was swallowed.
        unfreeze();
    }

    /**
     * Checks if specified application is started now.
     * 
     * @param processName name of process to found
     * @return true if process is still stared
     */
    public static boolean isExists(String processName) {
        try {
            ActivityManager activityManager = Application.obtainActivityManager();
            List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                // Prefix match: "com.foo" matches "com.foo:remote" and also "com.foobar".
                if (processes.get(i).processName.startsWith(processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }
        return false;
    }

    /**
     * @param processName name of process to check
     * @return true if process is the top activity of some running task
     */
    public static boolean canSwitch(String processName) {
        // Compares only the package of each task's top activity.
        final List<RunningTaskInfo> taskList = Application.obtainActivityManager().getRunningTasks(
                Integer.MAX_VALUE);
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).topActivity != null
                    && taskList.get(i).topActivity.getPackageName().equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to specified application.
     * 
     * @param processName name of process to switch to
     */
    public static void switchToProcess(String processName) {
        ActivityManager activityManager = Application.obtainActivityManager();
        final List<RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
        RunningTaskInfo target = null;
        // No break, so the last matching task in the list wins.
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).topActivity != null
                    && taskList.get(i).topActivity.getPackageName().equals(processName)) {
                target = taskList.get(i);
            }
        }
        if (target != null) {
            // From Honeycomb on, the task is moved to the front by id. Before that, a launcher
            // intent for the task's base activity with RESET_TASK_IF_NEEDED brings the existing
            // task forward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                /*
                 * New way
                 */
                activityManager.moveTaskToFront(target.id, ActivityManager.MOVE_TASK_WITH_HOME);
            } else {
                /*
                 * Old one
                 */
                if (target.topActivity == null) {
                    Utils.showToast(R.string.text_notfound, false);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(target.baseActivity);
                    try {
                        Application.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Utils.showToast(R.string.text_notfound, false);
                    }
                }
            }
        } else {
            // No running task has this package on top.
            Utils.showToast(R.string.text_notstarted, false);
        }
    }

    /**
     * @return is any killing processes started
     */
    public static boolean isKillingNow() {
        return sKillingNow;
    }

    /**
     * Kills all currently running processes except protected ones and exclusions.
     * 
     * @param killForeground also kills processes of active tasks
     * @param killExcluded also kills processes from the exclusion list
     */
    public static void killAllProcesses(boolean killForeground, boolean killExcluded) {
        // Set before the freeze wait so isKillingNow reports true while this call is blocked.
        sKillingNow = true;

        /*
         * Wait until end of freeze state.
         */
        while (sFreezed) {
        }

        /*
         * Collect all running processes, services and active tasks.
         */
        ActivityManager activityManager = Application.obtainActivityManager();
        List<RunningAppProcessInfo> runningProcNames = activityManager.getRunningAppProcesses();
        // Null when killForeground is true; a null list turns off every "is active" check below.
        List<RunningTaskInfo> activeTaskList = killForeground ? null : activityManager
                .getRunningTasks(Integer.MAX_VALUE);

        /*
         * Prepare to destroy processes.
         */
        ArrayList<Integer> pids = new ArrayList<Integer>();
        ArrayList<String> packages = new ArrayList<String>();
        // Services list, later filtered in place before stopServices.
        ArrayList<Collector.Service> activeServices = Collector.getServices();

        for (int i = 0; i < runningProcNames.size(); i++) {

            /*
             * Marks process to destroy.
             */

            RunningAppProcessInfo info = runningProcNames.get(i);
            // The normalized name is used for every check and as the package key.
            String name = Collector.normalizeProcessName(info.processName, info.pkgList);
            if (Namespaces.isProtected(name)) {
                /*
                 * Such process is protected
                 */
                continue;
            }
            if (!killExcluded && Collector.getExcludedNames().contains(name)) {
                /*
                 * Such process is excluded
                 */
                continue;
            }
            // When tasks are considered, names with no installed package are also skipped, as well
            // as active ones.
            if (activeTaskList != null
                    && (!Utils.packageExists(name) || Collector.isActive(activeTaskList, activeServices, name,
                            info.importance))) {
                /*
                 * Such process is active
                 */
                continue;
            }
            // Every pid is kept, but each package only once; a package with two processes gives
            // two pids and one name.
            pids.add(info.pid);
            if (!packages.contains(name)) {
                packages.add(name);
            }
        }

        // Force-stop runs only when both forceStop and stopClear are on. It silently does nothing
        // if a freeze is already held.
        if (Preferences.forceStop && Preferences.stopClear) {
            killApplicationForced(packages.toArray(new String[packages.size()]));
            // An interrupt during any pause ends the run early with sKillingNow reset.
            try {
                Thread.sleep(KILL_WAIT_TIME);
            } catch (Exception e) {
                /*
                 * Interrupted - stop here.
                 */
                sKillingNow = false;
                return;
            }
        }

        /*
         * Stop services.
         */
        if (Preferences.stopServices) {
            if (activeTaskList != null) {
                // Walks backwards so that remove(i) never shifts an entry still to be visited.
                for (int i = activeServices.size() - 1; i >= 0; i--) {
                    if (activeServices.get(i).foreground
                            || Collector.isActive(activeTaskList, null, activeServices.get(i).packageName, 0)) {
                        /*
                         * Services to stop are now active (possible).
                         */
                        activeServices.remove(i);
                    }
                }
            }
            // stopServices returns immediately and works on its own thread under the freeze. The
            // restartPackage calls below spin until that thread unfreezes or the watchdog clears
            // the flag after 10 s.
            stopServices(activeServices, activeTaskList);
            try {
                Thread.sleep(KILL_WAIT_TIME);
            } catch (Exception e) {
                /*
                 * Interrupted - stop here.
                 */
                sKillingNow = false;
                return;
            }
        }
        // restartPackage for each unique package; protected names are skipped again inside.
        for (int i = 0; i < packages.size(); i++) {
            /*
             * Simple way to kill processes.
             */
            killApplicationRequest(packages.get(i));
        }
        try {
            Thread.sleep(KILL_WAIT_TIME);
        } catch (Exception e) {
            /*
             * Interrupted - stop here.
             */
            sKillingNow = false;
            return;
        }
        if (Preferences.useRoot) {
            /*
             * Using root to kill
             */
            int[] killPids = new int[pids.size()];
            for (int i = 0; i < pids.size(); i++) {
                killPids[i] = pids.get(i);
            }
            try {
                killApplicationCommand(killPids, packages.toArray(new String[packages.size()]));
            } catch (RuntimeException e) {
                // A broken root shell still ends the run, so isKillingNow does not stay true.
                sKillingNow = false;
                throw e;
            }
            try {
                Thread.sleep(KILL_WAIT_TIME);
            } catch (Exception e) {
                /*
                 * Interrupted - stop here.
                 */
                sKillingNow = false;
                return;
            }
        }
        // Empties the working lists and requests a collection; the flag is reset only at the very
        // end.
        runningProcNames.clear();
        if (activeTaskList != null) {
            activeTaskList.clear();
        }
        pids.clear();
        packages.clear();
        System.gc();
        sKillingNow = false;
    }

    /**
     * Kills all processes through Root, including low level ones that are not protected.
     * 
     * @return is command successful
     */
    public static synchronized boolean clearAllProcessesIncludeLowLevel() {
        boolean result = false;
        /*
         * Wait until end of freeze state.
         */
        while (sFreezed) {
        }

        // Here su is started before freezing, so the freeze covers only the ps and kill phases.
        if (runConsole()) {
            markFreezed();
            try {
                // ps runs in a separate non-root sh: /system/bin/ps if present, else ps from PATH.
                // Stale output is drained first, and an echo follows so the reply ends.
                String ps = new File("/system/bin/ps").exists() ? "/system/bin/ps" : "ps";
                Process psProc = Runtime.getRuntime().exec("sh");
                skip(psProc.getInputStream());
                psProc.getOutputStream().write((ps + LINEBREAK + COMMAND_ECHO).getBytes());
                psProc.getOutputStream().flush();
                /*
                 * Wait a response from pipe.
                 */
                while (psProc.getInputStream().available() == 0) {
                }
                // Lines are read only while bytes are available, so parsing stops at the first gap
                // in the output.
                DataInputStream responseStream = new DataInputStream(psProc.getInputStream());
                ArrayList<String> pids = new ArrayList<String>();
                ArrayList<String> names = new ArrayList<String>();
                while (responseStream.available() > 0) {
                    // Any line whose text contains this app's pid as a substring is skipped, so
                    // the app's own process is not killed.
                    String processInfo = responseStream.readLine();
                    if (processInfo == null) {
                        break;
                    }
                    /*
                     * Skips this process
                     */
                    if (processInfo.indexOf(Integer.toString(android.os.Process.myPid())) < 0) {
                        // Splits on runs of spaces, using column 0 as the user, 1 as the pid, 4 as
                        // a number that must be positive and 8 as the name. Lines that don't
                        // parse, such as the header whose pid column reads "PID", are dropped by
                        // the catch.
                        String[] infoArray = processInfo.split(" +");
                        try {
                            // Excludes protected and low-level names, processes of user "shell",
                            // and non-positive values.
                            if (!Namespaces.isLowLevelProtected(infoArray[8])
                                    && !infoArray[0].equals("shell") && Integer.parseInt(infoArray[1]) > 0
                                    && Integer.parseInt(infoArray[4]) > 0) {
                                pids.add(infoArray[1]);
                                names.add(infoArray[8]);
                            }
                        } catch (Exception e) {
                            /*
                             * Possible errors caused by terminal interpurators.
                             */
                        }
                    }
                }
                psProc.destroy();
                /*
                 * Prepare and send kill signals.
                 */
                skip(sRootShell.getInputStream());
                // Kill lines go to the root shell after its old output is drained.
                for (int i = 0; i < pids.size(); i++) {
                    sRootShell.getOutputStream().write(
                            ("/system/bin/kill -9 " + pids.get(i) + LINEBREAK).getBytes());
                }
                // Waits for the trailing echo only when something was sent; otherwise there is
                // nothing to wait for.
                if (pids.size() > 0) {
                    sRootShell.getOutputStream().write(COMMAND_ECHO.getBytes());
                    sRootShell.getOutputStream().flush();
                    /*
                     * Wait responce from pipe.
                     */
                    while (sRootShell.getInputStream().available() == 0) {
                    }
                }
                // True even when no process qualified; false only when root is unavailable or an
                // exception occurred.
                result = true;
            } catch (Exception e) {
                /*
                 * Nothing to do here.
                 */
            }
            unfreeze();
        }
        return result;
    }

    /**
     * Interruptable thread, used to kill processes.
     */
    private static class Interrputable extends Thread {

        /**
         * Set by the overridden interrupt, alongside the thread's own interrupt status.
         */
        private boolean mInterrupted = false;

        public Interrputable() {
            // Starts the thread from the constructor, so an anonymous subclass begins run() as
            // soon as it is created.
            start();
        }

        @Override
        public void interrupt() {
            super.interrupt();
            mInterrupted = true;
        }

        @Override
        public boolean isInterrupted() {
            // Reports true only when the thread's status is set and interrupt() on this object was
            // called.
            return super.isInterrupted() && mInterrupted;
        }
    }

    public static void stopServices(final ArrayList<Collector.Service> services,
            final List<RunningTaskInfo> activeTaskList) {
        // An empty list or an existing freeze makes this a no-op; the services are not stopped
        // later.
        if (services.size() == 0 || sFreezed) {
            /*
             * No services to stop or manager is freezed
             */
            return;
        }
        // The freeze is taken on the caller's thread, so callers spinning on sFreezed wait for the
        // background work.
        markFreezed();
        new Interrputable() {
            public void run() {
                try {
                    // The result is not checked; with no shell, skipShell throws, the catch
                    // swallows it and unfreeze still runs.
                    runConsole();
                    skipShell(sRootShell);
                    String servicesSequence = "";
                    for (int i = 0; i < services.size(); i++) {
                        // Re-checks activity because state may have changed; this is skipped when
                        // no task list was given.
                        if (activeTaskList != null
                                && (services.get(i).foreground || Collector.isActive(activeTaskList, null,
                                        services.get(i).packageName, 0))) {
                            /*
                             * Such service is active
                             */
                            continue;
                        }
                        // Each service adds its package name and class name as a pair of
                        // arguments.
                        servicesSequence += " " + services.get(i).packageName + " " + services.get(i).className;
                    }
                    if (servicesSequence.length() > 0) {
                        sRootShell.getOutputStream().write(
                                (Application.getManagerPath() + " " + Remote.COMMAND_STOP_SERVICE + " " + servicesSequence + LINEBREAK)
                                        .getBytes());
                        sRootShell.getOutputStream().write(COMMAND_ECHO.getBytes());
                        sRootShell.getOutputStream().flush();
                        waitShell(sRootShell);
                    }
                } catch (Exception e) {
                    /*
                     * Nothing to do here.
                     */
                }
                // Releases the freeze and cancels the watchdog whether or not anything was sent.
                unfreeze();
            }
        };
    }

    /**
     * Clears all unprocessed input in specified stream
     * 
     * @param stream stream to clear
     */
    private static void skip(InputStream stream) {
        // Reads only bytes already available, so it never blocks; later output is not cleared.
        try {
            int available = stream.available();
            if (available > 0) {
                byte[] rubbish = new byte[available];
                stream.read(rubbish);
            }
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }
    }

    /**
     * Clears all unprocessed input in specified shell
     * 
     * @param shell shell to clear
     */
    private static void skipShell(Process shell) {
        skip(shell.getInputStream());
        skip(shell.getErrorStream());
    }

    /**
     * Waits for response from shell. Also skips all response afrer.
     * 
     * @param shell shell to wait
     */
    private static void waitShell(Process shell) {
        try {
            // Spins until either stdout or stderr has output, then drains both so the next command
            // starts clean.
            while (shell.getInputStream().available() == 0 && shell.getErrorStream().available() == 0) {
            }
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }
        skipShell(shell);
    }

    public static int getProcessPid(String processName) {
        ActivityManager activityManager = Application.obtainActivityManager();
        List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        int result = ERROR_INVALID;
        for (int i = 0; i < processes.size(); i++) {
            // Exact name match, unlike the prefix match in isExists; the last match wins.
            if (processes.get(i).processName.equals(processName)) {
                result = processes.get(i).pid;
            }
        }
        return result;
    }

    public static synchronized int getProcessPss(String processName) {
        int pss = 0;
        try {
            ActivityManager activityManager = Application.obtainActivityManager();
            // A missing process gives ERROR_INVALID, which returns 0 here.
            int pid = getProcessPid(processName);
            if (pid < 0) {
                return 0;
            }
            int[] myMempid = new int[] {
                pid,
            };
            // Queries one pid and returns its total PSS in kB; any failure yields 0.
            return activityManager.getProcessMemoryInfo(myMempid)[0].getTotalPss();
        } catch (Exception e) {
            /*
             * Nothing to do here.
             */
        }

        return pss;
    }

}
