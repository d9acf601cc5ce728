/*
 * Drives the app's first screens under Robolectric against the booking server the test base
 * provides, and checks the rows each screen builds, the intents it starts and the requests the
 * server logged. lastIndexArgs reads that log, which is how the area test tells a network fetch
 * from a cache read. Some tests set shared preferences or the app-wide user before starting a
 * screen, because the start reads them. Each test asserts in order: a step such as `next` or a
 * second `start` is checked against what the steps before it left behind.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rallerel.cache.CacheService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the areas, the update offer, a remembered sign-in, the signed-in home, departments. */
public class StartTest extends ScreenTestBase {

	/**
	 * Keeps the args of the last logged Index call, so a later start's request overrides an
	 * earlier one. Returns null when no Index call was logged, and callers would then fail on
	 * `getBoolean`.
	 */
	private JSONObject lastIndexArgs() throws Exception {
		JSONObject args = null;
		for (JSONObject call : server.calls()) {
			if (call.getString("method").equals("Index")) {
				args = call.getJSONObject("args");
			}
		}
		return args;
	}

	@Test
	public void startShowsTheAreasAndCachesThem() throws Exception {
		IndexActivity index = start(IndexActivity.class);

		TableLayout table = (TableLayout) index.findViewById(R.id.area_table);
		assertEquals(2, table.getChildCount());
		TextView first = (TextView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		assertEquals("东城区", first.getText().toString());
		assertEquals(2, ((TableRow) table.getChildAt(1)).getChildCount());
		// On the first start the cache is empty, so the screen must ask the server for the areas.
		assertTrue(lastIndexArgs().getBoolean("loadArea"));
		// The area list, now cached in the default preferences, has 8 entries even though the
		// table holds only 2 rows.
		assertEquals(8, new CacheService().getCacheArea(PreferenceManager.getDefaultSharedPreferences(index)).length());

		first.performClick();
		Intent hospitals = next(index);
		assertEquals(HospitalActivity.class.getName(), hospitals.getComponent().getClassName());
		assertEquals("110101", hospitals.getStringExtra("areaCode"));

		// The second start runs with the cache already filled by the first one.
		IndexActivity again = start(IndexActivity.class);
		// Here `loadArea` is false, yet the same 2 rows appear, so the table was rebuilt from the
		// cache.
		assertFalse(lastIndexArgs().getBoolean("loadArea"));
		assertEquals(2, ((TableLayout) again.findViewById(R.id.area_table)).getChildCount());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// Raising the server's newest version makes CheckUpdate report an update for this app.
		server.setNewestVersion(2);
		IndexActivity index = start(IndexActivity.class);

		// Accepting the dialog is what starts the download.
		confirm("发现新版本");
		File apk = new File(Environment.getExternalStorageDirectory(), "12580bookplat.apk");
		// The download finishes asynchronously, so the install intent only exists once something
		// has been started.
		waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);
		Intent install = next(index);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The saved file must hold exactly the bytes the server served for version 2.
		assertEquals("bookplat version 2", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void noOfferWhenTheAppIsTheNewest() {
		start(IndexActivity.class);
		assertNull(shownDialog("新版本"));
	}

	@Test
	public void aRememberedSignInOpensTheHomeAndARefusedOneTheSignIn() throws Exception {
		signIn(true);
		// Resetting the app-wide user lets the assertion below prove that the start itself loaded
		// the patient.
		BookPlatApplication.user = new JSONObject();
		IndexActivity index = start(IndexActivity.class);
		// The remembered sign-in is asynchronous, so the screen finishes only after the reply.
		waitFor(() -> index.isFinishing());
		assertEquals(MainActivity.class.getName(), next(index).getComponent().getClassName());
		assertEquals("张三", BookPlatApplication.user.getString("patientName"));

		// Replacing the stored password makes the next remembered sign-in fail.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("password", "wrong").commit();
		IndexActivity refused = start(IndexActivity.class);
		waitFor(() -> refused.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(refused).getComponent().getClassName());
		// A refused sign-in must also forget the stored username.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(refused).contains("username"));
	}

	@Test
	public void theHomeOpensThePatientsScreensTheAreasAndTheSearch() throws Exception {
		MainActivity main = follow(signIn(false));
		assertEquals("张三", text(main, R.id.title));

		// The two arrays are parallel: entry i must open screen i, so their order has to stay
		// matched.
		int[] entries = { R.id.text1, R.id.text2, R.id.text3, R.id.item_text };
		Class<?>[] screens = { OrderListActivity.class, PatientInfoActivity.class, SendMsgActivity.class, FeedBackActivity.class };
		for (int i = 0; i < entries.length; i++) {
			click(main, entries[i]);
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}

		TableLayout table = (TableLayout) main.findViewById(R.id.area_table);
		((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
		Intent hospitals = next(main);
		assertEquals(HospitalActivity.class.getName(), hospitals.getComponent().getClassName());
		assertEquals("大兴区", hospitals.getStringExtra("areaName"));

		type(main, R.id.search_edit, "王");
		click(main, R.id.search);
		Intent search = next(main);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("王", search.getStringExtra("docName"));
	}

	@Test
	public void aHospitalsDepartmentsOpenTheirSessions() throws Exception {
		DepartActivity depart = start(DepartActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("hospitalName", "东城区第一医院"));
		assertEquals(3, list(depart).getAdapter().getCount());
		assertEquals("外科", text(row(list(depart), 1), R.id.depart_list_line_name));

		// Item 0 is 内科, so the scheme screen receives that department's id together with the
		// hospital name.
		clickItem(list(depart), 0);
		Intent scheme = next(depart);
		assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
		assertEquals("H01-01", scheme.getStringExtra("departId"));
		assertEquals("内科", scheme.getStringExtra("deptName"));
		assertEquals("东城区第一医院", scheme.getStringExtra("hospitalName"));
	}
}
