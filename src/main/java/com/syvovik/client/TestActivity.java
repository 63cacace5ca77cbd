/*
 * A bare Activity subclass that adds nothing to the platform Activity.
 */
package com.syvovik.client;

import android.app.Activity;

public class TestActivity extends Activity {
}
