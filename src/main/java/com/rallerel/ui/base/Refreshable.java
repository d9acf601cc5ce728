package com.rallerel.ui.base;

/**
 * A screen whose content the header's refresh button reloads.
 */
public interface Refreshable {

	/**
	 * Called on the UI thread from the header's refresh button; the screen reloads its content
	 * here.
	 */
	void doRetrieve();
}
