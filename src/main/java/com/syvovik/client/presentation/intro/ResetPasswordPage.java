/*
 * Screen that sends a password reset request for the email the user enters. The bundle from the
 * previous page arrives through onDataChanged, and onResume uses its USERNAME entry to prefill the
 * email field. The submit button follows whether the trimmed text is empty, and a click runs
 * ResetPasswordTask in the background behind the progress view. On success a confirmation dialog
 * leads to WelcomePage. On error the progress view is hidden and the message is shown inline.
 */
package com.syvovik.client.presentation.intro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ResetPasswordTask;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.util.KeyboardUtil;

/**
 * Reset password screen.
 * 
 */
public class ResetPasswordPage extends IntroBasePage {

	/** The email input in which the user enters his/her email for password reset operation. */
	private EditText emailEditText;

	/**
	 * Bundle last passed in by onDataChanged. It stays null when no page supplied one, and
	 * onResume then treats the username as empty.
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

		// Final so the text watcher below can enable and disable this same button.
		final Button submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performResetPassword();
			}
		});

		emailEditText = (EditText) findViewById(R.id.email_edit_text);
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming keeps whitespace-only input from enabling submit: "   " trims to "" and
				// the button is disabled.
				if (!TextUtils.isEmpty(s.toString().trim())) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}
		});

	}


	/**
	 * Performs the password reset operation.
	 */
	private void performResetPassword() {

		activity.showClodOnProgressView(2131624000);

		// The text is sent as typed, without the trim used for the button check.
		String email = emailEditText.getText().toString();
		ResetPasswordTask resetPasswordTask = new ResetPasswordTask(email);
		resetPasswordTask.setResponseHandler(new GenericResponseHandler<StatusDto>(activity) {

			@Override
			public void onSuccess(StatusDto result) {
				final IntroActivity context = (IntroActivity) weakReferenceActivity.get();
				context.hideSyvoVikProgressView();

				DialogProvider dialogProvider = new DialogProvider(context);
				
				dialogProvider.showErrorDialog(
						context.getResources().getString(R.string.reset_password_confirm),
						new ButtonDialog.DialogListener() {
							@Override
							public void onPositiveClick(ButtonDialog dialog) {
								super.onPositiveClick(dialog);
								// Null data means WelcomePage gets no bundle from this screen.
								context.switchContent(WelcomePage.class, null);	
							}
						});
			}


			@Override
			public void onError(SyvoVikException errorCause) {
				final IntroActivity context = (IntroActivity) weakReferenceActivity.get();
				context.hideSyvoVikProgressView();				

				showInlineError(errorCause.getUserMessage());
			}
		});

		BackgroundTaskExecutor.getInstance().executeBackgroundTask(resetPasswordTask, activity);
		
		// Runs once the task has been handed to the executor, so any earlier inline error slides
		// away while the request is pending.
		hideError();
		
		
	}
	

	@Override
	public void onResume() {
		super.onResume();

		activity.setTitle(activity.getString(R.string.reset_password));

		// Grab the username from the provided bundle if any was provided.
		emailEditText.requestFocus();

		String username;
		if (data == null) {
			username = "";
		} else {
			username = data.getString(USERNAME);
		}

		// TextUtils.isEmpty covers both "" and a missing USERNAME key (null), so either case shows
		// the keyboard instead of prefilling.
		if (!TextUtils.isEmpty(username)) {
			emailEditText.setText(username);
		} else {
			KeyboardUtil.showKeyboard(emailEditText, activity);
		}
	}


	@Override
	public int getLayoutResId() {
		return R.layout.reset_password_layout;
	}

}
