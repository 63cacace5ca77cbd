/*
 * Makes a multi-recipient text field that suggests email addresses from the device contacts as the
 * user types, with recipients split by commas. The nested adapter is backed by a contacts cursor
 * that is opened at construction, closed when the view leaves the window and queried again when it
 * returns. Each typed fragment is matched through the contacts email filter URI on a background
 * thread, and a picked row is turned into its address. In layout editor previews no adapter is
 * attached.
 */
package com.syvovik.client.presentation.sharedfiles;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.util.DisplayUtil;

public class EmailRecipientView extends MultiAutoCompleteTextView {



    public EmailRecipientView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EmailRecipientView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmailRecipientView(final Context context) {
        super(context);
        init();
    }

    /**
     * Suggestions start after one typed character, and a tap moves the cursor to the end so new
     * recipients are appended after the existing ones.
     */
    private void init() {
        if (!isInEditMode()) {
            setAdapter(getContactsAdapter());
            setThreshold(1);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(getText().length());
                }
            });
            setTokenizer(new CommaTokenizer());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every programmatic text change also puts the cursor at the end of the text.
        super.setText(text, type);
        setSelection(getText().length());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queries the contacts again if the cursor was released on a previous detach.
        if (getAdapter() instanceof CursorAdapter && ((CursorAdapter) getAdapter()).getCursor() == null) {
            setAdapter(getContactsAdapter());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the cursor currently held by the adapter.
        if (getAdapter() instanceof CursorAdapter) {
            ((CursorAdapter) getAdapter()).changeCursor(null);
        }
    }

    /**
     * Queries name, row id and address for every contact email row whose address is not null,
     * unsorted, and wraps the cursor in a new adapter; CursorAdapter needs the _id column, which
     * is why it is in the projection.
     */
    private ContactsAdapter getContactsAdapter(){
        final String[] projections = new String[] { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA };
        final Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projections, ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL", null, null);

        return new ContactsAdapter(getContext(), cursor);
    }



    /**
     * Draws each cursor row as a name and address pair and runs the filtering queries against the
     * contacts provider.
     */
    static class ContactsAdapter extends CursorAdapter {
        /**
         * Shared character budget for the name and the address shown in one row.
         */
        private static int MAX_CHARACTERS = 50;

        private Context mContext;

        public ContactsAdapter(Context context, Cursor c) {
            super(context, c);
            mContext = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View inflatedView = inflater.inflate(R.layout.contact_row, null);
            if(inflatedView != null) {

                TextView contactName = (TextView) inflatedView.findViewById(R.id.contactName);
                TextView contactEmailId = (TextView) inflatedView.findViewById(R.id.emailId);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int paddingDp = 3;
                int padding = DisplayUtil.fromDpToPx(paddingDp);
                params.setMargins(padding, padding, padding, padding);

                contactName.setLayoutParams(params);
                int minWidth = DisplayUtil.fromDpToPx(100);
                contactName.setMinimumWidth(minWidth);
                contactName.setTextColor(Color.BLACK);

                contactEmailId.setLayoutParams(params);
                contactEmailId.setMinimumWidth(minWidth);
                contactEmailId.setTextColor(Color.BLACK);
            }

            return inflatedView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView contactName = (TextView) view.findViewById(R.id.contactName);
            TextView contactEmailId = (TextView) view.findViewById(R.id.emailId);

            String cName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
            String cEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

            // Null name or address become empty strings, so the length checks below cannot fail on
            // null.
            cName = cName == null ? "" : cName;
            cEmail = cEmail == null ? "" : cEmail;

            contactName.setText(cName);
            contactEmailId.setTag(cEmail);

            // The address is limited to the characters the name leaves: a 20-character name leaves
            // 50 - 20 = 30, so a longer address is cut to 30; a name of 50 or more hides the
            // address, whose full value stays in the tag.
            if(cName.length() < MAX_CHARACTERS) {
                int maxLen = MAX_CHARACTERS - cName.length();
                contactEmailId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
                contactEmailId.setEllipsize(TextUtils.TruncateAt.END);
                contactEmailId.setVisibility(View.VISIBLE);
            } else {
                contactEmailId.setVisibility(View.GONE);
            }
            contactEmailId.setText(cEmail);

        }

        @Override
        public String convertToString(Cursor cursor) {
            // The column is looked up by name because the two queries list their columns in
            // different orders; the address, not the name, is what gets inserted into the field
            // when a suggestion is picked.
            final int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            return cursor.getString(columnIndex);
        }

        @Override public FilterQueryProvider getFilterQueryProvider() {
            return super.getFilterQueryProvider();
        }

        /**
         * A filter query provider set on the adapter takes precedence. Otherwise the typed
         * fragment is URI-encoded and appended to the email filter URI, so the provider does the
         * matching; a null constraint returns null, giving no rows.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            FilterQueryProvider filter = getFilterQueryProvider();
            if (filter != null) {
                return filter.runQuery(constraint);
            }

            final String[] projections = new String[] { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email._ID };
            if (constraint != null) {
                final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
                cursor = mContext.getContentResolver().query(uri, projections, null, null, null);
            }

            return cursor;
        }
    }
}
