package com.syvovik.client.presentation.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.ConvertFileTask;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.ActivityStateAware;
import com.syvovik.client.presentation.billing.PhoneBillingDialog;
import com.syvovik.client.presentation.print.GooglePrintDialog;
import com.syvovik.client.presentation.print.PrintDialog;
import com.syvovik.client.presentation.print.PrintDialogCallback;
import com.syvovik.client.presentation.print.PrintWebViewCallbacks;
import com.syvovik.client.presentation.widget.BaseAnimationDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows dialogs.
 *
 */
public class DialogProvider {

    // Logging
    private static final Logger LOGGER = Logger.getInstance(DialogProvider.class);

	/**
	 * The activity is held weakly so the provider does not keep a finished activity alive. Every
	 * use has to cope with a cleared reference.
	 */
	private WeakReference<Activity> weakReferenceContext;

	/**
	 * @param context The context to create the dialogs in.
	 */
	public DialogProvider(final Activity context) {
        // Null is rejected too, since instanceof is false for it. The show paths later cast the
        // activity to ActivityStateAware.
        if (!(context instanceof ActivityStateAware)) {
            throw new IllegalArgumentException("The provided activity must implement ActivityStateAware interface. [" + context + "]");
        }
		this.weakReferenceContext = new WeakReference<>(context);
	}

	/**
	 * Shows the input dialog.
	 *
	 * @param title The title of the dialog.
	 * @param message The message to be shown in the dialog.
	 * @param inputMsg The hint of the input area.
	 * @param posButtonTitle The title of the positive button.
	 * @param maxInputLength The maximum length of the inputed text.
	 * @param listener The listener to this dialog.
	 */
	public void showInputDialog(final String title,
								   final String message,
								   final String inputMsg,
								   final String posButtonTitle,
                                   final int maxInputLength,
								   final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ButtonDialog.TITLE, title);
		args.putString(ButtonDialog.MESSAGE, message);
        args.putInt("maxInputLength", maxInputLength);
		args.putString("inputMessage", inputMsg);
		args.putString(ButtonDialog.POS_BUTTON_TITLE, posButtonTitle);

