/*
 * Provides the settings form for changing the password. The three fields are chained by the
 * keyboard's Next action, and the update button is enabled only while the new and confirmation
 * fields each hold at least 6 characters. changePassword first validates locally, then runs
 * ChangePasswordTask in the background under a progress hud. On success it clears the form and
 * shows a message whose button navigates back. Local, server and validation errors appear in an
 * inline banner that fades and slides in or out. The errorIsShown flag is updated only when a
 * slide finishes, and onPause removes the animators' listeners.
 */
package com.syvovik.client.presentation.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.callback.ValidationErrorHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ChangePasswordTask;
import com.syvovik.client.business.webclient.model.dto.UserDetailsDto;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.util.KeyboardUtil;
import com.syvovik.client.presentation.widget.ProgressHud;

/**
 * Provide a form in settings page for changing passwords.
 */
public class ChangePasswordPage extends SlidingBasePage {
	/**
	 * Duration in milliseconds used for both the fade and the slide animations.
	 */
	private static final int ERROR_ANIMATION_DELAY = 100;

	private RelativeLayout errorLayout;
	private RelativeLayout errorSlidingLayout;
	private TextView errorTextView;
	/**
	 * Decides whether the Done key on the confirmation field submits. The button click or the text
	 * watcher with valid lengths sets it; short input and a successful change clear it.
	 */
	private boolean checkUpdateButtonState;
	/**
	 * Becomes true when the show slide ends and false when the hide slide ends.
	 * showUpdatePasswordError animates only while it is false, and hideError only while it is
	 * true.
	 */
	private volatile boolean errorIsShown;
	private Button updateButton;
	/**
	 * Kept in fields so onPause can remove their listeners.
	 */
	private ObjectAnimator errorLayoutAnimator;
	private ObjectAnimator slideLayoutErrorAnimator;
	private EditText currentPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateButton = (Button) activity.findViewById(R.id.updatePsswd);
		// Starts disabled; only the watcher on the confirmation field enables it.
		updateButton.setEnabled(false);

		checkUpdateButtonState = false;
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				checkUpdateButtonState = true;

