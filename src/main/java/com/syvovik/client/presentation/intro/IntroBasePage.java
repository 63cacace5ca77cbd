package com.syvovik.client.presentation.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.InitOperationsTask;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.SimpleWebViewActivity;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;

/**
 * Abstract base page of the intro screens.
 * 
 */
public abstract class IntroBasePage extends Fragment {

	protected static final Logger LOGGER = Logger.getInstance(IntroBasePage.class);

	/** Used to pass a username to the next screen. */
	public static final String USERNAME = "username";

	/** Used to pass a password to the next screen. */
	public static final String PASSWORD = "password";

	/** Used to flag an auto login request to the next screen. */
	public static final String AUTO_LOGIN = "auto_flag";

	/** Initial error animation delay. */
	private static final int ERROR_ANIMATION_DELAY = 100;

	/** Inline error layout containing the error message. */
	protected RelativeLayout errorLayout;

	/** Error layout sliding wrapper. */
	protected RelativeLayout errorSlidingLayout;

	/** Error text view. */
	protected TextView errorTextView;

	/** Check button used to remember credentials. */
	protected CheckedTextView rememberMeCheck;

	/**
	 * True from the end of the slide-down animation until the end of the slide-up animation.
	 * showInlineError and hideError check it so the sliding layout moves by the error height only
	 * once in each direction.
	 */
	private volatile boolean errorIsShown;

	protected IntroActivity activity;

	
	/**
	 * Default constructor.
	 */
	public IntroBasePage() {
		// Every page starts with an empty arguments bundle. setArguments is only accepted before
		// the fragment is attached, which the constructor guarantees.
		LOGGER.d("Constructor called for: " + getClass().getSimpleName());
		Bundle bundle = new Bundle();
		setArguments(bundle);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOGGER.d(getClass().getSimpleName() + " - onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// The host must be an IntroActivity, or this cast throws. findViewById below relies on
		// this field, so it has to be set before any view lookup.
		activity = (IntroActivity) getActivity();
		
		errorSlidingLayout = findViewById(R.id.error_sliding_layout);

		// Layouts without a sliding error layout skip all error and remember-me setup. On such
		// pages the error views stay null, so showInlineError must not be called there. hideError
		// stays a no-op because errorIsShown is never set.
		if (errorSlidingLayout != null) {
			errorTextView = findViewById(R.id.error_message_text_view);
			errorLayout = findViewById(R.id.error_display_layout);
			rememberMeCheck = findViewById(R.id.remember_me_check);

			ImageButton closeErrorLayoutButton = findViewById(R.id.cancel_error_button);
			closeErrorLayoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideError();
				}
			});

