package com.rallerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerel.stub.BookingServer;
import com.rallerel.utils.DataExchangeUtil;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the booking server's stand-in for each test, and walks the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	static final String CARD = "110101199001011234";
	static final String PASSWORD = "123456";

	BookingServer server;

	@Before
	public void startServer() throws Exception {
		server = new BookingServer(0);
		DataExchangeUtil.serverUrl = server.url();
		BookPlatApplication.user = new JSONObject();
		BookPlatApplication.token = null;
		// A task's background work runs at once; its result reaches the screen when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on threads of the app's own. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup().get();
		idle();
		return activity;
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent());
	}

	static Intent next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		return intent;
	}

	/** Opens the screen that the given one asked for, with the intent it gave. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		Intent intent = next(from);
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps the list's "more" footer and lets its delay pass. */
	static void more(Activity activity) {
		activity.findViewById(R.id.gx_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/** The row that the list's adapter makes for a position. */
	static View row(AdapterView<?> list, int position) {
		Adapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	static void clickItem(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** Whether a visible TextView of the screen shows the text. */
	static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** The last dialog shown whose message holds the text. */
	static AlertDialog dialog(String text) {
		AlertDialog found = shownDialog(text);
		assertNotNull("no dialog says " + text, found);
		return found;
	}

	/** The last dialog shown whose message holds the text, or null when none was. */
	static AlertDialog shownDialog(String text) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	static void confirm(String text) {
		dialog(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the register form and sends it. */
	static RegisterActivity register(String card, String password, String password2, String name, String mobile) {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.card_edit, card);
		type(register, R.id.password_edit, password);
		type(register, R.id.password2_edit, password2);
		type(register, R.id.name_edit, name);
		type(register, R.id.mobile_edit, mobile);
		click(register, R.id.register_button);
		return register;
	}

	/** Signs the seeded patient in through the sign-in screen, remembering the password or not. */
	static Activity signIn(boolean remember) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.username_edit, CARD);
		type(login, R.id.password_edit, PASSWORD);
		((android.widget.CheckBox) login.findViewById(R.id.remember_pwd_checkbox)).setChecked(remember);
		click(login, R.id.signin_button);
		return login;
	}
}
