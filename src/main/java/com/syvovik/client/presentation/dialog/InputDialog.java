/*
 * Builds a one-line text input dialog from its fragment arguments and hands the typed text to the
 * inherited listener when the positive button is pressed. An InputFilter set on the field enforces
 * the optional length limit. Outside password mode it also strips the characters in specialChar. A
 * TextWatcher enables the positive button only for non-blank text that differs from the prefill.
 * Pressing the button locks the controls until showError unlocks them again. onCreateDialog must
 * run before any other method, because it assigns the views that setControlsEnabled, showError and
 * hideError use.
 */
package com.syvovik.client.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovik.client.R;

/**
 * Dialog fragment that asks for one line of text. Its arguments are "title", an optional
 * "subtitle", INPUT_MSG to prefill the field, INPUT_MAX_LENGTH, "isPassword" and "posButtonTitle".
 */
public class InputDialog extends ButtonDialog implements TextView.OnEditorActionListener {

    public static final String INPUT_MSG = "inputMessage";

    /**
     * Optional argument specifying the maximum allowed input length
     */
    public static final String INPUT_MAX_LENGTH = "maxInputLength";

    private EditText editText;
    /**
     * Prefilled text from INPUT_MSG; the text watcher compares the field against it so that an
     * unchanged value cannot be submitted.
     */
    private String inputMsg;
    private Button negButton;
    private Button posButton;
    /**
     * Kept so the focus listener can change the window's soft input mode after onCreateDialog has
     * returned.
     */
    private AlertDialog dialog;
    /**
     * Kept because showError looks up its message view and cancel button in this layout each time
     * it runs.
     */
    private View contentView;
    private View errorLayout;

    /**
     * Characters removed from typed or pasted text when not in password mode; specialCharsString
     * holds the same set so each char can be tested with contains.
     */
    private char specialChar[] = {'#','%','&','{','}','\\','<','>','*','?','/','$','!','\'','\"','\"',',',';',':','@','+','`','|','='};
    private String specialCharsString = new String(specialChar);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        contentView = getActivity().getLayoutInflater().inflate(R.layout.input_dialog_lt, null);

        builder.setView(contentView);
        dialog = builder.create();

        dialog.getWindow().getAttributes().windowAnimations = 2131558406;

        ((TextView) contentView.findViewById(R.id.input_dialog_title)).setText(args.getString("title"));
        String message = args.getString("subtitle");
        if (message != null) {
            TextView textView = ((TextView) contentView.findViewById(R.id.input_dialog_message));
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }

        errorLayout = contentView.findViewById(R.id.error_display_layout);
        editText = (EditText) contentView.findViewById(R.id.input_dialog_edit);

