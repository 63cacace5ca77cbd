/*
 * Abstract Android activity base that logs its lifecycle callbacks and keeps two volatile flags,
 * isInBackground and canShowNotificationNow, in step with the lifecycle. On resume and pause it
 * tells EventController to resume or pause notifications for this activity through a weak
 * reference, and it resumes or pauses HeartBeatClient. On start and stop it opens and closes a
 * Tracker session. setContentView wraps every inflated layout in a RelativeLayout with a
 * full-size, fully transparent overlay view on top. Subclasses must supply the error-dialog and
 * web-view methods.
 */
package com.syvovik.client.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.webclient.HeartBeatClient;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationStateAware;
import com.syvovik.client.presentation.util.KeyboardUtil;
import com.vungle.sdk.download.attribution.Vungle;

import java.lang.ref.WeakReference;

/**
 * Base Activity class. Sets up the main layout with an overlay view and
 * provides findViewById() lookup within a given view
 */
public abstract class BaseActivity extends Activity implements
		ActivityStateAware, NotificationStateAware {

	/**
	 * Not static, so getClass() resolves to the concrete subclass and each instance logs under its
	 * own class.
	 */
	protected Logger LOGGER = Logger.getInstance(this.getClass());

	// indicates whether this activity in background now or not
	protected volatile boolean isInBackground;
	
	/**
	 * Set true in onResume and false in onPause; canShowNotificationNow() combines it with
	 * isNotificationAllowed().
	 */
	protected volatile boolean canShowNotificationNow;

	@Override
	public boolean canShowNotificationNow() {
		// Example: while resumed with isNotificationAllowed() true this returns true; after
		// onPause the flag is false, so it returns false.
		return isNotificationAllowed() && canShowNotificationNow;
	}

	/**
	 * If in derived class this method should be overridden with returning
	 * <b>false</b> then Notifications won't ever be displayed on certain screen
	 * 
	 * @return <b>true</b> by default, if notification is allowed display at this
	 *         activity, <b>false</b> otherwise
	 */
	protected boolean isNotificationAllowed() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGGER.d(this.getClass().getSimpleName() + " onCreate()");
		LOGGER.v(this.getClass().getSimpleName() + " savedInstanceState="
				+ savedInstanceState);
		isInBackground = false;
		super.onCreate(savedInstanceState);
		// initializing Vungle only once per application instance
		if (!SyvoVikApplication.getInstance().isVungleInitialized()) {
			Vungle.init(this);
			// The flag lives on the Application singleton, so it outlives each activity; it is set
			// only after init returns.
			SyvoVikApplication.getInstance().setVungleInitialized(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		LOGGER.d(this.getClass().getSimpleName()
				+ " onRetainNonConfigurationInstance()");
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		LOGGER.d(this.getClass().getSimpleName() + " onPostCreate()");
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LOGGER.d(this.getClass().getSimpleName() + " onRestoreInstanceState()");
		LOGGER.v(this.getClass().getSimpleName() + " savedInstanceState="
				+ savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		LOGGER.d(this.getClass().getSimpleName() + " onPostResume()");
		super.onPostResume();
	}

	@Override
	public void onDetachedFromWindow() {
		LOGGER.d(this.getClass().getSimpleName() + " onDetachedFromWindow()");
		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachedToWindow() {
		LOGGER.d(this.getClass().getSimpleName() + " onAttachedToWindow()");
		super.onAttachedToWindow();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LOGGER.d(this.getClass().getSimpleName() + " onNewIntent()");
		LOGGER.v(this.getClass().getSimpleName() + " intent=" + intent);
		super.onNewIntent(intent);
	}

	@Override
	public void setContentView(int layoutResID) {
		LOGGER.d(this.getClass().getSimpleName() + " setContentView()");
		// creating main layout
		RelativeLayout screenLayout = new RelativeLayout(this);
		// adding inner layout to the main one to display only inner content in
		// activity
		getLayoutInflater().inflate(layoutResID, screenLayout);

		// adding a transparent overlay on top of the content
		View overlay = new View(this);
		// The fixed id R.id.overlay lets other code look the overlay up in the content view.
		overlay.setId(R.id.overlay);

		overlay.setBackgroundColor(Color.WHITE);
		// Added last, the overlay is drawn above the inflated content; alpha 0 keeps its white
		// background invisible until something changes the alpha.
		overlay.setAlpha(0f);
		screenLayout.addView(overlay, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// asking Activity class to show main layout at attached Window
		// regardless of previous setting
		setContentView(screenLayout);
	}

	@Override
	public void onResume() {
		LOGGER.d(this.getClass().getSimpleName() + " onResume()");
		isInBackground = false;
		super.onResume();
		// Set after super.onResume; the controller is told only when this screen allows
		// notifications, and it gets the activity only as a WeakReference, which does not keep it
		// reachable.
		canShowNotificationNow = true;
		if (isNotificationAllowed()) {
			EventController.getInstance().resumeShowingNotifications(
					new WeakReference<Activity>(this));
		}
		// Paired with the pause call in onPause, so the heartbeat client follows this activity's
		// foreground state.
		HeartBeatClient.get().resume();
	}

	@Override
	public void onPause() {
		LOGGER.d(this.getClass().getSimpleName() + " onPause()");
		// Runs onResume's steps in reverse: heartbeat and flags first, then the controller, the
		// keyboard and finally super.onPause.
		HeartBeatClient.get().pause();
		isInBackground = true;
		canShowNotificationNow = false;
		if (isNotificationAllowed()) {
			EventController.getInstance().pauseShowingNotifications(
					new WeakReference<Activity>(this));
		}
		// hiding keyboard when leaving the activity
		KeyboardUtil.hideKeyboard(this);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LOGGER.d(this.getClass().getSimpleName() + " onConfigurationChanged()");
		LOGGER.v(this.getClass().getSimpleName() + " newConfig=" + newConfig);
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// hiding keyboard in landscape mode
			KeyboardUtil.hideKeyboard(this);
		}
	}

	@Override
	public void onStart() {
		LOGGER.d(this.getClass().getSimpleName() + " onStart()");
		super.onStart();
		// Paired with onEndSession in onStop, so each period between onStart and onStop is one
		// Tracker session.
		Tracker.get().onStartSession(this);
	}

	@Override
	public void onRestart() {
		LOGGER.d(this.getClass().getSimpleName() + " onRestart()");
		isInBackground = false;
		super.onRestart();
	}

	@Override
	public void onStop() {
		LOGGER.d(this.getClass().getSimpleName() + " onStop()");
		isInBackground = true;
		super.onStop();
		Tracker.get().onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOGGER.d(this.getClass().getSimpleName() + " onSaveInstanceState()");
		LOGGER.v(this.getClass().getSimpleName() + " outState=" + outState);
		// Treated as in background from here, since saving state happens as the activity leaves
		// the foreground.
		isInBackground = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		LOGGER.d(this.getClass().getSimpleName() + " startActivityForResult()");
		LOGGER.v(this.getClass().getSimpleName()
				+ " intent=%s, requestCode=%d", intent.getExtras(),
				requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		LOGGER.d(this.getClass().getSimpleName() + " startActivity()");
		LOGGER.v(this.getClass().getSimpleName() + " intent=%s", intent);
		super.startActivity(intent);
	}

	@Override
	public void onDestroy() {
		LOGGER.d(this.getClass().getSimpleName() + " onDestroy()");
		isInBackground = true;
		super.onDestroy();
	}

	protected <T extends View> T findViewById(View view, int rid) {
		// The result type is inferred from the assignment target, so callers need no cast; an
		// unknown id yields null, as View.findViewById does.
		return view.findViewById(rid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		LOGGER.d(this.getClass().getSimpleName() + " onActivityResult()");
		LOGGER.v(this.getClass().getSimpleName()
				+ " requestCode=%d, resultCode=%d, intent=%s", requestCode,
				resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean isInBackground() {
		// True from onPause, onStop, onSaveInstanceState or onDestroy until the next onCreate,
		// onRestart or onResume sets it back to false.
		return isInBackground;
	}

	@Override
	public void finish() {
		LOGGER.d(this.getClass().getSimpleName() + " finish()");
		super.finish();
	}

	@Override
	public void onBackPressed() {
		LOGGER.d(this.getClass().getSimpleName() + " onBackPressed()");
		super.onBackPressed();
	}

	public boolean redirectToLoginIfNoInternet() {
		// Returns true by default; subclasses can override it to return false.
		return true;
	}

	/**
	 * Error dialogs that take a message string; every concrete subclass must implement them,
	 * alongside the exception-based ones from ActivityStateAware.
	 */
	public abstract void showErrorDialog(String msg, Runnable onPositive);

	public abstract void showErrorDialog(String msg, Runnable onPositive,
			Runnable onNegative);

	@Override
	public abstract void showErrorDialog(final SyvoVikException exception);

	@Override
	public abstract void showErrorDialog(final SyvoVikException exception,
			final Runnable onPositive);

	@Override
	public abstract void showWebView(final String url);
}
