/*
 * Drives the browsing screens against the local booking server that ScreenTestBase starts for each
 * test. An area code opens a hospital list, parts of a row open either the introduction or the
 * departments, and the introduction leads on to its departments. Tests count the calls the server
 * recorded to tell a fresh query from a cached or refreshed one. The last two tests cover
 * failures: a server refusal shows the server's text as a toast, and a stopped server shows the
 * network error string and opens nothing.
 */
package com.rallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** An area's hospitals, a hospital's introduction and its departments. */
public class BrowseTest extends ScreenTestBase {

	/**
	 * Each recorded call counts once when its "method" field equals the name; optString gives an
	 * empty string for a call without that field, so such a call never matches.
	 */
	private int callsOf(String method) {
		int n = 0;
		for (org.json.JSONObject call : server.calls()) {
			n += call.optString("method").equals(method) ? 1 : 0;
		}
		return n;
	}

	private HospitalInfoActivity info(String hospitalId) {
		return start(HospitalInfoActivity.class, new Intent().putExtra("hospitalId", hospitalId));
	}

	@Test
	public void anAreaListsItsHospitals() throws Exception {
		HospitalActivity hospitals = start(HospitalActivity.class, new Intent().putExtra("areaCode", "110101").putExtra("areaName", "东城区"));
		assertEquals("东城区地区医院", text(hospitals, R.id.order_hospital_input));
		assertEquals(2, list(hospitals).getAdapter().getCount());
		View first = row(list(hospitals), 0);
		assertEquals("东城区第一人民医院", text(first, R.id.hospital_list_line_name));
		assertEquals("三级甲等", text(first, R.id.hospital_list_line_level));

		// The description and the name of a row both open the introduction with that row's
		// hospitalId, while clickItem on the row as a whole opens the departments instead.
		first.findViewById(R.id.hospital_list_line_description).performClick();
		Intent info = next(hospitals);
		assertEquals(HospitalInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("H01", info.getStringExtra("hospitalId"));

		first.findViewById(R.id.hospital_list_line_name).performClick();
		assertEquals("H01", next(hospitals).getStringExtra("hospitalId"));
		clickItem(list(hospitals), 1);
		DepartActivity departs = follow(hospitals);
		assertEquals("东城区中医医院", text(departs, R.id.order_hospital_input));
		assertEquals(1, list(departs).getAdapter().getCount());

		// Refresh runs the list query again, so the count is 2: one call from the start and one
		// from the refresh.
		click(hospitals, R.id.top_refresh);
		assertEquals(2, callsOf("QueryHospitalList"));
	}

	@Test
	public void theIntroductionShowsTheHospitalAndLeadsToItsDepartments() throws Exception {
		HospitalInfoActivity info = info("H03");
		assertEquals("西城区人民医院", text(info, R.id.name_title));
		assertTrue(text(info, R.id.detail_text).startsWith("西城区人民医院是一所综合性医院"));
		String property = text(info, R.id.address_title);
		assertTrue(property, property.contains("公立") && property.contains("三级甲等") && property.contains("010-")
				&& property.contains("http://h03.hospital.example"));

		click(info, R.id.depart_more);
		DepartActivity departs = follow(info);
		assertEquals("内科", text(row(list(departs), 0), R.id.depart_list_line_name));
		click(departs, R.id.top_refresh);
		assertEquals(2, callsOf("QueryDepartList"));
	}

	@Test
	public void aSecondIntroductionComesFromTheCache() {
		info("H03");
		// The second start is served from the cache, so QueryHospitalInfo reaches the server only
		// once.
		info("H03");
		assertEquals(1, callsOf("QueryHospitalInfo"));
	}

	@Test
	public void anUnknownHospitalShowsTheServersMessage() {
		HospitalInfoActivity info = info("H99");
		assertEquals("医院不存在", toast());
		assertEquals("", text(info, R.id.name_title));
	}

	@Test
	public void aServerThatCantBeReachedShowsTheNetworkError() {
		server.stop();
		HospitalInfoActivity info = info("H01");
		assertEquals(info.getString(R.string.network_or_connection_error), toast());

		DepartActivity departs = start(DepartActivity.class, new Intent().putExtra("hospitalId", "H01"));
		assertEquals(departs.getString(R.string.network_or_connection_error), toast());
		// With no reply, the departments screen sets no adapter on its list and starts no screen.
		assertNull(list(departs).getAdapter());
		assertNull(shadowOf(departs).getNextStartedActivity());
	}
}
