/*
 * Checks sign-in, registration, password recovery and the links on the sign-in form against the
 * test server. signIn() fills the seeded CARD and PASSWORD, and the tests then read the next
 * started intent, the default shared preferences and the global BookPlatApplication.user. A flag
 * extra given to LoginActivity picks the screen that follows sign-in, and the other extras are
 * passed on to it. Form checks show a string resource in progress_text, while refusals appear as a
 * toast and leave the controls enabled.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Signing in, registering, recovering a password, and the help. */
public class SignInTest extends ScreenTestBase {

	@Test
	public void signingInGoesWhereTheFlagSays() throws Exception {
		// With remember set, the password is stored under "password" in the default shared
		// preferences, and the sign-in screen finishes once MainActivity has been opened.
		Activity login = signIn(true);
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("P0001", BookPlatApplication.user.getString("patientId"));
		assertEquals(PASSWORD, PreferenceManager.getDefaultSharedPreferences(login).getString("password", null));

		String[] screens = { SchemeActivity.class.getName(), SearchSchemeActivity.class.getName(), DocSchemeActivity.class.getName(),
				DoctorInfoActivity.class.getName() };
		// Flags 1 to 4 lead, in order, to SchemeActivity, SearchSchemeActivity, DocSchemeActivity
		// and DoctorInfoActivity. Every one keeps hospitalId; flag 1 also keeps departId and the
		// others keep docName, so flag 2 opens SearchSchemeActivity with docName 王建国.
		for (int flag = 1; flag <= 4; flag++) {
			LoginActivity again = start(LoginActivity.class, new Intent().putExtra("flag", String.valueOf(flag))
					.putExtra("hospitalId", "H01").putExtra("departId", "H01-01").putExtra("docName", "王建国").putExtra("docId", "D001"));
			type(again, R.id.username_edit, CARD);
			type(again, R.id.password_edit, PASSWORD);
			click(again, R.id.signin_button);
			Intent intent = next(again);
			assertEquals(screens[flag - 1], intent.getComponent().getClassName());
			assertEquals("H01", intent.getStringExtra("hospitalId"));
			assertEquals(flag == 1 ? "H01-01" : "王建国", intent.getStringExtra(flag == 1 ? "departId" : "docName"));
		}
	}

	@Test
	public void aSignInWithoutRememberKeepsNoPassword() {
		Activity login = signIn(false);
		// Without remember, the username is still stored but the password is not.
		assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("password", null));
		assertEquals(CARD, PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
	}

