/*
 * Builds a dialog that collects email recipients for a file, shows each one as a pill in a flow
 * layout, and enables its send button from the typed text or the pill count. onCreateDialog
 * inflates a fresh layout, resets the slot table and the recipient list, wires listener objects
 * that receive this dialog, and starts loading the attachment icon. After that, addRecipient and
 * removeRecipient keep the recipients list, the pill views and the slot table in step. The slot
 * table is static, so its in-use marks are shared by every instance until the next onCreateDialog
 * clears them.
 */
package com.syvovik.client.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import images.ImageLoader;
import core.AppContext;

import com.syvovik.client.DisplayUtils;
import com.syvovik.client.FlowLayout;
import com.syvovik.client.R;
import com.syvovik.client.WrapContentLayoutParams;
import com.syvovik.client.widget.SyvoVikDialog;
import com.syvovik.logic.filesystem.model.File;

import java.util.ArrayList;

public class SendFileDialog extends SyvoVikDialog {
    // View ids available for recipient pills; the second value marks a slot as in use.
    static final int[][] pillSlots = new int[][] {{528, 0},{529, 0},{530, 0},{531, 0},{532, 0},{533, 0},{534, 0},{535, 0},{536, 0},{537, 0}};
    /**
     * Holds addresses in the order they were added, with no exact duplicates; it is replaced by a
     * new empty list on each onCreateDialog.
     */
    ArrayList<String> recipients;
    AutoCompleteTextView addressInput = null;
    /**
     * Holds one pill per recipient ahead of a single trailing child that is not a pill;
     * getRecipientCount and the insert position in addRecipient both rely on that one extra child.
     */
    FlowLayout recipientsLayout;
    EditText nameEdit;
    EditText commentsEdit;
    CheckBox nameCheckBox;
    View.OnClickListener pillClickListener = new PillClickListener(this);
    /**
     * Returned by getInputView; it is set to the address input only when no slot is free or ten
     * recipients are reached, just before hideKeyboard.
     */
    View focusView;
    Button sendButton = null;
    /**
     * Read from the arguments bundle, where it defaults to 0 if missing; the value 101 swaps the
     * title, the checkbox text and the label of the address row.
     */
    int dialogType;
    File file;
    private ImageView attachmentIcon;
    private TextView errorText;
    private LinearLayout errorLayout;
    private TextView attachmentText;
    SendListener callback;
    Button cancelButton;
    View rootView;

    static View findCountView(View view) {
        return view.findViewById(R.id.countTextView);
    }

    /**
     * Frees the slot whose id matches the pill, then drops the pill's tagged address from the list
     * and the pill from the layout. The input is re-enabled whenever fewer than ten recipients
     * remain, even when no pill had that id.
     */
    void removeRecipient(int viewId) {
        TextView pill = (TextView) recipientsLayout.findViewById(viewId);
        if (pill != null) {
            for (int i = 0; i < pillSlots.length; i++) {
                if (pillSlots[i][0] == viewId) {
                    pillSlots[i][1] = 0;
                    break;
                }
            }
            // The tag was set to the address in addRecipient, so indexOf finds the matching entry;
            // a miss gives -1 and leaves the list and the layout as they were.
            int index = recipients.indexOf(pill.getTag().toString());
            if (index >= 0 && index <= recipients.size()) {
                recipients.remove(index);
                recipients.remove(pill.getText());
                recipientsLayout.removeView(pill);
            }
            onRecipientsChanged();
        }
        addressInput.setEnabled(recipients.size() < 10);
    }

