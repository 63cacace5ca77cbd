/*
 * Application singleton that starts the native layer and picks debug logging or crash reporting.
 * It also creates the storage and settings objects and installs a crash handler. Other code
 * reaches it through getInstance, so the accessors return null until onCreate has run. initialized
 * is a one-way flag: false until markInitialized, and never reset here.
 */
package com.syvovik.client;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import crash.CrashHandler;
import logging.Logger;

import com.syvovik.client.viewmodel.BaseActivity;
import com.syvovik.logic.clientlib.DirectNative;
import com.crashlytics.android.Crashlytics;

public class SyvoVikApplication extends Application
{
	protected Logger logger = Logger.getLogger(BaseActivity.class);

	private static SyvoVikApplication instance;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	private boolean initialized;

	private ApplicationStorage storage;

	private AppSettings cache;

	@Override
	public void onCreate()
	{
		// Set first so getInstance works for anything called during the rest of onCreate.
		instance = this;

		com.fiksu.asotracking.d_2.a(this);

		super.onCreate();

		DirectNative.getInstance().start();

		// debuggable builds use the local logger, release builds report crashes
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			Logger.enableDebugMode();
		}
		else
		{
			Crashlytics.start(this);
		}
		storage = new ApplicationStorage(this);
		cache = new AppSettings(this);

		// Only the thread running onCreate gets the CrashHandler, which wraps that thread's
		// previous handler.
		defaultExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler(defaultExceptionHandler));
	}

	public final void hideSoftKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Hides only when a view supplies a window token and the configuration reports an
		// available keyboard. HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
		if (null != view && getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static SyvoVikApplication getInstance()
	{
		return instance;
	}

	public final ApplicationStorage getStorage()
	{
		return storage;
	}

	public final AppSettings getCache()
	{
		return cache;
	}

	public static String getBaseUrl()
	{
		// The "url" preference wins; the base_url string resource is the fallback.
		return PreferenceManager.getDefaultSharedPreferences(getInstance().getBaseContext()).getString("url",
		        getInstance().getString(R.string.base_url));
	}

	public final boolean isInitialized()
	{
		return initialized;
	}

	public final void markInitialized()
	{
		this.initialized = true;

	}

}
