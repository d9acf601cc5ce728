/*
 * Adds three helpers to the pre-sign-in base that the screens built on it share: a connectivity
 * test, and two launchers that pack ids and names into Intent extras under fixed keys. Subclasses
 * set mNavbar themselves, after setContentView.
 */
package com.rallerel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallerel.ui.module.NavBar;

/**
 * Base of the app's screens: the header, the network check and the ways to a hospital's and a
 * doctor's page.
 */
public class BaseAuthActivity extends BaseMenuActivity {

	protected NavBar mNavbar;

	/**
	 * True only when there is a connectivity service and it reports an active network that is
	 * connected. A missing service or no active network both give false.
	 */
	public boolean NetWorkStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void goHospitalInfo(Context context, String hospitalId) {
		Intent intent = new Intent();
		intent.putExtra("hospitalId", hospitalId);
		intent.setClass(context, HospitalInfoActivity.class);
		startActivity(intent);
	}

	public void goDoctorInfo(Context context, String hospitalId, String hospitalName, String docId, String docName) {
		Intent intent = new Intent();
		// The doctor screen receives both the hospital and the doctor, each as an id plus a
		// display name, under these four keys.
		intent.putExtra("hospitalId", hospitalId);
		intent.putExtra("hospitalName", hospitalName);
		intent.putExtra("docId", docId);
		intent.putExtra("docName", docName);
		intent.setClass(context, DoctorInfoActivity.class);
		startActivity(intent);
	}
}