			if (rememberMeCheck != null) {
				rememberMeCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The check state is flipped by hand here. A standalone CheckedTextView
						// does not toggle itself when clicked.
						rememberMeCheck.setChecked(!rememberMeCheck.isChecked());
						onRememberMeChanged(rememberMeCheck.isChecked());
					}
				});

				// The initial state comes from the stored configuration. The call below then logs
				// a tracker event and writes the same value back every time a page is created.
				rememberMeCheck.setChecked(PhoneApplication.getInstance().getConfiguration().getCheckRemember());
				onRememberMeChanged(rememberMeCheck.isChecked());
			}
		}
	}


	/**
	 * Receives the fragment data.
	 * 
	 * @param data - The fragment data.
	 */
	protected void onDataChanged(Bundle data) {
		LOGGER.d("Data changed for: " + getClass().getSimpleName());
		LOGGER.v("data=" + data);
	}

	/**
	 * Retrieve the fragment layout id.
	 * 
	 * @return an int representing the layout id.
	 */
	abstract public int getLayoutResId();

	/**
	 * @see Activity#findViewById(int)
	 */
	protected <T extends View> T findViewById(int id) {
		// This fragment's view comes first: while pages are switched the previous page's view,
		// with ids of the same names, is still in the activity. Views outside the page (the
		// action bar) come from the whole activity. It must not run before onActivityCreated sets
		// the activity. The cast is unchecked, so a wrong view type fails at the caller's
		// assignment.
		View own = getView() == null ? null : getView().findViewById(id);
		return (T) (own != null ? own : activity.findViewById(id));
	}


	/**
	 * Performs the info retrieval to get the home page ready.
	 */
	protected void performInitOperations() {
		LOGGER.d(getClass().getSimpleName() + " performInitOperations()");

		InitOperationsTask initialOperationsTask = new InitOperationsTask();
		// On success, a user without registered storage providers goes to provider registration
		// and every other user goes home. On error the progress view is hidden and the message is
		// shown inline.
		initialOperationsTask.setResponseHandler(new GenericResponseHandler<ContentHolder>(activity) {

			@Override
			public void onSuccess(ContentHolder result) {
				// User has no storage providers.
				if (!SyvoVikLogic.getInstance().getFileSystemTasks().userHasRegisteredStorageProviders()) {
					goToInitialStorageProviderRegistration();
				} else {
					goToHomeActivity();
				}
			}


			@Override
			public void onError(SyvoVikException errorCause) {
				showInlineError(errorCause.getUserMessage());
				activity.hideSyvoVikProgressView();
			}

		});

		BackgroundTaskExecutor.getInstance().executeBackgroundTask(initialOperationsTask, activity);	
	}

	
	/**
	 * Navigates to the initial storage providers registration dialog.
	 */
	private void goToInitialStorageProviderRegistration() {
		
		LOGGER.d(getClass().getSimpleName() + " goToInitialStorageProviderRegistration()");

		hideError();

		activity.switchContent(InitialStorageProviderPage.class);
		activity.hideSyvoVikProgressView();
		
		// Track the acquisition event.
		Tracker.get().add("Access", this.getClass().getSimpleName())
			.add("Type", Tracker.Type.NewInstall.toString())
			.logEventWithParams("Acquisition : Add Storage Provider");
	}


	/**
	 * Shows the inline error.
	 * 
	 * @param errorMessage - Error message to be displayed.
	 */
	protected void showInlineError(String errorMessage) {

		LOGGER.d(getClass().getSimpleName() + " showInlineError()");

		// Setup error text.
		errorTextView.setText(errorMessage);

		// When the error is already shown, only the text is replaced and nothing moves.
		if (!errorIsShown) {
			// Fade-in error layout.
			ObjectAnimator errorLayoutAnimator = ObjectAnimator.ofFloat(errorLayout, View.ALPHA, new float[] { 0f, 1f });
			errorLayoutAnimator.setDuration(ERROR_ANIMATION_DELAY);
			errorLayoutAnimator.start();

			// Slide-down error layout.
			ObjectAnimator slideLayoutErrorAnimator = ObjectAnimator.ofFloat(errorSlidingLayout, View.TRANSLATION_Y, new float[] { errorSlidingLayout.getTranslationY(),
				errorSlidingLayout.getTranslationY() + errorLayout.getHeight() });
			slideLayoutErrorAnimator.setDuration(ERROR_ANIMATION_DELAY);
			slideLayoutErrorAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					errorIsShown = true;
				}

			});
			slideLayoutErrorAnimator.start();
		}
	}


	/**
	 * Goes to the Home Activity.
	 */
	protected void goToHomeActivity() {
		LOGGER.d(getClass().getSimpleName() + " goToHomeActivity()");

		hideError();

		Intent showHomeIntent = new Intent(activity, SyvoVikSlidingActivity.class);
		activity.startActivity(showHomeIntent);
		// The intro activity is finished so that Back from the home screen does not return here.
		activity.finish();
	}

	/**
	 * Shows the terms of service in a web view.
	 */
	protected void goToTermsOfService() {
		LOGGER.d(getClass().getSimpleName() + " goToTermsOfService()");

		Intent showTosIntent = new Intent(getActivity(), SimpleWebViewActivity.class);
		showTosIntent.putExtra("url_extra", "http://site.example/terms-of-services/");
		showTosIntent.putExtra("do_not_override_back_extra", true);

		startActivity(showTosIntent);
		Tracker.get().add("Access", this.getClass().getSimpleName()).logEventWithParams("Terms Of Service");
	}


	/**
	 * Updates the remember me flag.
	 * 
	 * @param checked - Determines whether the button is checked or not. 
	 */
	protected void onRememberMeChanged(boolean checked) {
		LOGGER.d(getClass().getSimpleName() + " onRememberMeChanged(checked=%b)", checked);

		if (checked) {
			rememberMeCheck.setTextColor(activity.getResources().getColor(R.color.green));
			Tracker.get().add("Remember Me", Tracker.RememberMe.Yes.toString()).logEventWithParams("Remember Me");
		} else {
			rememberMeCheck.setTextColor(activity.getResources().getColor(android.R.color.white));
			Tracker.get().add("Remember Me", Tracker.RememberMe.No.toString()).logEventWithParams("Remember Me");
		}

		// The choice is persisted so that the next page restores it in onActivityCreated.
		PhoneApplication.getInstance().getConfiguration().setCheckRemember(checked);
	}

	/**
	 * Hides the error warning.
	 */
	protected void hideError() {
		LOGGER.d(getClass().getSimpleName() + " hideError()");

		// This does nothing while the error is hidden, or while it is still sliding in because the
		// flag is not yet set.
		if (errorIsShown) {

			// Fade-out error layout.
			ObjectAnimator errorLayoutAnimator = ObjectAnimator.ofFloat(errorLayout, View.ALPHA, new float[] { 1f, 0f });
			errorLayoutAnimator.setDuration(ERROR_ANIMATION_DELAY);
			errorLayoutAnimator.start();

			// Slide-up error layout.
			ObjectAnimator slideLayoutErrorAnimator = ObjectAnimator.ofFloat(errorSlidingLayout, View.TRANSLATION_Y, new float[] { errorSlidingLayout.getTranslationY(),
				errorSlidingLayout.getTranslationY() - errorLayout.getHeight() });
			slideLayoutErrorAnimator.setDuration(ERROR_ANIMATION_DELAY);
			slideLayoutErrorAnimator.start();

			slideLayoutErrorAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					errorIsShown = false;
				}

			});
			slideLayoutErrorAnimator.start();
		}
	}

	
	
	/* ========================================================================================
	 * LIFECYCLE METHODS
	 * ======================================================================================== */
	@Override
	public void onAttach(Activity activity) {
		LOGGER.d(getClass().getSimpleName() + " onAttach()");
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGGER.d(getClass().getSimpleName() + " onCreate()");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.d(getClass().getSimpleName() + " onCreateView()");
		// The layout is inflated without a parent, so the root layout parameters in the XML are
		// ignored.
		return inflater.inflate(getLayoutResId(), null);
	}

	@Override
	public void onStart() {
		LOGGER.d(getClass().getSimpleName() + " onStart()");
		super.onStart();

	}

	@Override
	public void onResume() {
		LOGGER.d(getClass().getSimpleName() + " onResume()");
		super.onResume();

		// Bind the title view to the activity.
		activity.titleView = (TextView) findViewById(R.id.ab_title_text_view);
	}

	@Override
	public void onPause() {
		LOGGER.d(getClass().getSimpleName() + " onPause()");
		super.onPause();

	}

	@Override
	public void onStop() {
		LOGGER.d(getClass().getSimpleName() + " onStop()");
		super.onStop();

	}

	@Override
	public void onDestroyView() {
		LOGGER.d(getClass().getSimpleName() + " onDestroyView()");
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		LOGGER.d(getClass().getSimpleName() + " onDestroy()");
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		LOGGER.d(getClass().getSimpleName() + " onDetach()");
		super.onDetach();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOGGER.d(getClass().getSimpleName() + " onSaveInstanceState()");
		super.onSaveInstanceState(outState);

	}

}
