/*
 * Checks the doctor screens against the test server. A name search lists the hospitals where
 * matching doctors work, a hospital opens that doctor's sessions, and the doctor's page shows
 * details, pages through reviews and takes a new review from a signed-in patient. Paged lists show
 * five or ten rows plus one footer row, and more() taps that footer and waits out its delay. The
 * last test visits each screen that needs a patient and checks that the sign-in prompt opens
 * LoginActivity with a flag ("2", "3" or "4") and the extras needed to return there.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Test;

/** Searching doctors by name, a doctor's sessions, the doctor's page and its reviews. */
public class DoctorTest extends ScreenTestBase {

	/**
	 * The name goes in through the intent, and the test expects the search to have run at start
	 * without a tap on the search button.
	 */
	private static SearchActivity search(String docName) {
		return start(SearchActivity.class, new Intent().putExtra("docName", docName));
	}

	/**
	 * Every doctor page here opens at hospital H01 under that hospital's name, so only docId and
	 * docName differ between tests.
	 */
	private static DoctorInfoActivity doctor(String docId, String docName) {
		return start(DoctorInfoActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("hospitalName", "东城区第一人民医院")
				.putExtra("docId", docId).putExtra("docName", docName));
	}

	/** Taps the bookable image of a session row, as a patient who is not signed in, and confirms the sign-in prompt. */
	private static Intent signInPrompt(Activity screen, View row) {
		row.findViewById(R.id.scheme_list_line_img).performClick();
		// confirm fails the test when no shown alert dialog's message holds this text; otherwise
		// it taps the dialog's positive button.
		confirm("您尚未登录");
		Intent login = next(screen);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return login;
	}

