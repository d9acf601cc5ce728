package com.rallerel.ui.module;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rallerel.R;
import com.rallerel.ui.base.Refreshable;

/**
 * Wires the header that a screen's layout includes: back closes the screen, refresh reloads a
 * Refreshable screen, and the title shows the text it is given. The style is the screen's kind
 * (0 the start screens, 1 a patient's own, 3 lists and details, 4 search); which of these
 * buttons a header has is up to the header layout that the screen includes.
 */
public class NavBar {

	private final TextView mTitle;

	/**
	 * Must be built after setContentView; header views the layout lacks are skipped, and style is
	 * not read here.
	 */
	public NavBar(int style, final Activity activity) {
		mTitle = (TextView) activity.findViewById(R.id.title);

		View back = activity.findViewById(R.id.top_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
		}

		// A refresh button on a screen that can't reload is hidden instead of left doing nothing
		// on a tap.
		View refresh = activity.findViewById(R.id.top_refresh);
		if (refresh != null && activity instanceof Refreshable) {
			refresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Refreshable) activity).doRetrieve();
				}
			});
		} else if (refresh != null) {
			refresh.setVisibility(View.GONE);
		}
	}

	public void setHeaderTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
}
