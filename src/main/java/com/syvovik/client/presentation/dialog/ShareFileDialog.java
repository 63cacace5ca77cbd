/*
 * Builds a share dialog for the file held in the static sharedFile field, or falls back to the
 * superclass dialog and dismisses itself in onActivityCreated when no file is set. A To field, a
 * comment field and a checkbox are read by callers through the public getters. Sharing permissions
 * decide whether the checkbox and the extra data section can be used. Pressing the positive button
 * shows a progress overlay, hides any old error, locks every input and notifies the listener.
 * showError is the way back: it removes the overlay, unlocks the inputs and shows the message.
 */
package com.syvovik.client.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.syvovik.client.presentation.widget.NetworkImageView;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.util.Arrays;
import java.util.regex.Pattern;

public class ShareFileDialog extends ButtonDialog {

    private static final int MAX_RECIPIENTS = 10;
    /**
     * The possessive run splits on any mix of commas, semicolons and whitespace (\s already covers
     * newline), so "a, b;\nc" gives three recipients.
     */
    private Pattern sepPattern = Pattern.compile("[,\\s;\\n]++");
    /**
     * Static, so it is shared by every instance and must be set before the dialog is created;
     * while it is null the plain superclass dialog is shown and then dismissed.
     */
    public static ViewableItem sharedFile;
    private MultiAutoCompleteTextView toText;
    private CheckBox canEdit;
    private EditText bodyText;
    private ViewGroup errLayout;
    private RelativeLayout otherData;
    private ViewGroup parentView;
    private Button posButton, negButton;
    private PopupWindow popupWindow;
    private ImageView moreInfoImage;
    /**
     * Keeps the permission result, so that setControlsEnabled(true) after an error does not turn a
     * checkbox back on when permissions disabled it.
     */
    private boolean canEditAllowed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog result;
        if (sharedFile == null) {
            result = super.onCreateDialog(savedInstanceState);
        } else {
            // The superclass is still called, but its dialog is discarded and replaced by the one
            // from the builder.
            super.onCreateDialog(savedInstanceState);
            // args is read below without a null check, so the dialog must be created with an
            // arguments bundle.
            Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            parentView = (ViewGroup) View.inflate(getActivity(), R.layout.share_file_dialog_lt, null);
            otherData = (RelativeLayout) parentView.findViewById(R.id.otherData);
            builder.setView(parentView);
            result = builder.create();
            // set animations
            result.getWindow().getAttributes().windowAnimations = 2131558406;
            initMoreInfoView(parentView);
            String text = args.getString("posButtonTitle");
            posButton = (Button) parentView.findViewById(R.id.msg_dialog_pos);
            // A missing or empty posButtonTitle keeps the label set in the layout.
            if (!TextUtils.isEmpty(text)) {
                posButton.setText(text);
            }

            posButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Errors are hidden and inputs locked before the listener runs, so a second
                    // tap cannot fire while the share is pending.
                    ProgressHud.instance().showProgressHud(2131624000, (ViewGroup) parentView.getParent());
                    hideError();
                    setControlsEnabled(false);
                    if (listener != null) {
                        listener.onPositiveClick(ShareFileDialog.this);
                    }
                }

            });
            posButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.submit_button_drw));

            negButton = (Button) parentView.findViewById(R.id.msg_dialog_neg);
            negButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Tracker.get().add("Result", Tracker.Result.Cancel.toString())
                            .logEventWithParams("ShareDialog.CancelButton");
                    if (listener != null) {
                        listener.onNegativeClick(ShareFileDialog.this);
                    }

                }

            });

            // Must run after posButton is assigned, because it disables the button and its text
            // watcher toggles it.
            initShareFileSpecifics(parentView);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (sharedFile == null) {
            LOGGER.w("No file available. Dismissing dialog.");
            dismiss();
        }
    }

    private void initMoreInfoView(View parent) {
        popupWindow = new PopupWindow(getActivity());
        popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_global));

        // The popup is 200 by 90 dp; the sizes are kept in pixels because the click handler also
        // uses them to place it.
        final int popupWidth = DisplayUtil.fromDpToPx(200);
        final int popupHeight = DisplayUtil.fromDpToPx(90);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // An alpha of 197 out of 255 leaves the popup background partly transparent.
        popupWindow.getBackground().setAlpha(197);
        View contentView = View.inflate(getActivity(), R.layout.popup_content, null);
        TextView contextTextView = (TextView) contentView.findViewById(R.id.content);
        contextTextView.setMovementMethod(LinkMovementMethod.getInstance());
        popupWindow.setContentView(contentView);
        moreInfoImage = (ImageView) parent.findViewById(R.id.moreInfoImg);
        moreInfoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                moreInfoImage.getLocationInWindow(location);
                // The popup is moved left by three quarters of its width and placed above the
                // icon. For example, with the icon at (400, 600), 48 px tall, and the popup 400 by
                // 180 px: x = 400 - 300 = 100 and y = 600 - 180 - 24 = 396.
                popupWindow.showAtLocation(moreInfoImage, Gravity.NO_GRAVITY, location[0] - Double.valueOf(popupWidth * 0.75).intValue(), location[1] - popupHeight - moreInfoImage.getHeight() / 2);
                // track help popup open event
                Tracker.get().logEventWithParams("ShareDialog.Help");
            }
        });
    }

    private void initShareFileSpecifics(View parent) {
        toText = (MultiAutoCompleteTextView) parent.findViewById(R.id.toText);
        bodyText = (EditText) parent.findViewById(R.id.commentsBody);
        canEdit = (CheckBox) parent.findViewById(R.id.ccCanEdit);

        NetworkImageView attachIcon = (NetworkImageView) parent.findViewById(R.id.attachImg);
        TextView attachText = (TextView) parent.findViewById(R.id.attachName);
        errLayout = (ViewGroup) parent.findViewById(R.id.errLayout);
        ScrollView container = (ScrollView) parent.findViewById(R.id.content);
        // Without share permission the checkbox is unchecked and locked. With share permission but
        // no email-link permission, the extra data section is hidden as well.
        if (!sharedFile.getPermissions().canShareFile()){
            canEdit.setChecked(false);
            canEdit.setEnabled(false);
        }
        else if (!sharedFile.getPermissions().canEmailLink()){
            otherData.setVisibility(View.GONE);
            canEdit.setChecked(false);
            canEdit.setEnabled(false);
        }
        canEditAllowed = sharedFile.getPermissions().canShareFile() && sharedFile.getPermissions().canEmailLink();
        container.setVerticalScrollBarEnabled(false);
        container.setHorizontalScrollBarEnabled(false);

        // Sending stays off until the To field holds some text.
        posButton.setEnabled(false);

        toText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the field at ten recipients. Once inserted text leaves exactly ten tokens
                // and ends in a separator, a zero-length filter blocks further typing, while
                // deletions still go through. A leading separator yields an empty first token, and
                // that token counts toward the ten.
                if ((sepPattern.split(s.toString()).length == MAX_RECIPIENTS) && (count != 0)) {
                    if (sepPattern.matcher(String.valueOf(s.charAt(s.length() - 1))).matches()) {
                        InputFilter[] FilterArray = new InputFilter[1];
                        FilterArray[0] = new InputFilter.LengthFilter(0);
                        toText.setFilters(FilterArray);
                    }
                } else if ((toText.getFilters() != null) && (toText.getFilters().length != 0)) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(2000);
                    toText.setFilters(FilterArray);
                }

                // Any non-empty text enables sending, even text made only of separators.
                if (!TextUtils.isEmpty(s)) {
                    posButton.setEnabled(true);
                } else {
                    posButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        attachText.setText(sharedFile.getNameWithoutExtension());
        attachIcon.setNetworkBitmap(sharedFile.getIconName());
    }

    public String getCommentsText() {
        return bodyText.getText().toString();
    }

    /**
     * Leading and trailing separators add nothing: the empty first element that a leading
     * separator or an empty field gives is dropped. The addresses are not checked here.
     */
    public String[] getRecipients() {
        // Pattern.split drops trailing empty strings but keeps a leading one. " a;b " gives ["",
        // "a", "b"], which becomes ["a", "b"]; an empty field gives [""], which becomes an empty
        // array.
        String[] recipients = sepPattern.split(toText.getText());
        return recipients.length > 0 && recipients[0].isEmpty()
                ? Arrays.copyOfRange(recipients, 1, recipients.length) : recipients;
    }

    public boolean isDontShareOriginalChecked() {
        // Uses the checkbox's own visibility. Each call also logs a Yes or No analytics event, so
        // calling it twice logs twice.
        boolean sendACopy = canEdit.getVisibility() == View.VISIBLE && canEdit.isChecked();
        if (sendACopy) {
            Tracker.get().add("Send a Copy", Tracker.SendaCopy.Yes.toString())
                    .logEventWithParams("ShareDialog.OnlySendCopy");
        } else {
            Tracker.get().add("Send a Copy", Tracker.SendaCopy.No.toString())
                    .logEventWithParams("ShareDialog.OnlySendCopy");
        }
        return sendACopy;
    }

    private void setControlsEnabled(boolean enabled) {
        // The checkbox is enabled only when both the caller and the permissions allow it.
        if (canEdit != null) {
            canEdit.setEnabled(enabled && canEditAllowed);
        }
        bodyText.setEnabled(enabled);
        toText.setEnabled(enabled);
        posButton.setEnabled(enabled);
        negButton.setEnabled(enabled);
    }

    public void showError(String errorMessage) {
        // Hide spinner and enable all inputs for retry.
        ProgressHud.instance().hideProgressHud((ViewGroup) parentView.getParent());
        setControlsEnabled(true);

        // The message stays visible until the next positive click calls hideError.
        errLayout.setVisibility(View.VISIBLE);
        TextView tView = (TextView) errLayout.findViewById(R.id.msgError);
        tView.setText(errorMessage);
    }

    private void hideError() {
        errLayout.setVisibility(View.GONE);
    }
}
