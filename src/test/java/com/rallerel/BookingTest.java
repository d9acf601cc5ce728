/*
 * Drives the booking flow through the base class's helpers against server data that the assertions
 * treat as fixed. That data is hospital H01, whose department H01-01 has sessions of 张华, 王建国 and
 * 李明. The tests sign in, open a department's sessions, take a number, and check the order screen,
 * the cancellation and the order lists. They also check the refusals for a number that is already
 * taken and for a wrong take code.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.rallerel.utils.DataExchangeUtil;

import org.json.JSONObject;
import org.junit.Test;

/** A department's sessions, taking a number, the order, cancelling it, and my orders. */
public class BookingTest extends ScreenTestBase {

	/**
	 * Opens the sessions of department H01-01 at hospital H01, with the names that the header
	 * shows.
	 */
	private SchemeActivity scheme() {
		return start(SchemeActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("hospitalName", "东城区第一人民医院")
				.putExtra("departId", "H01-01").putExtra("deptName", "内科"));
	}

	/** The first shown row of the doctor's sessions. */
	private static View session(SchemeActivity scheme, String docName) {
		ListView list = list(scheme);
		// Looks only at the first 15 rows, the first page that moreShowsTheRestOfTheSessions
		// counts as 15 + 1 items.
		for (int i = 0; i < 15; i++) {
			View row = row(list, i);
			if (text(row, R.id.scheme_list_line_docname).equals(docName)) {
				return row;
			}
		}
		throw new AssertionError("no session of " + docName);
	}

	private static NumActivity numbers(SchemeActivity scheme, String docName) throws Exception {
		// The row's image opens the numbers screen. The doctor's name instead leads to a screen
		// given the doctor's docId, as the first test checks.
		session(scheme, docName).findViewById(R.id.scheme_list_line_img).performClick();
		return follow(scheme);
	}

	private static void take(NumActivity num, int position) {
		// Picks the grid cell, then accepts the 确定预约序号 confirmation.
		clickItem((GridView) num.findViewById(R.id.gridview), position);
		confirm("确定预约序号");
	}

