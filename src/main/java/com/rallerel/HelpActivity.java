/*
 * Shows a static help page. The window features and pixel format are set before super.onCreate and
 * setContentView, because features must be requested before content is added; then the shared nav
 * bar is attached.
 */
package com.rallerel;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.rallerel.ui.module.NavBar;

/**
 * 应用介绍
 */
public class HelpActivity extends BaseAuthActivity {
    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        mNavbar = new NavBar(0, this);
    }
}
