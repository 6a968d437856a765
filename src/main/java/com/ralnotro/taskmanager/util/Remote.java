/*
 * Entry point that takes a command in args[0] and asks the platform activity manager, reached
 * entirely through reflection, to act on the remaining arguments. "fs" is followed by package
 * names to force-stop, and "ss" by package/class name pairs whose services are stopped. The method
 * signature and argument array are chosen by SDK level, so the same code matches the differing
 * platform signatures.
 */
package com.ralnotro.taskmanager.util;

import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

public class Remote {

	private static final String CLASS_ACTIVITY_MANAGER = "android.app.ActivityManagerNative";
	private static final String CLASS_APPLICATION_THREAD = "android.app.IApplicationThread";

	private static final String METHOD_FORCE_STOP_PACKAGE = "forceStopPackage";
	private static final String METHOD_GET_DEFAULT = "getDefault";
	private static final String METHOD_STOP_SERVICE = "stopService";

	public static final String COMMAND_FORCE_STOP = "fs";
	public static final String COMMAND_STOP_SERVICE = "ss";

	public static void main(String []args) throws Exception {
		// getDefault is static, so invoke receives null as the target.
		Object am = Class.forName(CLASS_ACTIVITY_MANAGER).getMethod(METHOD_GET_DEFAULT).invoke(null);

		if(args[0].equals(COMMAND_FORCE_STOP)) {
			// From API 17 the lookup uses (String, int); from API 8 to 16 it uses (String).
			Method forceStopPackage = am.getClass().getMethod(METHOD_FORCE_STOP_PACKAGE, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
				new Class[]{String.class, int.class} : 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new Class[]{String.class} : null)));
			// The array is built once and reused: only slot 0 changes per package, and the
			// trailing int stays 0.
			Object []params = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params = new Object[]{null, 0};
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				params = new Object[]{null};
			}

			// Index 0 holds the command, so packages start at index 1 and are stopped in argument
			// order.
			for(int i=1; i<args.length; i++) {
				params[0] = args[i];
				forceStopPackage.invoke(am, params);
			}
		}
		else if(args[0].equals(COMMAND_STOP_SERVICE)) {
			Method stopService = am.getClass().getMethod(METHOD_STOP_SERVICE, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
				new Class[]{Class.forName(CLASS_APPLICATION_THREAD), Intent.class, String.class, int.class} : 
				new Class[]{Class.forName(CLASS_APPLICATION_THREAD), Intent.class, String.class}));
			Object []params = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Only the Intent slot is filled per call; the other slots stay null, and the int
				// stays 0 on API 17 and up.
				params = new Object[]{null, null, null, 0};
			}
			else {
				params = new Object[]{null, null, null};
			}

			// arguments come in pairs: package name, class name
			for(int i=1; i<args.length; i+=2) {
				// An explicit component Intent names the exact service, e.g. args "ss", "pkg",
				// "pkg.Svc" stops one service.
				params[1] = new Intent().setClassName(args[i], args[i+1]);
				stopService.invoke(am, params);
			}
		}
	}

}
