package com.syvovik.client.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.FontManager;
import com.syvovik.client.R;
import com.syvovik.client.widget.SyvoVikDialog;
import com.syvovik.client.widget.DialogCallback;

/**
 * Provides a basic fragment dialog window that generates dynamic content according to the current
 * state. After the instance has been created as "input_type" it will always have the same style.
 */
public class BasicDialog extends SyvoVikDialog
{

    // the dialog to be returned
    private View contentView;

    // dialog callbacks
    DialogCallback<BasicDialog> okCallback, cancelCallback;

    /**
     * Read from the "input_type" argument. Types 1 and 3 show the input field, and 3 also masks it
     * as a password. Type 2 enables the second button at once. Type 4 hides the title and
     * separator and centers the message.
     */
    private int inputType;

    // dialog ui components
    private TextView errorText;
    private ImageView errorIcon;
    private Button firstButton;
    Button secondButton;
    EditText inputField;
    View errorLayout;
    private View separator;

    /**
     * Holds the input text as it was when a non-empty error was shown. The second button stays
     * disabled while the field still equals it.
     */
    String lastValidText = "";
    String initialText;

    private Resources resources;

    /**
     * Checks whether the given text contains no slash.
     *
     * @param text the text to check.
     * @return true if no slash was found.
     */
    static boolean isValidName(String text)
    {
        // An empty string returns true. A null text throws NullPointerException.
        for (int index = text.length() - 1; index >= 0; index--)
        {
            if (String.valueOf(text.charAt(index)).equals("/"))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Enables the second button only for a non-blank input that differs from the last rejected
     * text and from the initial text.
     *
     * @param dialog the dialog to update.
     */
    static void updateSecondButton(BasicDialog dialog)
    {
        String text = dialog.inputField.getText().toString();
        // The button is enabled only if the text is non-empty, is not whitespace only, is not the
        // text that last drew an error, and differs from the initial text when one is set. With an
        // initial text of "Report", typing "Report" keeps it disabled and "Report2" enables it.
        if (!TextUtils.isEmpty(text) && text.trim().length() > 0 && !text.equals(dialog.lastValidText)
                && (TextUtils.isEmpty(dialog.initialText) || !text.equals(dialog.initialText)))
        {
            dialog.secondButton.setTextColor(Color.WHITE);
            dialog.secondButton.setEnabled(true);
            // Enabling also hides any error shown earlier.
            dialog.errorLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            dialog.secondButton.setTextColor(Color.GRAY);
            dialog.secondButton.setEnabled(false);
        }
    }

    /**
     * Creates a BasicDialog instance allowing the client to define if it is an input dialog, with
     * either the OK button or the OK/CANCEL button.
     *
     * @param title the dialog header.
     * @param message the dialog content.
     * @param inputType the state in which the dialog is created.
     * @param okButtonTxt the text in the first button.
     * @param okCallback the method to be called when the main button is clicked.
     * @param cancelButtonTxt the text of the second button if any.
     * @param cancelCallback the method to be called when the second button is clicked if any.
     */
    public static BasicDialog createDialogWithButtons(String title,
                                                      String message,
                                                      int inputType,
                                                      String okButtonTxt,
                                                      DialogCallback<BasicDialog> okCallback,
                                                      String cancelButtonTxt,
                                                      DialogCallback<BasicDialog> cancelCallback)
    {
        // A null initial text leaves the input field empty.
        return createDialogFull(title, message, inputType, null, okButtonTxt, okCallback,
                cancelButtonTxt, cancelCallback);
    }

    /**
     * Creates a BasicDialog instance allowing the client to set an initial text instead of the
     * default one.
     *
     * @param title the dialog header.
     * @param message the dialog content.
     * @param inputType the state in which the dialog is created.
     * @param initial the user defined initial text.
     * @param okButtonTxt the text in the first button.
     * @param okCallback the method to be called when the main button is clicked.
     * @param cancelButtonTxt the text of the second button if any.
     * @param cancelCallback the method to be called when the second button is clicked if any.
     */
    public static BasicDialog createDialogFull(String title,
                                               String message,
                                               int inputType,
                                               String initial,
                                               String okButtonTxt,
                                               DialogCallback<BasicDialog> okCallback,
                                               String cancelButtonTxt,
                                               DialogCallback<BasicDialog> cancelCallback)
    {
        BasicDialog confirmationDialog = new BasicDialog();
        // The display values go into the arguments bundle, which the fragment keeps on recreation.
        // The callbacks are kept only as fields, not in the bundle.
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putInt("input_type", inputType);
        args.putString("first_txt_btn", okButtonTxt);
        args.putString("second_txt_btn", cancelButtonTxt);
        args.putString("input_text", initial);
        confirmationDialog.setArguments(args);
        confirmationDialog.okCallback = okCallback;
        confirmationDialog.cancelCallback = cancelCallback;

        return confirmationDialog;
    }

    /**
     * Creates a BasicDialog instance simple dialog of the communication type.
     *
     * @param message the dialog content
     * @param okButtonTxt the text in the first button.
     * @param okCallback the method to be called when the main button is clicked.
     */
    public static BasicDialog createDialog(String message,
                                           String okButtonTxt,
                                           DialogCallback<BasicDialog> okCallback)
    {

        // An empty title and type 4 give a message-only dialog. A null second text means no second
        // button is shown.
        return createDialogWithButtons("",
                message,
                4,
                okButtonTxt,
                okCallback,
                null,
                null);
    }

    @Override
    public Dialog onCreateDialog(final Bundle state)
    {
        // The arguments must have been set by one of the factory methods; without them
        // getArguments() is null.
        inputType = getArguments().getInt("input_type");
        initialText = getArguments().getString("input_text");
        String message = getArguments().getString("message");
        String title = getArguments().getString("title");
        String firstBtn = getArguments().getString("first_txt_btn");
        String secondBtn = getArguments().getString("second_txt_btn");

        contentView = View.inflate(getActivity(), R.layout.cloudondialog, null);

        TextView titleCtrl = (TextView) contentView.findViewById(R.id.dialogTitle);
        inputField = (EditText) contentView.findViewById(R.id.dialogInput);
        TextView contentCtrl = (TextView) contentView.findViewById(R.id.dialogMessage);
        errorLayout = contentView.findViewById(R.id.dialogErrorLayout);
        errorIcon = (ImageView) contentView.findViewById(R.id.dialogErrorImg);
        errorText = (TextView) contentView.findViewById(R.id.dialogErrorMessage);
        View msgLayout = contentView.findViewById(R.id.dialogMessageLayout);
        firstButton = (Button) contentView.findViewById(R.id.dialogFirstButton);
        secondButton = (Button) contentView.findViewById(R.id.dialogSecondButton);
        separator = contentView.findViewById(R.id.dialogSep);
        resources = getActivity().getResources();

        // if title text is set
        if (!TextUtils.isEmpty(title))
        {
            titleCtrl.setVisibility(View.VISIBLE);
            titleCtrl.setText(title);
            titleCtrl.setTypeface(FontManager.getTitleTypeface(), Typeface.BOLD);
            // Type 4 hides the title even when one is given.
            if (inputType == 4)
            {
                titleCtrl.setVisibility(View.GONE);
            }
        }
        else
        {
            titleCtrl.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(initialText))
        {
            inputField.setText(initialText);
            // Places the caret after the prefilled text.
            inputField.setSelection(initialText.length());
        }

        if ((inputType == 1)
                || (inputType == 3))
        {
            inputField.setVisibility(View.VISIBLE);
            inputField.setTypeface(FontManager.getDefaultTypeface());
            if (inputType == 3)
            {
                inputField.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                errorText.setTextColor(Color.GRAY);
                errorText.setTypeface(FontManager.getDefaultTypeface());
            }
            // The length filter takes maxLength as it is now, so a later setMaxLength does not
            // change this field. Input passes the length filter first, then DialogInputFilter.
            InputFilter[] filterArray = new InputFilter[2];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            filterArray[1] = new DialogInputFilter(this);
            inputField.setFilters(filterArray);
            if (inputField != null)
            {
                inputField.setOnFocusChangeListener(new DialogFocusChangeListener(this));
                inputField.addTextChangedListener(new DialogTextWatcher(this));
                inputField.setOnKeyListener(new DialogKeyListener(this));
            }
        }
        else
        {
            inputField.setVisibility(View.GONE);
        }

        firstButton.setText(firstBtn);
        firstButton.setOnClickListener(new FirstButtonClickListener(this));

        // The second button appears only when its text is non-empty. The first button then gets
        // half the row weight, with margins taken from the dimen resources.
        if (!TextUtils.isEmpty(secondBtn))
        {
            secondButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.5f);
            params.setMargins(getDimensionPixel(R.dimen.df_fbtn2_left_margin),
                    getDimensionPixel(R.dimen.df_fbtn2_top_margin),
                    getDimensionPixel(R.dimen.df_fbtn2_right_margin),
                    getDimensionPixel(R.dimen.df_fbtn2_bottom_margin));
            firstButton.setLayoutParams(params);
            secondButton.setText(secondBtn);
            // Types 1 and 3 start with the second button disabled until updateSecondButton accepts
            // the input. Type 2 starts enabled, and other types keep the layout's default state.
            switch (inputType)
            {
                case 1:
                case 3:
                    secondButton.setTextColor(Color.GRAY);
                    secondButton.setEnabled(false);
                    break;
                case 2:
                    secondButton.setEnabled(true);
                    break;
                default:
                    break;
            }
            secondButton.setOnClickListener(new SecondButtonClickListener(this));
        }

        int marginLeft = getDimensionPixel(R.dimen.df_msg_lyt_pad_left);
        int marginTop = getDimensionPixel(R.dimen.df_msg_lyt_pad_top);
        int marginTopErr = getDimensionPixel(R.dimen.df_msg_lyt_pad_top_error);
        int marginRight = getDimensionPixel(R.dimen.df_msg_lyt_pad_right);
        int marginBottom = getDimensionPixel(R.dimen.df_msg_lyt_pad_bottom);
        LinearLayout.LayoutParams msgLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.5f);
        // Type 4 uses the error top margin; all other types use the normal one.
        msgLayoutParams.setMargins(marginLeft,
                inputType == 4 ? marginTopErr : marginTop,
                marginRight,
                marginBottom);
        msgLayout.setLayoutParams(msgLayoutParams);

        contentCtrl.setText(message);
        contentCtrl.setTypeface(FontManager.getDefaultTypeface());
        if (inputType == 4)
        {
            contentCtrl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            separator.setVisibility(View.INVISIBLE);
        }
        else if (inputType == 2)
        {
            contentCtrl.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(contentView, 0, 0, 0, 0);
        if (inputType == 3)
        {
            // Only type 3 gets the back-key listener.
            dialog.setOnKeyListener(new DialogBackKeyListener(this));
        }
        return dialog;
    }

    /**
     * Shows error message in the error label.
     *
     * @param errMsg ,the error text is set from the user.
     */
    public final void showError(final String errMsg)
    {
        errorText.setText(errMsg);
        // errMsg must not be null. An empty message hides the error area, and any other text shows
        // it with the error icon.
        if (errMsg.length() == 0)
        {
            errorLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            errorLayout.setVisibility(View.VISIBLE);
            errorIcon.setImageResource(R.drawable.error_icon);
        }

        if (errMsg.length() != 0)
        {
            // A non-empty error disables the second button and records the current text, so the
            // same input cannot be confirmed again unchanged.
            secondButton.setTextColor(Color.GRAY);
            secondButton.setEnabled(false);
            lastValidText = inputField.getText().toString();
        }
        // The input is always re-enabled and the caret moved to the end, whether or not an error
        // is shown.
        setInputEnabled(true);
    }

    /** @return the text of {@link #inputField} */
    public final String getInputText()
    {
        return inputField.getText().toString();
    }

    /**
     * Enables or disables the input field.
     *
     * @param enabled - whether or not edit text should be enabled
     */
    public final void setInputEnabled(final boolean enabled)
    {
        if (inputField != null)
        {
            inputField.setEnabled(enabled);
            if (enabled)
            {
                // focus cursor at the end of text
                inputField.setSelection(inputField.getText().length());
            }
        }
    }

    @Override
    public final String getDialogTag()
    {
        // All instances share this tag, so show(true, ...) dismisses any BasicDialog already open.
        return "basic_dialog";
    }

    /**
     * Sets the state of dialog buttons.
     *
     * @param enabled , if true enable the text buttons else disable them.
     */
    public final void setButtonsEnabled(final boolean enabled)
    {
        if (firstButton != null)
        {
            firstButton.setEnabled(enabled);
            if (!enabled)
            {
                firstButton.setTextColor(Color.GRAY);
            }
            else
            {
                firstButton.setTextColor(Color.WHITE);
            }
        }
        if (secondButton != null)
        {
            // Enabling the second button here does not go through the input checks of
            // updateSecondButton.
            secondButton.setEnabled(enabled);
            if (!enabled)
            {
                secondButton.setTextColor(Color.GRAY);
            }
            else
            {
                secondButton.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Method that receive the id of a dimension and returns its value.
     *
     * @param id is the name of the dimension.
     * @return the total number of pixels
     */
    private int getDimensionPixel(final int id)
    {
        // resources is set in onCreateDialog, so this must not run before it. The float is
        // truncated: 12.7 px becomes 12.
        return ((int) resources.getDimension(id));
    }

    @Override
    protected final View getInputView()
    {
        return inputField;
    }
}
