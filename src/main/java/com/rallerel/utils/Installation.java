/*
 * Provides an id for this installation. The first call in a process reads it from a file in the
 * app's private files directory, writing a random UUID there first if the file is absent. Later
 * calls return the copy held in sID.
 */
package com.rallerel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This installation's id: made once, then kept in the app's own files.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	private static String sID = null;

	/**
	 * synchronized so that two first calls can't both create the file. An I/O error becomes an
	 * unchecked RuntimeException.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File file = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				FileInputStream in = new FileInputStream(file);
				byte[] bytes = new byte[(int) file.length()];
				int read = in.read(bytes);
				in.close();
				sID = new String(bytes, 0, Math.max(read, 0), "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
