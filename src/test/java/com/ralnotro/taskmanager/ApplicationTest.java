/*
 * Checks that starting the application writes a script at Application.getManagerPath. The script
 * points base at the APK's folder, puts the APK on CLASSPATH and execs Remote through app_process.
 * The test also waits for the file to become executable.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertTrue;

import com.ralnotro.taskmanager.util.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void startWritesExecutableManagerScript() throws Exception {
		File script = new File(Application.getManagerPath());
		String text = new String(Files.readAllBytes(script.toPath()));
		File apk = new File(RuntimeEnvironment.getApplication().getApplicationInfo().publicSourceDir);

		assertTrue(text, text.contains("base=" + apk.getParent() + "\n"));
		assertTrue(text, text.contains("export CLASSPATH=$base/" + apk.getName() + "\n"));
		assertTrue(text, text.contains("exec app_process $base " + Remote.class.getName() + " \"$@\"\n"));
		// Polled through Device.await, which idles the main looper between tries for up to ten
		// seconds.
		Device.await(script::canExecute);
	}
}
