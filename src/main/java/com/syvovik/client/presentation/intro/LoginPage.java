package com.syvovik.client.presentation.intro;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.callback.WrongVersionErrorHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.AuthenticateTask;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.util.KeyboardUtil;

/**
 * Login screen.
 * 
 */
public class LoginPage extends IntroBasePage {

	/** Intent action used when the user session could not be reconstructed. */
	public static final String ACTION = "com.syvovik.client.presentation.LOGIN";

	
	
	/** Used to save the data bundle. */
	private static final String PAGE_DATA = "credentials";

	private Button loginButton;

	/** User name input. */
	private EditText usernameEditText;

	/** Password input. */
	private EditText passwordEditText;

	private String username;

	private String password;

	/** Flag to whether this is an auto login. */
	private boolean isAutoLogin;

	/**
	 * The data comes from onDataChanged or from saved state. onActivityCreated reads AUTO_LOGIN
	 * from it without a null check, so it must be set before then.
	 */
	private Bundle data;


	@Override
	protected void onDataChanged(Bundle data) {
		super.onDataChanged(data);
		this.data = data;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A restored bundle replaces whatever onDataChanged delivered.
		if (savedInstanceState != null) {
			// Restore the Fragment's instance
			data = savedInstanceState.getBundle(PAGE_DATA);
		}

		// Get the configuration credentials.
		Credentials credentials = PhoneApplication.getInstance().getConfiguration().getCredentials();
		// The stored credentials are used both to prefill the fields and to auto login in
		// onResume.
		username = credentials.getUsername();
		password = credentials.getPassword();
		
		// Determine if it is necessary to auto login with the provided credentials.
		isAutoLogin = data.getBoolean(AUTO_LOGIN);

		// Acquire the graphic components.
		loginButton = findViewById(R.id.login_button);
		usernameEditText = findViewById(R.id.username_edit_text);
		passwordEditText = findViewById(R.id.password_edit_text);

		Button tosButton = (Button) findViewById(R.id.tos_button);
		tosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTermsOfService();
			}
		});

		Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToResetPassword();
			}

		});

		// Setup text change listener to enable or disable the login button.
		TextWatcher enableLogin = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields need non-whitespace text. The untrimmed text is what performLogin
				// submits.
				int usernameLength = usernameEditText.getText().toString().trim().length();
				boolean enabled = usernameLength > 0 && passwordEditText.getText().toString().trim().length() > 0;

				loginButton.setEnabled(enabled);
			}
		};

		// Setup the listeners to know if the login button must be enabled or not.
		usernameEditText.addTextChangedListener(enableLogin);
		passwordEditText.addTextChangedListener(enableLogin);

		loginButton = (Button) findViewById(R.id.login_button);
		// The button starts disabled. Only the watcher enables it, including when
		// prefillCredentials sets the text in onResume.
		loginButton.setEnabled(false);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performLogin(usernameEditText.getText().toString(), passwordEditText.getText().toString());
			}

		});

	}


	/**
	 * Prefill the credentials.
	 */
	private void prefillCredentials() {
		usernameEditText.setText(username != null ? username : "");
		passwordEditText.setText(password != null ? password : "");
	}


	/**
	 * Perform user login.
	 * @param username - Username
	 * @param password - Password
	 */
	private void performLogin(String username, String password) {

		hideError();

		activity.showClodOnProgressView(2131624000);

		// Cursors stay hidden while the request runs and come back only on error. On success the
		// screen is left.
		usernameEditText.setCursorVisible(false);
		passwordEditText.setCursorVisible(false);


		AuthenticateTask authenticateTask = new AuthenticateTask(username, password);
		GenericResponseHandler<Void> responseHandler = new GenericResponseHandler<Void>(activity) {
			@Override
			public void onSuccess(Void result) {
				// Allow auto login again.
				activity.setAvoidLogin(false);
				
				// Log the login result.
				Tracker.get().add("Result", Tracker.Result.Success.toString()).logEventWithParams("Log In");

				performInitOperations();
			}


			@Override
			public void onError(SyvoVikException errorCause) {
				activity.hideSyvoVikProgressView();

				usernameEditText.setCursorVisible(true);
				passwordEditText.setCursorVisible(true);

				showInlineError(errorCause.getUserMessage());
				Tracker.get().add("Result", Tracker.Result.Failure.toString())
					.add("Error Cause", errorCause.getUserMessage())
					.logEventWithParams("Log In");
			}
		};
		// Wrong-version failures go through this extra handler in addition to onError.
		responseHandler.registerErrorHandler(new WrongVersionErrorHandler(activity));
		authenticateTask.setResponseHandler(responseHandler);

		BackgroundTaskExecutor.getInstance().executeBackgroundTask(authenticateTask, getActivity());
	}


	/**
	 * Goes to the password reset screen.
	 */
	private void goToResetPassword() {

		hideError();

		Tracker.get().add("Result", Tracker.Result.Password_Request.toString()).logEventWithParams("Log In");

		// The same data bundle is passed on, so the reset page can prefill USERNAME if the bundle
		// holds one.
		activity.switchContent(ResetPasswordPage.class, data);

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the data bundle
		outState.putBundle(PAGE_DATA, data);
	}


	@Override
	public void onResume() {

		super.onResume();

		// Set title.
		activity.setTitle(activity.getString(R.string.login));

		// Set auto login capability.
		if (!TextUtils.isEmpty(username)) {
			// Auto login needs a stored password, the AUTO_LOGIN flag, the activity not blocking
			// login, and an intent other than ACTION. Otherwise the password field gets focus and
			// the keyboard.
			if (isAutoLogin && !activity.isAvoidLogin() && !TextUtils.isEmpty(password)) {
				if (!handleSessionReconstructionFailureFlow(activity.getIntent())) {
					performLogin(username, password);
				}
			} else {
				passwordEditText.requestFocus();

				KeyboardUtil.showKeyboard(passwordEditText, getActivity());
			}
			// This runs on every resume with a stored username and overwrites any typed text with
			// the stored credentials.
			prefillCredentials();
		} else {
			// With no stored username, the user starts typing in the username field.
			usernameEditText.requestFocus();

			KeyboardUtil.showKeyboard(usernameEditText, getActivity());
		}
	}
	
	
	/**
	 * Determines if the session reconstruction has previously failed, and if so, logs a warning.
	 * 
	 * @param intent - The {@link Intent} used to open this screen.
	 * @return true if the session reconstruction could have failed and we wil not auto login, false otherwise.
	 */
	private boolean handleSessionReconstructionFailureFlow(Intent intent) {
		boolean hasFailed = false;
		
		// Avoid autologin if there was an error while reconstructing the user session.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION)) {
			LOGGER.w("Not performing auto login since there was an error while reconstructing the user session.");
			
			hasFailed = true;
		}
		
		return hasFailed;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.login_layout;
	}

}