    /**
     * Clears the input first, so a duplicate or empty address still empties the field. A new
     * address takes the first free slot id: with 528 and 529 in use, the pill gets 530. If all ten
     * slots are in use, no pill is made and the keyboard is hidden instead.
     */
    void addRecipient(String address) {
        if (addressInput != null) {
            addressInput.setText("");
        }
        // Uses an exact, case-sensitive match, so the same address typed with different case is
        // added as a new recipient.
        for (String existing : recipients) {
            if (existing.equals(address)) {
                return;
            }
        }
        // A null or empty address changes nothing beyond the cleared input.
        if (address != null && address.length() > 0) {
            int pillId = 0;
            for (int i = 0; i < pillSlots.length; i++) {
                if (pillSlots[i][1] == 0) {
                    pillSlots[i][1] = 1;
                    pillId = pillSlots[i][0];
                    break;
                }
            }
            TextView pill = null;
            if (pillId > 0) {
                pill = new TextView(getActivity());
                pill.setText(address);
                pill.setId(pillId);
                WrapContentLayoutParams lp = new WrapContentLayoutParams(-2, -2);
                pill.setEllipsize(TextUtils.TruncateAt.END);
                pill.setSingleLine();
                pill.setMaxWidth(DisplayUtils.dpToPx(180));
                pill.setLayoutParams(lp);
                pill.setBackgroundResource(R.drawable.email_pill);
                pill.setGravity(Gravity.CENTER_VERTICAL);
                int padding = DisplayUtils.dpToPx(5);
                pill.setPadding(padding, 0, padding, 0);
                pill.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
                pill.setTextColor(Color.WHITE);
            }
            if (pill != null) {
                pill.setOnClickListener(pillClickListener);
                pill.setTag(address);
                // Inserting at childCount - 1 keeps the trailing child last: with two pills plus
                // that child (3 children), the new pill goes to index 2.
                recipientsLayout.addView(pill, recipientsLayout.getChildCount() - 1);
                // The address is listed only after its pill exists, so the list and the pills grow
                // together.
                recipients.add(address);
                updateSendButton();
            } else {
                focusView = addressInput;
                hideKeyboard();
            }
        }
    }

    /**
     * The name field is left alone because onCreateDialog keeps it disabled.
     */
    void setControlsEnabled(boolean enabled) {
        setButtonEnabled(cancelButton, enabled);
        setButtonEnabled(sendButton, enabled);
        commentsEdit.setEnabled(enabled);
    }

    void showKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    String getFileName() {
        return file.getName();
    }

    /**
     * Only dialog_type goes into the arguments bundle; the file and the callback are kept only in
     * fields.
     */
    public static SendFileDialog newInstance(int dialogType, File file, SendListener callback) {
        SendFileDialog fragment = newInstance(dialogType, file);
        fragment.callback = callback;
        return fragment;
    }

    public static SendFileDialog newInstance(int dialogType, File file) {
        SendFileDialog fragment = new SendFileDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_type", dialogType);
        fragment.setArguments(bundle);
        fragment.file = file;
        return fragment;
    }

