/*
 * Renders one screen chosen by the "screen" system property (Main by default) on a device loaded
 * from stubs/device.txt, prints its visible text as an indented tree and saves a PNG under
 * target/screens. A name ending in Provider is created as a home-screen widget and laid out at 800
 * by 160; any other name is loaded as an Activity class in this package, and if that opens a
 * dialog, the dialog's window is drawn instead. Native graphics mode makes the Canvas draw real
 * pixels.
 */
package com.ralnotro.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.app.NormalProvider;
import com.ralnotro.taskmanager.app.SmallProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs a screen of the app on the stand-in device of stubs/device.txt, prints
 * what it shows and saves target/screens/SCREEN.png. mvn -q test -Dtest=Start -Dscreen=Main
 * (History, Information, Settings, Shortcut, NormalProvider, SmallProvider).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.class, Device.DeviceToast.class, Host.class})
public class Start {

	@Test
	public void show() throws Exception {
		Device.resetApp();
		Device.load(new File("stubs/device.txt"));
		String screen = System.getProperty("screen", "Main");
		View view;
		if (screen.endsWith("Provider")) {
			ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
			// Any Provider name other than NormalProvider gets SmallProvider; both are created
			// with the normal light layout.
			int id = host.createWidget(screen.equals("NormalProvider") ? NormalProvider.class : SmallProvider.class, R.layout.appwidget_normal_light);
			view = host.getViewFor(id);
			// A widget view has no window to lay it out, so it is measured and laid out here;
			// otherwise its width and height stay 0.
			view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 800, 160);
		} else {
			// Class.forName throws if no class has this name in the package, and asSubclass throws
			// ClassCastException if the class is not an Activity.
			Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
			// Idling runs posted work, such as a dialog shown after startup, before the latest
			// dialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			view = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
		}
		print(view, "");
		File dir = new File("target/screens");
		dir.mkdirs();
		// Bitmap.createBitmap rejects a zero width or height, so each is raised to at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screens/" + screen + ".png");
	}

	private static void print(View view, String indent) {
		// Views that are invisible or gone are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ListView) {
			// Rows are built from the adapter rather than taken from the list's children, so rows
			// off screen are printed too, one indent deeper.
			ListAdapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
		} else if (view instanceof TextView) {
			// Empty text is skipped; other leaf views print nothing.
			if (((TextView) view).getText().length() > 0)
				System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
