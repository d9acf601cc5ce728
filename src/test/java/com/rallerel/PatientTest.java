/*
 * Checks the patient's own screens: the details page reached from the main screen, the screen that
 * sends a message to a friend's number and counts the sends, and the feedback screen. The nested
 * Contacts provider answers the contact lookups after a pick, so SendMsgActivity can turn a picked
 * contact into a number. Sent messages land in the server's outbox, where tests read the "to" and
 * "from" fields. A 15-character card registered through register() checks that card masking works
 * the same way in reviews and feedback.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The patient's details, a message to a friend, and feedback. */
public class PatientTest extends ScreenTestBase {

	/** The phone's contacts, as a test gives them: contact 7 has one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Queries are told apart by URI prefix. A phone query returns a NUMBER column that
			// holds a row only when the first selection argument is "7", and any other URI returns
			// one _ID row.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				if ("7".equals(args[0])) {
					phones.addRow(new Object[] { "13712345678" });
				}
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
			// The _ID is the last path segment of the queried URI, so a contact URI ending in 7
			// yields the id 7.
			contacts.addRow(new Object[] { uri.getLastPathSegment() });
			return contacts;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Types the number and taps send, then returns the screen so the caller can read its status
	 * text, the toast and the outbox.
	 */
	private static SendMsgActivity sendMsg(String number) {
		SendMsgActivity send = start(SendMsgActivity.class);
		type(send, R.id.send_msg_edit, number);
		click(send, R.id.send_button);
		return send;
	}

	@Test
	public void myDetailsShowTheSignedInPatient() throws Exception {
		MainActivity main = follow(signIn(false));
		click(main, R.id.text2);
		PatientInfoActivity info = follow(main);
		assertEquals("张三", text(info, R.id.patient_name));
		assertEquals(CARD, text(info, R.id.patient_idcard));
		assertEquals("13800138000", text(info, R.id.patient_mobile));
	}

	@Test
	public void aMessageToAFriendIsSentAndCounted() throws Exception {
		signIn(false);
		SendMsgActivity send = sendMsg("13912345678");
		// The count shows the sends made before this one (0), and a screen started afterwards
		// shows 1, so the count outlives the screen.
		assertEquals("您已推荐0位好友", text(send, R.id.send_text2));
		assertEquals("发送成功！", text(send, R.id.progress_text));
		assertEquals("发送成功", toast());
		assertEquals("13912345678", server.outbox().get(0).getString("to"));
		// The sender is the signed-in patient's patientId.
		assertEquals("P0001", server.outbox().get(0).getString("from"));

		assertEquals("您已推荐1位好友", text(start(SendMsgActivity.class), R.id.send_text2));
	}

	@Test
	public void theContactsButtonPutsAContactsNumberInTheBox() {
		signIn(false);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		SendMsgActivity send = start(SendMsgActivity.class);
		click(send, R.id.getPhone_button);
		Intent pick = next(send);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		// receiveResult delivers the picker's answer as if contact 7 had been chosen, and that
		// contact's only number fills the box.
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("13712345678", text(send, R.id.send_msg_edit));
		// A contact with no number leaves no earlier contact's number in the box.
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		assertEquals("", text(send, R.id.send_msg_edit));
	}

	@Test
	public void anEmptyOrRefusedNumberIsNotSent() {
		signIn(false);
		SendMsgActivity send = sendMsg("");
		// An empty number shows the null-phone string in progress_text.
		assertEquals(send.getString(R.string.send_status_null_phone), text(send, R.id.progress_text));

		send = sendMsg("12345");
		assertEquals("手机号码格式不正确：12345", text(send, R.id.progress_text));
		assertEquals("手机号码格式不正确：12345", toast());
		// A refused number leaves the field enabled and nothing in the outbox.
		assertTrue(send.findViewById(R.id.send_msg_edit).isEnabled());
		assertTrue(server.outbox().isEmpty());
	}

	@Test
	public void anOlderFifteenCharacterCardIsMaskedInReviewsAndFeedback() throws Exception {
		// The test signs in by registering, with no signIn call, before posting the review and the
		// feedback below. The 15-character card still masks to three characters, twelve asterisks
		// and three characters: （110************123）.
		register("110101900101123", "abc", "abc", "王五", "13912345678");

		DoctorInfoActivity doctor = start(DoctorInfoActivity.class, new Intent().putExtra("hospitalId", "H01").putExtra("docId", "D003").putExtra("docName", "张华"));
		type(doctor, R.id.review_input, "很好");
		click(doctor, R.id.review_button);
		DoctorInfoActivity reviews = follow(doctor);
		assertEquals("（110************123）", text(row(list(reviews), 0), R.id.review_list_line_patient_card));

		FeedBackActivity feedback = start(FeedBackActivity.class);
		type(feedback, R.id.feedback_input, "很方便");
		click(feedback, R.id.feedback_button);
		FeedBackActivity reloaded = follow(feedback);
		assertEquals("（110************123）", text(row(list(reloaded), 0), R.id.feedback_list_line_patient_card));
	}

	@Test
	public void feedbackIsReadFiveAtATimeAndSubmitted() throws Exception {
		signIn(false);
		FeedBackActivity feedback = start(FeedBackActivity.class);
		ListView list = list(feedback);
		// Feedback pages like reviews: five rows plus the footer, then 6 + 1 after more().
		assertEquals(5 + 1, list.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("挂号再也不用排队了。", text(newest, R.id.feedback_list_line_content));
		assertEquals("网友郑**", text(newest, R.id.feedback_list_line_patient_name));
		assertEquals("（110************066）", text(newest, R.id.feedback_list_line_patient_card));
		assertEquals("于2026-12-05反馈", text(newest, R.id.feedback_list_line_oper_date));
		more(feedback);
		assertEquals(6 + 1, list.getAdapter().getCount());

		click(feedback, R.id.feedback_button);
		// An empty submission is refused with a toast.
		assertEquals("意见内容不能为空！", toast());

		type(feedback, R.id.feedback_input, "希望能按科室搜索");
		click(feedback, R.id.feedback_button);
		assertEquals("提交成功，感谢您的意见", toast());
		// After submitting, the screen starts itself again, and the reopened copy lists the new
		// feedback first under the signed-in patient's masked name.
		FeedBackActivity reloaded = follow(feedback);
		View mine = row(list(reloaded), 0);
		assertEquals("希望能按科室搜索", text(mine, R.id.feedback_list_line_content));
		assertEquals("网友张**", text(mine, R.id.feedback_list_line_patient_name));
	}
}