		createAndShowDialog(InputDialog.class, args, listener);
	}

	/**
	 * Shows the password input dialog.
	 *
	 * @param title The title of the dialog.
	 * @param posButtonTitle The title of the positive button.
	 * @param listener The listener to this dialog.
	 */
	public void showPasswordDialog(final String title,
								   final String posButtonTitle,
								   final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ButtonDialog.TITLE, title);
		args.putString(ButtonDialog.POS_BUTTON_TITLE, posButtonTitle);
		args.putBoolean(ButtonDialog.IS_PASSWORD, true);

		createAndShowDialog(InputDialog.class, args, listener);
	}

	/**
	 * Shows the Google print input dialog.
	 *
	 * @param documentLocation  The uri of the file to be printed
	 * @param documentTitle  The title of the file to be printed.
	 * @param contentType The type of the file to be printed.
	 * @param listener The listener to this dialog.
	 */
	public void showGooglePrintDialog(final String documentLocation,
									  final String documentTitle,
									  final ConvertFileTask.ConvertExtension contentType,
									  final PrintWebViewCallbacks listener) {
		Bundle args = new Bundle();
        args.putString("doc_uri", documentLocation);
        args.putString("doc_title", documentTitle);
		args.putString("doc_type", contentType.contentType);

		createAndShowDialog(GooglePrintDialog.class, args, listener);
	}

	/**
	 * Shows the print dialog.
	 *
	 * @param item  The file to be printed
     * @param listener The listener to this dialog.
     */
	public void showPrintDialog(final ViewableItem item, final PrintDialogCallback listener) {
		Bundle args = new Bundle();
        // The item goes through a static field rather than the bundle, so the field holds only the
        // most recent item passed here.
        PrintDialog.file = item;

		createAndShowDialog(PrintDialog.class, args, listener);
	}

	/**
	 * Shows the billing information input in order to purchase additional storage
	 */
	public void showBillingDialog() {
		Class clazz = PhoneBillingDialog.class;
		Bundle args = new Bundle();
		
		// The billing dialog is shown without a listener.
		createAndShowDialog(clazz, args, null);
	}

	/**
	 * Shows the message dialog.
	 *
	 * @param title The title of the dialog.
	 * @param message The message to be shown in the dialog.
	 * @param okButton The text of the button.
	 * @param isPosButtonGreen If true OK button will be green.
	 * @param listener The listener to this dialog.
	 */
	public void showMessageDialog(final String title,
								  final String message,
								  final String okButton,
								  final boolean isPosButtonGreen,
								  final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ButtonDialog.TITLE, title);
		args.putString(ButtonDialog.MESSAGE, message);
		args.putString(ButtonDialog.POS_BUTTON_TITLE, okButton);
		args.putBoolean(ButtonDialog.POS_BUTTON_COLOR_GREEN, isPosButtonGreen);

		createAndShowDialog(MessageDialog.class, args, listener);
	}

	/**
	 * Shows the Share File dialog.
	 *
	 * @param sharedFile The file to share
	 * @param listener The listener to this dialog.
	 */
	public void showShareFileDialog(final ViewableItem sharedFile, final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
        // The file is handed over through a static field, like the print item, so only the most
        // recent file is kept.
        ShareFileDialog.sharedFile = sharedFile;

		createAndShowDialog(ShareFileDialog.class, args, listener);
	}

	/**
	 * Shows the Dialog to unshare a file from a sharee list.
	 *
	 * @param sharees The sharees that can be removed
	 * @param title The title of the dialog
	 * @param listener The listener to this dialog.
	 */
	public void showShareeDialog(ArrayList<ShareInfoDto.ShareeDto> sharees, String title, final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ButtonDialog.TITLE, title);
		// An ArrayList is required here because the bundle stores the list as Serializable.
		args.putSerializable("shareesList", sharees);
		args.putBoolean(ButtonDialog.POS_BUTTON_COLOR_GREEN, true);

		createAndShowDialog(KickShareesDialog.class, args, listener);
		
	}
	
	/**
	 * Shows the error dialog.
     *
	 * @param errorMessage Error message to display.
	 * @param listener     The listener to this dialog.
	 */
	public void showErrorDialog(final String errorMessage, final ButtonDialog.DialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ButtonDialog.MESSAGE, errorMessage);
		
		createAndShowDialog(ErrorDialog.class, args, listener);
	}

	/**
	 * Shows the date picker dialog.
	 *
	 * @param birthDate The default date to be selected.
	 */
	public void showDatePickerDialog(final Date birthDate, DatePickerFrgDialog.DateSetListener mDateListener) {
		Bundle args = new Bundle();
		args.putSerializable(DatePickerFrgDialog.BIRTH_DATE, birthDate);

        DatePickerFrgDialog datePickerDialog = DatePickerFrgDialog.newInstance(args);

        // Unlike createAndShowDialog, these checks return quietly instead of throwing.
        Activity ctx = weakReferenceContext.get();

        if (ctx == null || ctx.isFinishing()) {
            LOGGER.w("Not displaying dialog because the context is null.");
            return;
        }
        ActivityStateAware activityStateAware = (ActivityStateAware) ctx;
        if (activityStateAware.isInBackground()) {
            LOGGER.w("Not showing dialog because onSaveInstanceState was called and the FragmentManager throws IllegalStateException when trying to show a dialog in this state.");
            return;
        }
        FragmentManager fragmentManager = ctx.getFragmentManager();
        if (fragmentManager == null) {
            LOGGER.w("Not displaying dialog because the fragmentManager is null.");
            return;
        }
        // Pending transactions run first, so a date picker whose show is not yet committed is
        // still found by its tag and not shown twice.
        fragmentManager.executePendingTransactions();
        Fragment prev = fragmentManager.findFragmentByTag(DatePickerFrgDialog.TAG);
        if (prev != null) {
           LOGGER.w("Not displaying dialog because it is already shown.");
            return;
        }

        datePickerDialog.setDateSetListener(mDateListener);
        datePickerDialog.show(fragmentManager, DatePickerFrgDialog.TAG);
	}

	/**
	 * Hides a certain Dialog.
	 * @param clazz The class type of the dialog to be hidden.
	 */
	public <T, D extends BaseAnimationDialog<T>> void hideDialog(Class<D> clazz) {
        Activity ctx = weakReferenceContext.get();

		if (ctx == null || ctx.isFinishing()) {
            LOGGER.w("Not hiding dialog because the context is empty.");
			return;
		}

        FragmentManager fragmentManager = ctx.getFragmentManager();
        if (fragmentManager == null) {
            LOGGER.w("Not hiding dialog because the fragmentManager is null.");
            return;
        }
		// Tags are the class simple name, as createAndShowDialog uses, so only dialogs shown
		// through this provider are found.
		BaseAnimationDialog dialog = (BaseAnimationDialog) fragmentManager.findFragmentByTag(clazz.getSimpleName());
        if (dialog != null) {
            if (((ActivityStateAware) ctx).isInBackground()) {
                dialog.dismissAllowingStateLoss();
            } else {
                dialog.dismiss();
            }
        }
	}

    /**
     * Failures are thrown as UnsupportedOperationException, which createAndShowDialog turns into a
     * logged warning.
     */
    private void checkShowingAllowed() {
        Activity ctx = weakReferenceContext.get();
        // Check context
        if (ctx == null || ctx.isFinishing()) {
            throw new UnsupportedOperationException("Not displaying dialog because the context is null.");
        }
        ActivityStateAware activityStateAware = (ActivityStateAware) ctx;
        if (activityStateAware.isInBackground()) {
            throw new UnsupportedOperationException(
                    "Not showing dialog because onSaveInstanceState was called and the FragmentManager throws IllegalStateException when trying to show a dialog in this state.");
        }
    }

    private <T, D extends BaseAnimationDialog<T>> void createAndShowDialog(Class<D> clazz, Bundle bundle, T listener) {
        try {
            LOGGER.d("createAndShowDialog(class=%s)", clazz.getSimpleName());
            checkShowingAllowed();

            FragmentManager fragmentManager = weakReferenceContext.get().getFragmentManager();
            if (fragmentManager == null) {
                LOGGER.w("Not displaying dialog because the fragmentManager is null.");
                return;
            }
			// At most one dialog per class is shown. The tag is the simple name, so a second
			// request while one is showing is dropped.
			Fragment prev = fragmentManager.findFragmentByTag(clazz.getSimpleName());
            if (prev != null) {
                LOGGER.w("Not displaying dialog because it is already shown.");
                return;
            }

            // The dialog is created by reflection. InstantiationException and
            // IllegalAccessException are only logged, and nothing is shown.
            D dialog = BaseAnimationDialog.newInstance(clazz, bundle);
            dialog.addListener(listener);
            dialog.show(fragmentManager, clazz.getSimpleName());

        } catch (UnsupportedOperationException uoe) {
            LOGGER.w(uoe.getMessage());
        } catch (InstantiationException e) {
            LOGGER.e(e.getMessage());
        } catch (IllegalAccessException e) {
            LOGGER.e(e.getMessage());
        }
    }

	/**
	 * The cast is unchecked, so a wrong T fails at the caller. This returns null when the activity
	 * is gone or nothing has that tag.
	 */
	public <T extends Fragment> T getDialogIfAvailable(Class tClass) {
		Fragment fragment = null;
		Activity activity = weakReferenceContext.get();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			fragment = fragmentManager.findFragmentByTag(tClass.getSimpleName());
		}
		return (T)fragment;
	}

	public boolean isDialogVisible(Class tClass) {
		boolean result = false;
		Activity activity = weakReferenceContext.get();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(tClass.getSimpleName());

			// A fragment found by tag but not added counts as hidden.
			if (fragment != null && fragment.isAdded()) {
				result = true;
			}
		}
		return result;
	}
}
