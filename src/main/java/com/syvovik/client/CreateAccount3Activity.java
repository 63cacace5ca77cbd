/*
 * Empty activity that adds no behavior beyond Activity itself.
 */
package com.syvovik.client;

import android.app.Activity;

public class CreateAccount3Activity extends Activity{
}
