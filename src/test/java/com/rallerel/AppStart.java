/*
 * Runs the app once under Robolectric against a local booking server, then prints the visible text
 * of the launcher screen as an indented tree.
 */
package com.rallerel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerel.stub.BookingServer;
import com.rallerel.utils.DataExchangeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app (README): the booking server's stand-in, then the manifest's launcher activity
 * under Robolectric, and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BookingServer server = new BookingServer(0);
		// serverUrl is static, so every later DataExchangeUtil call in this run goes to this
		// server's url.
		DataExchangeUtil.serverUrl = server.url();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rallerel");
			// The launcher class is looked up by name from the manifest rather than fixed in the
			// test.
			Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
			// Waits up to 100 rounds of about 50 ms for the area table to fill, since AreaTask
			// loads it in the background. A screen without that table is printed at once.
			for (int i = 0; i < 100 && activity.findViewById(R.id.area_table) != null
					&& ((ViewGroup) activity.findViewById(R.id.area_table)).getChildCount() == 0; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			System.out.println("=== " + screen.getSimpleName() + " ===");
			print(activity.getWindow().getDecorView(), "");
		} finally {
			// Stops the server even when the start or the print throws.
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Only the area table's rows get two extra spaces, and their cells keep that
				// indent, so the area names print indented.
				print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == R.id.area_table ? "  " : ""));
			}
		}
	}
}