    /**
     * Each call resets the dialog fully: slot marks are cleared, pills are removed, the list is
     * replaced and the fields are emptied. Send starts disabled until updateSendButton sees typed
     * text or a pill.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root view is inflated again for each showing, as the old one keeps its old parent.
        rootView = View.inflate(getActivity(), R.layout.send_by_email_popup, null);
        errorText = (TextView) rootView.findViewById(R.id.errorTextView);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.errorLayout);
        nameEdit = (EditText) rootView.findViewById(R.id.yournameEditText);
        commentsEdit = (EditText) rootView.findViewById(R.id.commenetsEditText);
        sendButton = (Button) rootView.findViewById(R.id.emailSend);
        cancelButton = (Button) rootView.findViewById(R.id.emailCancel);
        attachmentIcon = (ImageView) rootView.findViewById(R.id.attachmentImage);
        attachmentText = (TextView) rootView.findViewById(R.id.attachmentText);
        addressInput = (AutoCompleteTextView) rootView.findViewById(R.id.autoCompleteText);
        recipientsLayout = (FlowLayout) rootView.findViewById(R.id.flowLayout);
        nameCheckBox = (CheckBox) rootView.findViewById(R.id.yournameCheckbox);
        nameCheckBox.setChecked(false);

        dialogType = getArguments().getInt("dialog_type");

        errorText.setText("");
        // Clears in-use marks left by any earlier instance, since the table is static.
        for (int i = 0; i < pillSlots.length; i++) {
            pillSlots[i][1] = 0;
        }
        if (dialogType == 101) {
            TextView title = (TextView) rootView.findViewById(R.id.emailTitleText);
            nameCheckBox.setSelected(false);
            title.setText(R.string.send_link_title);

            nameCheckBox.setText(R.string.send_link_checkbox_title);
            ((TextView) rootView.findViewById(R.id.toAddress)).setText(R.string.file);
        }

        // The sender name comes from the current user and is shown grey and uneditable.
        nameEdit.setText(AppContext.getInstance().getCurrentUser().getUserDisplayName());
        nameEdit.setTextColor(Color.GRAY);
        nameEdit.setEnabled(false);

        // Asks for the contact display name, the email row id and the address column (DATA1) for
        // the autocomplete adapter.
        String[] COLUMNS = new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA1 };

        Cursor query = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, COLUMNS, null, null, null);
        RecipientAdapter adapter = new RecipientAdapter(getActivity(), query);
        addressInput.setAdapter(adapter);
        addressInput.setOnItemClickListener(new AddressItemClickListener(this));

        WrapContentLayoutParams lp = new WrapContentLayoutParams(-2, -2);
        addressInput.setLayoutParams(lp);
        addressInput.setText("");
        addressInput.setEnabled(true);

        // Removes the child just before the last one until a single child is left. With three
        // children it removes index 1, then index 0.
        while (recipientsLayout.getChildCount() > 1) {
            TextView child = (TextView)recipientsLayout.getChildAt(recipientsLayout.getChildCount() - 2);
            recipientsLayout.removeView(child);
        }
        recipients = new ArrayList<String>();

        addressInput.requestFocus();
        addressInput.addTextChangedListener(new AddressTextWatcher(this));
        addressInput.setOnFocusChangeListener(new AddressFocusListener(this));
        addressInput.setOnKeyListener(new AddressKeyListener(this));
        // Posted to run 200 ms later.
        addressInput.postDelayed(new DelayedFocusRunnable(this), 200);

        commentsEdit.setText("");
        commentsEdit.addTextChangedListener(new CommentsTextWatcher(this));
        // Matches what setButtonEnabled(false) would set, until text or a pill enables it.
        sendButton.setEnabled(false);
        sendButton.setTextColor(Color.GRAY);

        if (sendButton != null) {
            sendButton.setOnClickListener(new SendClickListener(this));
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new CancelClickListener(this));
        }

        attachmentText.setText("");
        if (attachmentIcon != null) {
            final ImageView image = attachmentIcon;
            image.setImageDrawable(null);
            // The old image is cleared before loading, and the icon size comes from a resource
            // integer.
            ImageLoader.getInstance().loadIcon(file.getIconName(), getResources().getInteger(R.integer.icon_size), getActivity(), image, new IconLoadCallback(this, image));
        }
        if (attachmentText != null) {
            attachmentText.setText(file.getName());
        }

        Dialog dialog = new Dialog(getActivity(), 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        // The back key can cancel the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public final void showError(String message) {
        errorText.setText(message);
        // A null or empty message hides the error row with INVISIBLE, which keeps its space in the
        // layout.
        errorLayout.setVisibility(message == null || message.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Any typed text or at least one pill enables send. For example, an empty input with one pill
     * (2 children) gives a count of 1, so send is enabled.
     */
    protected final void updateSendButton() {
        setButtonEnabled(this.sendButton, this.addressInput.getText().length() > 0 || getRecipientCount() > 0);
    }
    final void onRecipientsChanged() {
        if (sendButton != null) {
            updateSendButton();
        }
        // From ten recipients on, focus is handed to the input and the keyboard is hidden.
        if (recipients.size() >= 10) {
            focusView = addressInput;
            hideKeyboard();
        }
    }

    private static void setButtonEnabled(Button button, boolean b) {
        button.setEnabled(b);
        button.setTextColor(b ? Color.WHITE : Color.GRAY);
    }

    public final int getRecipientCount() {
        // Subtracts the one trailing child that is not a pill.
        return recipientsLayout.getChildCount() - 1;
    }

    @Override
    protected final View getInputView() {
        // Stays null until addRecipient or onRecipientsChanged sets it.
        return focusView;
    }

    @Override
    public final String getDialogTag() {
        return "send_dialog";
    }

}
