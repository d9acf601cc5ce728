package com.rallerel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/** This installation's versionCode, or 0 when the package can't be read. */
	public static int getVerCode(Context context) {
		try {
			// Reads the versionCode of this app's own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** True for null and for text of blanks only. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** "20261213" gives "2026年12月13日"; text that is no such date comes back as it is. */
	public static String getCnDateStr(String yyyyMMdd) {
		Date date = DateUtil.getDate(yyyyMMdd, "yyyyMMdd", null);
		// Locale.CHINA keeps the output as 年月日 with these digits whatever the device locale; null
		// input gives null back.
		return date == null ? yyyyMMdd : new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(date);
	}
}
