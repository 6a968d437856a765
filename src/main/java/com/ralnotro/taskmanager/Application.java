/*
 * Keeps the single application instance in a static field so other code can reach system services
 * and a Context without holding one. At startup it loads preferences and writes a small shell
 * script into private storage. The script runs the installed package through app_process with the
 * Remote class as its entry point and passes its own arguments on. getManagerPath returns the
 * script's path, or null if writing the script or running chmod failed. Every static getter
 * depends on onCreate having run first.
 */
package com.ralnotro.taskmanager;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Remote;

import java.io.File;
import java.io.OutputStream;

public class Application extends android.app.Application {

	private static Application sSelf;	
	private String mManagerPath;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every static getter below dereferences sSelf, so calling one before this line runs
		// throws NullPointerException.
		sSelf = this;
		
		Preferences.load();
		
		try
		{
			// Initialize script for remote process
			mManagerPath = getFileStreamPath("manager").getAbsolutePath();
			// The APK's directory becomes base and its file name the classpath entry, so
			// app_process loads classes from the installed package.
			File file = new File(getApplicationInfo().publicSourceDir);
			OutputStream out = openFileOutput("manager", MODE_PRIVATE);		
			out.write("# Task Manager script to force stop package or stop service\n".getBytes());
			out.write(("base=" + file.getParent() + "\n").getBytes());
			out.write(("export CLASSPATH=$base/" + file.getName() + "\n").getBytes());
			out.write(("exec app_process $base " + Remote.class.getName() + " \"$@\"\n").getBytes());
			out.close();
			
			// A child shell runs chmod so the script becomes executable; waitFor blocks until the
			// shell exits on the exit command.
			Process process = Runtime.getRuntime().exec("sh");
			process.getOutputStream().write(("chmod 755 \"" + mManagerPath + "\"\n").getBytes());
			process.getOutputStream().write("exit\n".getBytes());
			process.getOutputStream().flush();
			process.waitFor();
		}
		catch(Exception e)
		{
			// A null path tells callers of getManagerPath that the script can't be used.
			mManagerPath = null;
		}
	}
	
	public static NotificationManager obtainNotifcationManager() {
		return (NotificationManager) sSelf.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public static ActivityManager obtainActivityManager() {
		return (ActivityManager) sSelf.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public static PackageManager obtainPackageManager() {
		return sSelf.getPackageManager();
	}
	
	public static PowerManager obtainPowerManager() {
		return (PowerManager) sSelf.getSystemService(Context.POWER_SERVICE);
	}
	
	public static String getManagerPath() {
		return sSelf.mManagerPath;
	}
	
	public static Context getContext() {
		return sSelf;
	}
}
