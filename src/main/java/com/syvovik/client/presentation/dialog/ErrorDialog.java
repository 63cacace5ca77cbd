/*
 * Shows an error message in a custom alert layout with a single button that the user cannot
 * cancel. The button passes the click to the listener's onPositiveClick, which dismisses the
 * dialog by default, or dismisses the dialog directly when no listener is set.
 */
package com.syvovik.client.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovik.client.R;

/**
 * {@link AlertDialog} which shows an error message with a single positive button.
 * It can't be cancelled.
 */
public class ErrorDialog extends ButtonDialog {

	// UI
	private AlertDialog dialog;
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		// Back presses and touches outside do not close it, so the button is the only way out.
		setCancelable(false);
		Bundle args = getArguments();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.error_dialog_lt, null);
		builder.setView(view);
		dialog = builder.create();
		// The animation style is set on the window attributes after the dialog is created, which
		// is when the window exists.
		dialog.getWindow().getAttributes().windowAnimations = R.style.InputDialog;
		
		// Set message
		String message = args.getString(MESSAGE);
		// Without a MESSAGE argument, the message view keeps whatever visibility the layout gives
		// it.
		if (message != null) {
			TextView messageView = (TextView) view.findViewById(R.id.error_dialog_message);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
		
		// Set positive button
		Button posButton = (Button) view.findViewById(R.id.input_dialog_pos);
		posButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
			// A listener that overrides onPositiveClick without calling super leaves the dialog
			// open.
			if(listener!=null) {
				listener.onPositiveClick(ErrorDialog.this);
			}else dialog.dismiss(); }
		});
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