	@Test
	public void aPatientBooksANumberOpensTheOrderAndCancelsIt() throws Exception {
		signIn(false);
		SchemeActivity scheme = scheme();
		assertEquals("内科", text(scheme, R.id.order_scheme_input));
		session(scheme, "张华").findViewById(R.id.scheme_list_line_docname).performClick();
		assertEquals("D003", next(scheme).getStringExtra("docId"));
		NumActivity num = numbers(scheme, "张华");
		GridView grid = (GridView) num.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// The cell text joins the sequence number with its time.
		assertEquals("序号1(13:30)", text(row(grid, 0), R.id.num_list_line_seq));

		take(num, 0);
		String success = String.valueOf(shadowOf(dialog("预约成功")).getMessage());
		// The success message must name the hospital, the doctor, the half-day and the time.
		assertTrue(success, success.contains("东城区第一人民医院") && success.contains("张华") && success.contains("下午") && success.contains("13:30"));
		confirm("预约成功");
		// Accepting the success dialog finishes the numbers screen; the order screen follows from
		// it.
		assertTrue(num.isFinishing());
		OrderActivity order = follow(num);
		assertEquals("张三", text(order, R.id.title));
		assertEquals("内科", text(order, R.id.order_depart));
		assertEquals("1", text(order, R.id.order_num));
		assertEquals("已预约", text(order, R.id.order_state));
		assertTrue(text(order, R.id.order_date).endsWith("日 下午"));
		// The take code on the order screen must be one that the success message already showed.
		assertTrue(success.contains(text(order, R.id.order_pass)));
		assertEquals(View.VISIBLE, order.findViewById(R.id.cancel_btn).getVisibility());

		click(order, R.id.cancel_btn);
		confirm("确定取消该预约吗");
		confirm(order.getString(R.string.cancel_order_success));
		OrderListActivity orders = follow(order);
		// After the cancel the list holds the one order, which opens as 已取消 with its cancel button
		// gone.
		assertEquals(1, list(orders).getAdapter().getCount());
		clickItem(list(orders), 0);
		OrderActivity cancelled = follow(orders);
		assertEquals("已取消", text(cancelled, R.id.order_state));
		assertEquals(View.GONE, cancelled.findViewById(R.id.cancel_btn).getVisibility());

		// A fresh numbers screen for 张华 still lists three cells after the cancel.
		NumActivity again = numbers(scheme(), "张华");
		assertEquals(3, ((GridView) again.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void myOrdersListTheBooking() throws Exception {
		MainActivity main = follow(signIn(false));
		// Position 1 books number 2, which the order screen later shows.
		take(numbers(scheme(), "王建国"), 1);
		click(main, R.id.text1);
		OrderListActivity orders = follow(main);
		View row = row(list(orders), 0);
		assertEquals("王建国", text(row, R.id.order_list_line_doctor));
		assertEquals("东城区第一人民医院", text(row, R.id.order_list_line_hospital));
		// The list date is four digits, two digits and two digits, separated by dots.
		assertTrue(text(row, R.id.order_list_line_date).matches("\\d{4}\\.\\d{2}\\.\\d{2}"));

		clickItem(list(orders), 0);
		OrderActivity order = follow(orders);
		assertEquals("2", text(order, R.id.order_num));
		assertEquals(View.VISIBLE, order.findViewById(R.id.cancel_btn).getVisibility());
	}

	@Test
	public void myOrdersShowThePlaceholderForASessionWithoutANamedDoctor() throws Exception {
		signIn(false);
		// Department H01-03 has a session without a named doctor, which the list shows with the
		// empty_doctor_name text. No hospitalName extra is passed here.
		SchemeActivity scheme = start(SchemeActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("departId", "H01-03").putExtra("deptName", "儿科"));
		String placeholder = scheme.getString(R.string.empty_doctor_name);
		take(numbers(scheme, placeholder), 0);
		MyListActivity mine = start(MyListActivity.class);
		// The same placeholder appears in the first row of MyListActivity.
		assertEquals(placeholder, text(row(list(mine), 0), R.id.order_list_line_doctor));
	}

	@Test
	public void aPatientWhoIsNotSignedInIsAskedToSignIn() {
		// Without signIn, tapping a session's image asks the patient to sign in. The login screen
		// then gets flag "1" and the department's id and name.
		SchemeActivity scheme = scheme();
		session(scheme, "王建国").findViewById(R.id.scheme_list_line_img).performClick();
		confirm("您尚未登录");
		Intent login = next(scheme);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("flag"));
		assertEquals("H01-01", login.getStringExtra("departId"));
		assertEquals("内科", login.getStringExtra("deptName"));
	}

	@Test
	public void moreShowsTheRestOfTheSessions() {
		SchemeActivity scheme = scheme();
		ListView list = list(scheme);
		// The first page has 16 items, and a refresh keeps 16. More brings the total to 28 and
		// shows a 数据已更新 toast.
		assertEquals(15 + 1, list.getAdapter().getCount());
		click(scheme, R.id.top_refresh);
		assertEquals(15 + 1, list.getAdapter().getCount());
		more(scheme);
		assertEquals(28, list.getAdapter().getCount());
		assertEquals("数据已更新", toast());

		// A refresh starts the paging again.
		click(scheme, R.id.top_refresh);
		assertEquals(15 + 1, list.getAdapter().getCount());
		// After that refresh, gx_btn is visible again.
		assertEquals(View.VISIBLE, scheme.findViewById(R.id.gx_btn).getVisibility());
	}

	@Test
	public void aNumberThatIsAlreadyTakenIsRefused() throws Exception {
		signIn(false);
		NumActivity first = numbers(scheme(), "李明");
		// Both numbers screens open on the same session before either books, so the second take
		// asks for a number that is already taken.
		NumActivity second = numbers(scheme(), "李明");
		take(first, 0);
		take(second, 0);
		assertEquals("该号已被预约，请选择其他序号", toast());
		// The refused screen stays open so the patient can pick another number.
		assertFalse(second.isFinishing());
		View full = session(scheme(), "李明").findViewById(R.id.scheme_list_line_img);
		// A session with no free number shows the pumch_ym image and has no click listener.
		assertEquals(R.drawable.pumch_ym, shadowOf(((android.widget.ImageView) full).getDrawable()).getCreatedFromResId());
		assertFalse(full.hasOnClickListeners());

		// The doctor's search lists the same full session first; a bookable row reused for it keeps no listener.
		ListView searched = list(start(SearchSchemeActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("docName", "李明")));
		// Passes row 1 as the recycled view for position 0, which holds the full session.
		View reused = searched.getAdapter().getView(0, row(searched, 1), searched).findViewById(R.id.scheme_list_line_img);
		assertFalse(reused.hasOnClickListeners());
	}

	@Test
	public void aCancelWithAWrongTakeCodeIsRefused() throws Exception {
		signIn(false);
		NumActivity num = numbers(scheme(), "王建国");
		take(num, 0);
		confirm("预约成功");
		OrderActivity order = follow(num);
		String orderId = order.getIntent().getStringExtra("orderId");

		// Calls the server directly with a wrong take code, without going through the screen.
		JSONObject args = new JSONObject().put("platOrderId", orderId).put("takeCode", "wrong").put("hospitalId", "H01");
		JSONObject reply = DataExchangeUtil.getDataByPC2("orderService", "CancelOrder", args);
		assertEquals("取号密码错误", reply.getString("message"));
		click(order, R.id.cancel_btn);
		confirm("确定取消该预约吗");
		// The order is still cancellable afterwards: the screen's own cancel succeeds.
		dialog(order.getString(R.string.cancel_order_success));
	}
}