	@Test
	public void searchingADoctorOpensTheSessionsAtAHospital() throws Exception {
		signIn(false);
		SearchActivity search = search("建国");
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_hospital_input).getVisibility());
		assertEquals(1, list(search).getAdapter().getCount());
		View hospital = row(list(search), 0);
		assertEquals("东城区第一人民医院", text(hospital, R.id.hospital_list_line_name));

		hospital.findViewById(R.id.hospital_list_line_name).performClick();
		SearchSchemeActivity sessions = follow(search);
		// The server gives this doctor 14 sessions, and the first is tomorrow morning, so its date
		// reads as LocalDate.now() plus one day followed by " 上午".
		assertEquals(14, list(sessions).getAdapter().getCount());
		View session = row(list(sessions), 0);
		assertEquals("王建国", text(session, R.id.scheme_list_line_docname));
		assertEquals("内科", text(session, R.id.scheme_list_line_deptname));
		assertEquals(LocalDate.now().plusDays(1) + " 上午", text(session, R.id.scheme_list_line_date));
		session.findViewById(R.id.scheme_list_line_img).performClick();
		Intent num = next(sessions);
		assertEquals(NumActivity.class.getName(), num.getComponent().getClassName());
		assertEquals("王建国", num.getStringExtra("docName"));
	}

	@Test
	public void theSearchBoxRefusesAnEmptyNameAndFindsNothingForAnUnknownOne() {
		SearchActivity search = start(SearchActivity.class);
		click(search, R.id.search);
		assertEquals("医生名称不能为空", toast());
		// An empty name is refused on the device: the toast appears and no call reaches the
		// server.
		assertTrue(server.calls().isEmpty());

		type(search, R.id.search_edit, "欧阳");
		click(search, R.id.search);
		assertEquals(0, list(search).getAdapter().getCount());
	}

	@Test
	public void moreShowsTheRestOfTheHospitals() {
		SearchActivity search = search("王");
		ListView list = list(search);
		// A search for "王" fills the first page with 10 rows plus the footer. A second tap on
		// search shows that same first page again rather than appending to it, and more() then
		// brings the adapter to 11 entries.
		assertEquals(10 + 1, list.getAdapter().getCount());
		click(search, R.id.search);
		assertEquals(10 + 1, list.getAdapter().getCount());
		more(search);
		assertEquals(11, list.getAdapter().getCount());

		// A new search pages its own rows again.
		click(search, R.id.search);
		assertEquals(10 + 1, list.getAdapter().getCount());
		// The footer is visible again after a new search, even though it was used before.
		assertEquals(View.VISIBLE, search.findViewById(R.id.gx_btn).getVisibility());
	}

	@Test
	public void theDoctorsPageShowsTheDoctorAndFiveReviewsAtATime() {
		DoctorInfoActivity doctor = doctor("D001", "王建国");
		assertEquals("王建国", text(doctor, R.id.doctor_name));
		assertEquals("职称：主任医师　学历：博士　性别：男", text(doctor, R.id.doctor_property));
		assertEquals("擅长常见病、多发病的诊治。", text(doctor, R.id.doctor_desc));

		ListView list = list(doctor);
		assertEquals(5 + 1, list.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("推荐这位医生。", text(newest, R.id.review_list_line_content));
		assertEquals("网友郑**", text(newest, R.id.review_list_line_patient_name));
		// Cards are masked to their first three and last three characters around twelve asterisks,
		// so an 18-character card keeps 3 + 3 and loses 12.
		assertEquals("（110************066）", text(newest, R.id.review_list_line_patient_card));
		assertEquals("于2026-12-01发表", text(newest, R.id.review_list_line_oper_date));
		more(doctor);
		// One more review arrives, and the footer is still there, giving 6 + 1.
		assertEquals(6 + 1, list.getAdapter().getCount());

		// A refresh starts the paging again, with one footer.
		click(doctor, R.id.top_refresh);
		assertEquals(5 + 1, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, doctor.findViewById(R.id.gx_btn).getVisibility());
		// A second refresh still gives 5 + 1, so refreshing does not add another footer.
		click(doctor, R.id.top_refresh);
		assertEquals(5 + 1, list.getAdapter().getCount());
	}

	@Test
	public void aDoctorWithoutDescriptionOrReviewsShowsThePlaceholder() {
		DoctorInfoActivity doctor = doctor("D003", "张华");
		assertEquals(doctor.getString(R.string.empty_doctor_desc), text(doctor, R.id.doctor_desc));
		// A doctor with no reviews leaves the list without any adapter, not with an empty one.
		assertNull(list(doctor).getAdapter());
	}

	@Test
	public void aSignedInPatientWritesAReview() throws Exception {
		signIn(false);
		DoctorInfoActivity doctor = doctor("D003", "张华");
		click(doctor, R.id.review_button);
		// An empty review is refused with a toast before anything is posted.
		assertEquals("点评内容不能为空！", toast());

		type(doctor, R.id.review_input, "看得很仔细");
		click(doctor, R.id.review_button);
		assertEquals("点评成功，谢谢您的参与", toast());
		// After posting, the page finishes and starts itself again, and follow() opens that fresh
		// copy, where the new review is the newest row. The seeded card 110101199001011234 appears
		// as （110************234）.
		assertTrue(doctor.isFinishing());
		DoctorInfoActivity reloaded = follow(doctor);
		View review = row(list(reloaded), 0);
		assertEquals("看得很仔细", text(review, R.id.review_list_line_content));
		assertEquals("网友张**", text(review, R.id.review_list_line_patient_name));
		assertEquals("（110************234）", text(review, R.id.review_list_line_patient_card));
	}

	@Test
	public void theDoctorsPageOpensTheDoctorsSessions() throws Exception {
		signIn(false);
		DoctorInfoActivity doctor = doctor("D001", "王建国");
		click(doctor, R.id.scheme_more);
		DocSchemeActivity sessions = follow(doctor);
		assertEquals("王建国", text(sessions, R.id.order_scheme_input));
		assertEquals(14, list(sessions).getAdapter().getCount());
		row(list(sessions), 0).findViewById(R.id.scheme_list_line_img).performClick();
		Intent num = next(sessions);
		assertEquals(NumActivity.class.getName(), num.getComponent().getClassName());
		assertEquals("内科", num.getStringExtra("deptName"));
	}

	@Test
	public void aPatientWhoIsNotSignedInIsAskedToSignInEverywhere() throws Exception {
		SearchSchemeActivity searched = start(SearchSchemeActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("docName", "王建国"));
		// From the searched sessions, the sign-in screen is told flag "2".
		assertEquals("2", signInPrompt(searched, row(list(searched), 0)).getStringExtra("flag"));

		DocSchemeActivity sessions = start(DocSchemeActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("docName", "王建国"));
		Intent login = signInPrompt(sessions, row(list(sessions), 0));
		// From the doctor's own sessions, the flag is "3", and the doctor's name is passed along
		// so the sessions can be reopened.
		assertEquals("3", login.getStringExtra("flag"));
		assertEquals("王建国", login.getStringExtra("docName"));

		DoctorInfoActivity doctor = doctor("D001", "王建国");
		type(doctor, R.id.review_input, "好");
		click(doctor, R.id.review_button);
		// A review by a patient who is not signed in prompts for sign-in with flag "4" and the
		// docId.
		confirm("您尚未登录");
		login = next(doctor);
		assertEquals("4", login.getStringExtra("flag"));
		assertEquals("D001", login.getStringExtra("docId"));
	}
}