        InputFilter[] filters = new InputFilter[] {
            new InputFilter.LengthFilter(args.getInt(INPUT_MAX_LENGTH, Integer.MAX_VALUE)) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // LengthFilter returns null when the edit fits, otherwise the part that fits,
                    // or an empty string when nothing fits; e.g. with a limit of 5, dest "abc" and
                    // "xyz" typed at the end it returns "xy".
                    CharSequence filteredChars = super.filter(source, start, end, dest, dstart, dend);
                    // Password mode applies only the length limit: a cut shows the too-long
                    // message, an edit that fits hides it, and filteredChars is returned as is, so
                    // null keeps the edit unchanged.
                    if (args.getBoolean("isPassword")) {
                        if (filteredChars != null) {
                            showError(getString(R.string.filename_too_long));
                        } else {
                            hideError();
                        }
                    } else {
                        // filter the chars
                        if (filteredChars != null) {
                            // Continue with the truncated text, so the special-character pass sees
                            // only what the length limit kept.
                            source = filteredChars;
                            start = 0;
                            end = filteredChars.length();
                        }
                        if (source instanceof SpannableStringBuilder) {
                            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                            // Walks backwards so that each deletion leaves the indices still to be
                            // visited unchanged. The edited range of the builder is handed back
                            // as the replacement.
                            int tail = source.length() - end;
                            for (int i = end - 1; i >= start; i--) {
                                char currentChar = source.charAt(i);
                                if (specialCharsString.contains(String.valueOf(currentChar))) {
                                    sourceAsSpannableBuilder.delete(i, i+1);
                                }
                            }
                            // tail counts the chars after end, which the deletions never shift;
                            // e.g. length 10, start 2, end 6 gives tail 4, and one deletion at 3
                            // leaves length 9, so subSequence(2, 5) returns the three kept chars.
                            return source.subSequence(start, source.length() - tail);
                        } else {
                            // Other sources are copied char by char without the special
                            // characters, so "a/b" becomes "ab"; the result is a plain String, and
                            // since it is never null it always replaces the edit, even when
                            // nothing was removed.
                            StringBuilder filteredStringBuilder = new StringBuilder();
                            for (int i = start; i < end; i++) {
                                char currentChar = source.charAt(i);
                                if (!specialCharsString.contains(String.valueOf(currentChar))) {
                                    filteredStringBuilder.append(currentChar);
                                }
                            }
                            return filteredStringBuilder.toString();
                        }
                    }

                    return filteredChars;
                }
            }
        };


        // The prefill is set before setFilters, so neither filter applies to it. It is also set
        // before the watcher is added, so it cannot run the watcher while posButton is still
        // unassigned.
        inputMsg = args.getString(INPUT_MSG);
        if (!TextUtils.isEmpty(inputMsg)) {
            editText.setText(inputMsg);
            editText.setSelection(inputMsg.length());
        }

        editText.setFilters(filters);

        if (args.getBoolean("isPassword")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Once the field has focus, the dialog window asks for the soft keyboard to
                    // stay visible.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // E.g. with prefill "notes", leaving "notes" unchanged or typing only spaces keeps
                // the button disabled; "notes2" enables it.
                if (!TextUtils.isEmpty(editable.toString().trim())) {
                    if (!TextUtils.isEmpty(inputMsg) && TextUtils.equals(editable, inputMsg)) {
                        posButton.setEnabled(false);
                    } else {
                        posButton.setEnabled(true);
                    }
                } else {
                    posButton.setEnabled(false);
                }
            }
        });

        posButton = (Button) contentView.findViewById(R.id.input_dialog_pos);
        posButton.setText(args.getString("posButtonTitle"));
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Controls stay locked while the listener handles the value; showError unlocks
                // them, so a listener that reports a failure through it lets the user edit and
                // retry.
                setControlsEnabled(false);
                hideError();
                if (listener != null) {
                    listener.onPositiveClick(InputDialog.this,
                            editText.getText().toString());
                }
            }
        });
        // Starts disabled because the prefill was set before the watcher existed and never
        // triggered it.
        posButton.setEnabled(false);

        negButton = (Button) contentView.findViewById(R.id.input_dialog_neg);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNegativeClick(InputDialog.this);
                }
            }
        });
        return dialog;
    }

    /**
     * Locks or unlocks both buttons and the field together.
     */
    private void setControlsEnabled(boolean enabled) {
        posButton.setEnabled(enabled);
        negButton.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    public void hideError() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Besides showing the message, this re-enables the controls locked by the positive click.
     */
    public void showError(String errorMessage) {
        setControlsEnabled(true);

        errorLayout.setVisibility(View.VISIBLE);

        TextView mMessageText = (TextView) contentView.findViewById(R.id.error_message_text_view);
        mMessageText.setText(errorMessage);

        // The cancel button only hides the error; its click listener is set again on every call.
        contentView.findViewById(R.id.cancel_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the done action is handled: the text goes to onFinishEdit and the dialog is
        // dismissed. Other actions return false so that the default handling runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            if (listener != null) {
                listener.onFinishEdit(editText.getText().toString());
            }
            dismiss();
            handled = true;
        }

        return handled;
    }
}
