/*
 * Wraps one package name with two optional background jobs. Passing a memory callback to the
 * constructor starts a thread that sums the PSS of the package's attached processes and reports
 * it. stop() starts a thread that tries progressively stronger ways to end the package, polling
 * between steps, and reports whether it is gone. recycle() interrupts both threads, and callbacks
 * run on those worker threads, not the caller's.
 */
package com.ralnotro.taskmanager.util;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.ralnotro.taskmanager.Application;

import java.util.ArrayList;

public class SinglePackage {

	/**
	 * The poll interval and the default poll count give 10 × 100 ms = 1 s per stop step.
	 */
	private static final int TIMEOUT = 100; //ms
	private static final int CYCLES = 10; //ticks

    private final String mPackageName;
    private Thread mStopThread;
	private Thread mMemoryRequest;

    public interface KillCallback {
        void onResult(String name, boolean terminate);
    }

    public interface MemoryCallback {
		void onResult(String name, int bytes);
    }

	public SinglePackage(String name, final MemoryCallback callback) {
        mPackageName = name;

		if(callback != null) {
			mMemoryRequest = new Thread("TaskManagerMemoryRequestThread") {
					@Override
					public void run() {
						int value = 0;
						// Sums Manager.getProcessPss over every attached process, in whatever unit
						// that method returns.
						ArrayList<Collector.Process> list = Collector.getAttachedProcesses(mPackageName);
						for(int i=0; i<list.size(); i++) {
							value += Manager.getProcessPss(list.get(i).name);
						}

						// An interrupt from recycle() suppresses the callback, though the summing
						// loop itself does not check for it.
						if(!isInterrupted()) {
							callback.onResult(mPackageName, value);
							mMemoryRequest = null;
						}
					}
				};
		}
		else {
			mMemoryRequest = null;
		}

		if(mMemoryRequest != null) {
			mMemoryRequest.start();
		}
    }

	public void recycle() {
        if(mStopThread != null) mStopThread.interrupt();
        if(mMemoryRequest != null) mMemoryRequest.interrupt();
    }

    public String getPackageName() {
        return mPackageName;
    }

	/**
	 * Sleeps first, then checks, so it returns false as soon as the package disappears. It returns
	 * true if the package is still present after count polls, e.g. waitCycles(5) waits at most 500
	 * ms. A count of 0 returns true without sleeping.
	 */
	private boolean waitCycles(int count) throws InterruptedException {
		boolean exists = true;

		for(int i=0; i<count; i++) {
			Thread.sleep(TIMEOUT);
			exists = Manager.isExists(mPackageName);
			if(!exists) break;
		}
		return exists;
	}

    public boolean stop(final KillCallback callback, final boolean checkAppState, final boolean fictive) {
		boolean result = false;
		if(callback != null) {
			// Only one stop thread runs at a time, so the call returns false when the callback is
			// null or a previous stop is still alive.
			if(mStopThread == null || !mStopThread.isAlive()) {
				mStopThread = new Thread("TaskManagerStopThread") {
						@SuppressLint("InlinedApi") @Override
						public void run() {
							// whether to report an already finished package as stopped right away
							boolean exists = true;
							if(checkAppState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
								try {
									PackageInfo info = Application.obtainPackageManager().getPackageInfo(mPackageName, 0);
									// exists becomes true only if the package carries
									// FLAG_STOPPED. A lookup failure leaves it true, which defers
									// the decision to Manager.isExists.
									exists = (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
								}
								catch(Exception e) {}
							}

							// A package without FLAG_STOPPED is always processed. A stopped-flag
							// package is processed only if Manager still sees it; otherwise
							// success is reported at once.
							if(!exists || Manager.isExists(mPackageName)) {
								try {
									// Reset so that, with forced stop off, the request step below
									// still runs.
									exists = true;
									if(!fictive && !Namespaces.isProtected(mPackageName)) {
										if(Preferences.forceStop) {
											Manager.killApplicationForced(mPackageName);
											// After a forced stop the thread waits up to 500 ms,
											// so the later steps run only if the package survives.
											exists = waitCycles(5);
											if(isInterrupted()) return;
										}

										if(exists) {
											if(Preferences.stopServices) {
												Manager.stopServices(Collector.getServices(mPackageName, true), null);
											}
											Manager.killApplicationRequest(mPackageName);
											// With root enabled, the wait is halved to 500 ms
											// because the root kill follows.
											exists = waitCycles(Preferences.useRoot ? CYCLES/2 : CYCLES);
											if(isInterrupted()) return;
										}

										// The process ids are gathered at this moment, so
										// processes that already died are not included.
										if(exists && Preferences.useRoot) {
											ArrayList<Collector.Process> list = Collector.getAttachedProcesses(mPackageName);
											int []pids = new int[list.size()];
											for(int i=0; i<list.size(); i++) {
												pids[i] = list.get(i).id;
											}
											Manager.killApplicationCommand(pids, mPackageName);
											exists = waitCycles(CYCLES);
											if(isInterrupted()) return;
										}
									}
									else {
										// Fictive or protected packages are left alone; the thread
										// only watches up to 2 s (20 × 100 ms) to see whether they
										// vanish.
										exists = waitCycles(CYCLES*2);
										if(isInterrupted()) return;
									}

									// true means the package was no longer seen by the final poll.
									callback.onResult(mPackageName, !exists);
								}
								catch(InterruptedException e) {}
							}
							else {
								callback.onResult(mPackageName, true);
							}
						}
					};
				mStopThread.start();
				result = true;
			}
		}
		return result;
    }

}
