/*
 * Builds a two-button message dialog from its fragment arguments and reports each button press to
 * the inherited listener. Neither button dismisses the dialog by itself, so without a listener
 * both presses do nothing.
 */
package com.syvovik.client.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovik.client.R;

/**
 * Two-button confirmation dialog. Its arguments are "title", an optional "subtitle",
 * "posButtonTitle" and "posButtonColorGreen".
 */
public class MessageDialog extends ButtonDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(),
                R.layout.msg_dialog_lt, null);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = 2131558406;

        ((TextView) view.findViewById(R.id.msg_dialog_title)).setText(args.getString("title"));
        // The subtitle view is shown only when a subtitle argument is given.
        String message = args.getString("subtitle");
        if (message != null) {
            TextView textView = ((TextView) view.findViewById(R.id.msg_dialog_message));
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }

        String text = args.getString("posButtonTitle");
        Button posButton = (Button) view.findViewById(R.id.msg_dialog_pos);

        // An empty or missing title keeps the label from the layout.
        if(!TextUtils.isEmpty(text)) {
          posButton.setText(text);
        }

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPositiveClick(MessageDialog.this);
                }
            }
        });

        // A missing "posButtonColorGreen" reads as false and selects the red background with white
        // text.
        boolean isPosButtonGreen = args.getBoolean("posButtonColorGreen");
        if (isPosButtonGreen) {
            posButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.submit_button_drw));
        } else {
            posButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.delete_account_button_drawable));
            posButton.setTextColor(Color.WHITE);
        }

        Button negButton = (Button) view.findViewById(R.id.msg_dialog_neg);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNegativeClick(MessageDialog.this);
                }
            }
        });
        return dialog;
    }
}