	@Test
	public void anEmptyFieldOrARefusedSignInStaysOnTheForm() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.username_edit, CARD);
		click(login, R.id.signin_button);
		// With the password empty, the form shows the null string and nothing is sent, as the
		// empty call list proves.
		assertEquals(login.getString(R.string.login_status_null_username_or_password), text(login, R.id.progress_text));
		assertTrue(server.calls().isEmpty());

		type(login, R.id.password_edit, "wrong");
		click(login, R.id.signin_button);
		// A wrong password is refused with a toast. The form stays usable, nothing opens, and user
		// gains no patientName.
		assertEquals("身份证号或密码错误", toast());
		assertTrue(login.findViewById(R.id.signin_button).isEnabled());
		assertTrue(login.findViewById(R.id.username_edit).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(BookPlatApplication.user.has("patientName"));
	}

	@Test
	public void theSignInLinksOpenTheirScreens() {
		LoginActivity login = start(LoginActivity.class);
		int[] links = { R.id.register_link, R.id.getpwd_link, R.id.help_link };
		Class<?>[] screens = { RegisterActivity.class, TakePwdActivity.class, HelpActivity.class };
		for (int i = 0; i < links.length; i++) {
			click(login, links[i]);
			assertEquals(screens[i].getName(), next(login).getComponent().getClassName());
		}
		click(login, R.id.tishi_text2);
		// tishi_text2 opens a VIEW intent, and question_info opens a DIAL intent for the number
		// tel:12580.
		assertEquals(Intent.ACTION_VIEW, next(login).getAction());
		click(login, R.id.question_info);
		Intent dial = next(login);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12580", dial.getDataString());
	}

	@Test
	public void theHelpShowsHowTheAppIsUsed() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.help_link);
		HelpActivity help = follow(login);
		// shows() walks the decor view and matches only visible TextViews, so the title and the
		// first content string must really be on screen.
		assertTrue(shows(help, help.getString(R.string.help_title)));
		assertTrue(shows(help, help.getString(R.string.help_content1)));
		click(help, R.id.top_back);
		// The back button on the top bar finishes the help screen.
		assertTrue(help.isFinishing());
	}

	@Test
	public void registeringSignsTheNewPatientIn() throws Exception {
		RegisterActivity register = register("11010219950505111X", "abc123", "abc123", "李四", "13912345678");
		assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
		// Registration opens MainActivity and puts the new name into BookPlatApplication.user, so
		// the new patient is signed in without a separate step.
		assertEquals("李四", BookPlatApplication.user.getString("patientName"));

		Activity login = start(LoginActivity.class);
		// Key by key, as a keyboard types it, so that the field's input type has its say on the X.
		View card = login.findViewById(R.id.username_edit);
		card.requestFocus();
		// Characters are sent as key events from the virtual keyboard's map rather than through
		// setText, so the field's input type applies; the card must still read back whole, final X
		// included.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("11010219950505111X".toCharArray())) {
			card.dispatchKeyEvent(key);
		}
		assertEquals("11010219950505111X", text(login, R.id.username_edit));
		type(login, R.id.password_edit, "abc123");
		click(login, R.id.signin_button);
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void eachRegisterCheckShowsItsOwnText() {
		// Each row gives card, password, repeated password, name and mobile, then the name of the
		// expected string. The rows in turn leave a field empty, make the passwords differ, or
		// give a mobile starting with 12.
		String[][] cases = {
				{ "", "a", "a", "名", "13912345678", "register_status_null_card" },
				{ "1", "", "a", "名", "13912345678", "register_status_null_password" },
				{ "1", "a", "b", "名", "13912345678", "register_status_differ_password" },
				{ "1", "a", "a", "", "13912345678", "register_status_null_name" },
				{ "1", "a", "a", "名", "", "register_status_null_mobile" },
				{ "1", "a", "a", "名", "12912345678", "register_status_error_mobile" } };
		for (String[] c : cases) {
			RegisterActivity register = register(c[0], c[1], c[2], c[3], c[4]);
			// getIdentifier looks up the resource id from its name at run time, so each case can
			// name its string as plain text.
			int id = register.getResources().getIdentifier(c[5], "string", "com.rallerel");
			assertEquals(register.getString(id), text(register, R.id.progress_text));
			assertNull(shadowOf(register).getNextStartedActivity());
		}
	}

	@Test
	public void aRegisteredCardIsRefusedWithTheReason() {
		RegisterActivity register = register(CARD, "x", "x", "某人", "13912345678");
		// Registering the seeded CARD again is refused with a toast, the button stays enabled, and
		// nothing opens.
		assertEquals("该身份证号已注册", toast());
		assertTrue(register.findViewById(R.id.register_button).isEnabled());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	/**
	 * Fills the recovery form with the seeded card and mobile, with only the name varying, and
	 * taps the button.
	 */
	private TakePwdActivity takePassword(String name) {
		TakePwdActivity take = start(TakePwdActivity.class);
		type(take, R.id.card_edit, CARD);
		type(take, R.id.name_edit, name);
		type(take, R.id.mobile_edit, "13800138000");
		click(take, R.id.getpwd_button);
		return take;
	}

	@Test
	public void aForgottenPasswordIsSentToThePatientsMobile() throws Exception {
		TakePwdActivity take = takePassword("张三");
		assertEquals("密码已发送到您的手机13800138000", toast());
		JSONObject message = server.outbox().get(0);
		assertEquals("13800138000", message.getString("to"));
		// The message goes to the patient's mobile and contains the plain password.
		assertTrue(message.getString("text").contains(PASSWORD));

		// The sign-in screen opens only after a delay, so idling the main looper for two seconds
		// lets it pass; the recovery screen then finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), next(take).getComponent().getClassName());
		assertTrue(take.isFinishing());
	}

	@Test
	public void aPasswordRequestWhoseDetailsDontMatchIsRefused() {
		TakePwdActivity take = takePassword("李四");
		assertEquals("身份证号、姓名与手机号码不符", toast());
		assertTrue(server.outbox().isEmpty());
		assertTrue(take.findViewById(R.id.getpwd_button).isEnabled());

		type(take, R.id.mobile_edit, "");
		click(take, R.id.getpwd_button);
		// Clearing the mobile trips the form check, which reuses the register screen's null-mobile
		// string.
		assertEquals(take.getString(R.string.register_status_null_mobile), text(take, R.id.progress_text));
	}
}
