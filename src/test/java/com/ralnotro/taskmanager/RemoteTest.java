/*
 * Runs the root helper's entry point with both of its commands and checks the exact
 * activity-manager calls it makes, through a shadow that swaps ActivityManagerNative.getDefault
 * for a proxy that logs each call. "fs" takes package names and "ss" takes package and service
 * pairs, and the expected list has one forceStopPackage per package and one stopService per pair,
 * in argument order, each ending with 0.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Intent;

import com.ralnotro.taskmanager.util.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The root helper, run as the manager script runs it, against an activity manager that records
 * what it is asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoteTest.Recorder.class})
public class RemoteTest {

	@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
	public static class Recorder {
		/**
		 * Static because getDefault is static, so entries persist across tests; the test clears it
		 * before calling main so that only its own calls are compared.
		 */
		static final List<String> CALLS = new ArrayList<>();

		@Implementation
		public static IActivityManager getDefault() {
			return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
					(proxy, method, args) -> {
						// A String first argument is logged as the package, as forceStopPackage
						// takes one; otherwise the second argument is taken as the service Intent
						// and its component is logged flattened as "package/class".
						Object target = args[0] instanceof String ? args[0] : ((Intent) args[1]).getComponent().flattenToString();
						CALLS.add(method.getName() + " " + target + " " + args[args.length - 1]);
						// Int-returning methods get 0 because a proxy that returns null for a
						// primitive return type throws NullPointerException; every other method
						// gets null.
						return method.getReturnType() == int.class ? 0 : null;
					});
		}
	}

	@Test
	public void forceStopsEachPackageAndStopsEachServicePair() throws Exception {
		Recorder.CALLS.clear();
		Remote.main(new String[] {"fs", "com.example.mail", "com.example.music"});
		Remote.main(new String[] {"ss", "com.example.mail", "com.example.mail.Sync", "com.example.music", "com.example.music.Play"});

		assertEquals(Arrays.asList(
				"forceStopPackage com.example.mail 0",
				"forceStopPackage com.example.music 0",
				"stopService com.example.mail/com.example.mail.Sync 0",
				"stopService com.example.music/com.example.music.Play 0"), Recorder.CALLS);
	}
}