				changePassword(getCurrentPassword(), getNewPassword(), getConfirmedPassword());
			}

		});

		this.currentPasswordEditText = (EditText) activity.findViewById(R.id.currentPsswdEditText);
		this.newPasswordEditText = (EditText) activity.findViewById(R.id.newPsswdEditText);
		this.confirmPasswordEditText = (EditText) activity.findViewById(R.id.confirmNewPsswdEditText);

		currentPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Next moves focus to the following field, and returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					newPasswordEditText.requestFocus();
					result = true;
				}
				return result;
			}

		});

		newPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					confirmPasswordEditText.requestFocus();
					result = true;
				}
				return result;
			}

		});

		confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				// Done submits only when the flag allows it, but the keyboard is hidden in both
				// cases.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (checkUpdateButtonState) {
						changePassword(getCurrentPassword(), getNewPassword(), getConfirmedPassword());
					}

					KeyboardUtil.hideKeyboard(getActivity());
					result = true;
				}

				return result;
			}

		});

		confirmPasswordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs only when the confirmation text changes, so editing the new password alone
				// does not re-evaluate the button. For example, new "abcdef" (6 chars) with
				// confirmation "abc" (3 chars) disables the button, and typing three more
				// confirmation characters enables it.
				boolean enableButtons = newPasswordEditText.getText().length() >= 6
						&& confirmPasswordEditText.getText().length() >= 6;

				if (enableButtons) {
					checkUpdateButtonState = true;
				} else {
					checkUpdateButtonState = false;
				}

				updateButton.setClickable(enableButtons);
				updateButton.setEnabled(enableButtons);
			}

		});

		// errorLayout is the banner; errorSlidingLayout is moved down or up by the banner's height
		// to make room for it.
		errorSlidingLayout = (RelativeLayout) findViewById(R.id.error_sliding_layout);
		errorTextView = (TextView) findViewById(R.id.error_message_text_view);
		errorLayout = (RelativeLayout) findViewById(R.id.error_display_layout);
		ImageButton closeErrorLayoutButton = (ImageButton) findViewById(R.id.cancel_error_button);
		closeErrorLayoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideError();
			}

		});
	}

	@Override
	public void onStart() {
		// Sets the notification context before the base class's onStart runs.
		EventController.getInstance().setNotificationContext(NotificationContext.SETTINGS);
		super.onStart();
	}

	/** Sets the top action bar buttons */
	@Override
	protected SyvoVikSlidingActivity.ActionBarType getActionBarType() {
		return SyvoVikSlidingActivity.ActionBarType.ONLY_BACK;
	}

	@Override
	public String getTitleEdit() {
		return PhoneApplication.getInstance().getString(R.string.changePassword);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.change_password_lt;
	}

	private String getCurrentPassword() {
		return currentPasswordEditText.getText().toString();
	}

	private String getNewPassword() {
		return newPasswordEditText.getText().toString();
	}

	private String getConfirmedPassword() {
		return confirmPasswordEditText.getText().toString();
	}

	/**
	 * Checks if the update parameters are valid
	 */
	private boolean checkPasswordUpdateParameters(String currentPassword, String newPassword, String confirmNewPassword) {
		boolean canUpdate = true;

		// The checks run in order and only the first failing one is reported. For example, an
		// empty current password together with mismatched new values shows only the
		// current-password message. The 6-character rule is not checked here. The match check uses
		// exact, case-sensitive equals.
		if (currentPassword == null || currentPassword.isEmpty()) {// Current password is empty
			canUpdate = false;
			showUpdatePasswordError(getString(R.string.no_current_password_message));
		} else if (newPassword == null || newPassword.isEmpty()) {// New password is empty
			canUpdate = false;
			showUpdatePasswordError(getString(R.string.no_new_password_message));
		} else if (confirmNewPassword == null || confirmNewPassword.isEmpty()) {// Confirm password is empty
			canUpdate = false;
			showUpdatePasswordError(getString(R.string.no_confirm_password_message));
		} else if (!newPassword.equals(confirmNewPassword)) {// Passwords do not match
			canUpdate = false;
			showUpdatePasswordError(getString(R.string.new_password_error));
		}

		return canUpdate;
	}

	private void changePassword(final String currentPassword, final String newPassword, final String confirmNewPassword) {

		// Check for errors
		if (checkPasswordUpdateParameters(currentPassword, newPassword, confirmNewPassword)) {

			// Update password
			ChangePasswordTask changePasswordTask = new ChangePasswordTask(currentPassword, newPassword);

			final GenericResponseHandler<UserDetailsDto> genericResponseHandler = new GenericResponseHandler<UserDetailsDto>(
					activity) {

				@Override
				public void onSuccess(final UserDetailsDto result) {
					ProgressHud.instance().hideProgressHud(activity);

					// Resets the page to its start state: empty fields, no banner, disabled button
					// and a cleared flag.
					currentPasswordEditText.setText("");
					newPasswordEditText.setText("");
					confirmPasswordEditText.setText("");

					hideError();
					updateButton.setEnabled(false);
					checkUpdateButtonState = false;

					KeyboardUtil.hideKeyboard(getActivity());

					DialogProvider dialogProvider = new DialogProvider(activity);

					// The success text is shown through the error dialog, and its button navigates
					// back from the page.
					dialogProvider.showErrorDialog(getString(R.string.password_changed),
							new ButtonDialog.DialogListener() {

						@Override
						public void onPositiveClick(ButtonDialog dialog) {
							super.onPositiveClick(dialog);
							goBack();
						}

							});
				}

				@Override
				public void onError(SyvoVikException errorCause) {
					showUpdatePasswordError(errorCause.getUserMessage());
					ProgressHud.instance().hideProgressHud(activity);
				}
			};

			// Server validation messages go to the inline banner instead of the default handling,
			// and the hud is hidden there too.
			genericResponseHandler.registerErrorHandler(new ValidationErrorHandler(activity) {

				@Override
				public void onValidationError(String validationErrMsgString) {
					showUpdatePasswordError(validationErrMsgString);
					ProgressHud.instance().hideProgressHud(activity);
				}

			});

			changePasswordTask.setResponseHandler(genericResponseHandler);

			BackgroundTaskExecutor.getInstance().executeBackgroundTask(changePasswordTask, activity);

			// Runs after the task is submitted; each response callback hides the hud again.
			hideError();
			ProgressHud.instance().showProgressHud(R.string.update_account_message, activity);
		}
	}

	private void showUpdatePasswordError(String errorMessage) {
		// The text is replaced even when the banner is already visible, so a new message appears
		// without another animation.
		errorTextView.setText(errorMessage);

		if (!errorIsShown) {
			errorLayoutAnimator = ObjectAnimator.ofFloat(errorLayout, View.ALPHA, 0f, 1f);
			errorLayoutAnimator.setDuration(ERROR_ANIMATION_DELAY);
			errorLayoutAnimator.start();

			// Slides from the current offset down by the banner's height. With offset 0 and a
			// 120px banner, the layout ends at 120.
			slideLayoutErrorAnimator = ObjectAnimator.ofFloat(errorSlidingLayout, View.TRANSLATION_Y,
					errorSlidingLayout.getTranslationY(),
					errorSlidingLayout.getTranslationY() + errorLayout.getHeight());
			slideLayoutErrorAnimator.setDuration(ERROR_ANIMATION_DELAY);
			slideLayoutErrorAnimator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// Once the slide ends, the scroll content grows by the banner's height so the
					// lowered content can still be scrolled into view.
					errorIsShown = true;

					// Add the height of the error layout
					ScrollView scrollView = (ScrollView) activity
							.findViewById(R.id.settings_scroll_view);
					View childView = scrollView.getChildAt(0);
					ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
					layoutParams.height = childView.getHeight() + errorLayout.getHeight();
					childView.setLayoutParams(layoutParams);
				}

			});
			slideLayoutErrorAnimator.start();
		}

	}

	private void hideError() {
		if (errorIsShown) {
			// Mirrors the show animation: it fades the banner out and slides the layout back up by
			// the banner's height.
			errorLayoutAnimator = ObjectAnimator.ofFloat(errorLayout, View.ALPHA, 1f, 0f);
			errorLayoutAnimator.setDuration(ERROR_ANIMATION_DELAY);
			errorLayoutAnimator.start();
			slideLayoutErrorAnimator = ObjectAnimator.ofFloat(errorSlidingLayout, View.TRANSLATION_Y,
					errorSlidingLayout.getTranslationY(),
					errorSlidingLayout.getTranslationY() - errorLayout.getHeight());
			slideLayoutErrorAnimator.setDuration(ERROR_ANIMATION_DELAY);
			slideLayoutErrorAnimator.start();
			slideLayoutErrorAnimator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					errorIsShown = false;

					// Remove the height of the error layout
					ScrollView scrollView = (ScrollView) activity
							.findViewById(R.id.settings_scroll_view);
					View childView = scrollView.getChildAt(0);
					ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
					// Shrinks the scroll content by the banner's height, undoing the growth added
					// when the banner was shown.
					layoutParams.height = childView.getHeight() - errorLayout.getHeight();
					childView.setLayoutParams(layoutParams);
				}

			});
			slideLayoutErrorAnimator.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listeners keeps a pending animation end from changing errorIsShown or
		// resizing the layout after the page has paused.
		if (errorLayoutAnimator != null) {
			errorLayoutAnimator.removeAllListeners();
		}
		if (slideLayoutErrorAnimator != null) {
			slideLayoutErrorAnimator.removeAllListeners();
		}
	}

}
