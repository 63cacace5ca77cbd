package com.syvovik.client.presentation.dialog;

import android.content.DialogInterface;

import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.widget.BaseAnimationDialog;

/**
 * The Dialog class which has buttons. Button clicks and dismissal are reported
 * to a {@link DialogListener}.
 */
public abstract class ButtonDialog extends BaseAnimationDialog<ButtonDialog.DialogListener> {

	/** Title of the dialog - type: {@link String}. */
	public static final String TITLE = "title";

	/** The subtitle of the dialog - type: {@link String}. */
	public static final String MESSAGE = "subtitle";

	/** The name of the positive button - type: {@link String}. */
	public static final String POS_BUTTON_TITLE = "posButtonTitle";

	/** The background color of positive button will be green - type: {@link Boolean}. */
	public static final String POS_BUTTON_COLOR_GREEN = "posButtonColorGreen";

	/** This indicates that on edit text there will be text masked as password - type: {@link Boolean}. */
	public static final String IS_PASSWORD = "isPassword";

    /**
     * The listener is notified after the base dismissal handling, and only when a listener was
     * added.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null) {
            listener.onDialogDismissed();
        }
    }

    /**
	 * Listener of the dialog in order to do an action on each button from a button dialog.
	 */
	public static class DialogListener {
		/**
		 * The default handlers close the dialog. An override of a click method that skips super
		 * keeps the dialog open.
		 */
		private Logger LOGGER = Logger.getInstance(DialogListener.class);
		/**
		 * Called when the positive button is clicked.
		 */
		public void onPositiveClick(ButtonDialog dialog, String text) {
			// Listeners that ignore the entered text need only override the one-argument form.
			onPositiveClick(dialog);
		}
		public void onPositiveClick(ButtonDialog dialog) {
			LOGGER.d(this.getClass().getSimpleName() + " onPositiveClick()");
			dialog.dismiss();
		}

        public void onFinishEdit(String text) {
            LOGGER.d(this.getClass().getSimpleName() + " onFinishEdit()");
        }

		/**
		 * Called when the negative button is clicked.
		 */
		public void onNegativeClick(ButtonDialog dialog) {
			LOGGER.d(this.getClass().getSimpleName() + " onNegativeClick()");
			dialog.dismiss();
		}

        /**
         * This is called on every dismissal, including those made by the default click handlers.
         */
        public void onDialogDismissed() {
            LOGGER.d(this.getClass().getSimpleName() + " onDialogDismissed()");
        }
	}
}
