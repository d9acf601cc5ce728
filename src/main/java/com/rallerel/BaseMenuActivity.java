package com.rallerel;

import android.app.Activity;

/**
 * Base of the screens that are used before sign-in: login, register and password recovery.
 */
public class BaseMenuActivity extends Activity {
}
