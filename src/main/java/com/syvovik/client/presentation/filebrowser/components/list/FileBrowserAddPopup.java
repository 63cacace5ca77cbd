/*
 * Builds and shows a drop-down popup of "add" actions for the file browser: one row per creatable
 * application, plus a new-folder row when not at the root and a paste row when pasting is allowed.
 * Each row carries a Bundle tag naming its PopupAction. The single click listener reads that tag
 * after the popup is dismissed. New-file clicks go to the static showNewFileDialog, which asks for
 * a name, creates the file through FileFactory and opens it in FileViewActivity. Folder and paste
 * clicks are passed to the caller's ContextualMenuItemsListener, with the current directory from
 * the navigation history.
 */
package com.syvovik.client.presentation.filebrowser.components.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.FileAlreadyExistsException;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.service.vab.VabApplication;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.syvovik.client.presentation.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One instance serves as the click listener for every row it inflates, so the state that show()
 * stores is shared by all later onClick calls.
 */
public class FileBrowserAddPopup implements View.OnClickListener {

    /**
     * Bundle keys shared by show(), which writes each row's tag, and onClick(), which reads it;
     * both sides must use the same key.
     */
    private static final String ACTION_TYPE = "action_type";
    private static final String OPTION_NAME = "option_name";
    private static final String EXTENSION = "extension";
    private static final String CLIPBOARD_ITEM = "clipboard";

    /**
     * Converted once, when the class loads; both the popup width and the anchor offset in
     * showPopup depend on this value.
     */
    private static final int POPUP_WIDTH = DisplayUtil.fromDpToPx(270);

    private static final Logger LOGGER = Logger.getInstance(FileBrowserAddPopup.class);

    private WeakReference<PopupWindow> weakPopup;
    private WeakReference<Activity> weakActivity;
    /**
     * Set on each show() call and only null-checked when used, so a null listener makes the folder
     * and paste rows close the popup and do nothing else.
     */
    private ContextualMenuItemsListener<GenericItem> contextualMenuItemsListener;

    /**
     * Does nothing when activity is null. It shows an error dialog instead of the input dialog
     * when no network is available. A requestCode of -1 opens the new file without a result
     * callback; any other value is passed to startFileStreamingForResult.
     */
    public static void showNewFileDialog(final Activity activity, final String shortDocType, final String ext, final int requestCode) {
        LOGGER.d("showNewFileDialog()");

        if(activity != null) {

            // An empty current-directory name is shown as the localized uploads label in the
            // placeholder text.
            final String destinationDir = SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory().getName();

            final String directoryDestinationPlaceholder = activity.getString(R.string.new_file_saved_in_placeholder,
                    TextUtils.isEmpty(destinationDir) ? activity.getString(R.string.uploads) : destinationDir,
                    SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory().getName());

            if (NetworkUtil.isNetworkAvailable()) {
                DialogProvider dialogProvider = new DialogProvider(activity);

                // The input length limit comes from the provider manager's current maximum
                // filename size.
                dialogProvider.showInputDialog(
                        activity.getString(R.string.title_placeholder, shortDocType),
                        directoryDestinationPlaceholder,
                        null,
                        activity.getString(R.string.input_dlg_create_title),
                        SyvoVikLogic.getInstance().getProviderManager().getCurrentMaxFilenameSize(),
                        new ButtonDialog.DialogListener() {
                            // The file name is the typed text joined to ext with a dot. For
                            // example, "Budget" and "xlsx" give "Budget.xlsx", and that full name
                            // is used to look up the application.
                            public void onPositiveClick(final ButtonDialog bd, final String txt) {
                                try {
                                    final String fileName = txt + "." + ext;
                                    final VabApplication app = SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName(fileName);
                                    Directory currentDirectory = SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory();
                                    // At the root, the navigation directory is not used as the
                                    // parent; a new Directory with its URI set to empty is passed
                                    // to FileFactory instead.
                                    if (SyvoVikLogic.getInstance().getNavigationHistory().isRoot()) {
                                        currentDirectory = new Directory();
                                        currentDirectory.setUri("");
                                    }
                                    final ViewableItem newFile = FileFactory.createNewFile(app, fileName, currentDirectory);
                                    // The dialog is dismissed only after createNewFile returns. If
                                    // the file already exists, the catch keeps the dialog open and
                                    // shows an error inside it, so the user can enter another
                                    // name.
                                    bd.dismiss();
                                    if (requestCode != -1) {
                                        FileViewActivity.startFileStreamingForResult(activity, newFile, false, requestCode);
                                    }
                                    else {
                                        FileViewActivity.startFileStreaming(activity, newFile, false);
                                    }
                                } catch (FileAlreadyExistsException e) {
                                    ((InputDialog) bd).showError(activity.getString(R.string.already_exists_error_msg));
                                }
                            }
                        }
                );
            } else {
                new DialogProvider(activity).showErrorDialog(activity.getResources().getString(2131623970), null);
            }
        }
    }

    public void dismiss() {
        LOGGER.d("dismiss()");
        // Returns quietly if show() was never called or the popup has already been reclaimed.
        if( weakPopup != null && weakPopup.get() != null ) {
            weakPopup.get().dismiss();
        }
    }

    /**
     * Each call replaces the stored popup, activity and listener, so only the most recently shown
     * popup can be dismissed or handle clicks.
     */
    public void show(final Activity activity, final View anchor, List<VabApplication> availableApps, boolean canPaste,
                     ContextualMenuItemsListener<GenericItem> contextMenuListener ) {

        LOGGER.d("show()");

        // The popup is held strongly until it shows; after that the popup and activity are held
        // only weakly, so every later use checks them for null.
        PopupWindow popup = new PopupWindow(activity);
        weakPopup = new WeakReference<>(popup);
        weakActivity = new WeakReference<>(activity);
        contextualMenuItemsListener = contextMenuListener;

        String optionNameString = "";
        Drawable icon = null;

        // Must run after weakPopup is assigned, because configurePopup reads the popup through
        // that reference.
        configurePopup();

        LinearLayout contentView = (LinearLayout) View.inflate(activity, R.layout.file_browser_add_popup_container, null);

        for (VabApplication vabApplication : availableApps) {
            // Applications that cannot create files get no row. The three known ids choose the
            // icon and label for each row.
            if (vabApplication.canCreate()) {

                View inflatedView = View.inflate(activity, R.layout.file_browser_add_popup_row, null);

                if (vabApplication.getId().equals("excel")) {
                    icon = activity.getResources().getDrawable(R.drawable.new_xls_btn_drw);
                    optionNameString = activity.getString(R.string.excel);
                } else if (vabApplication.getId().equals("word")) {
                    icon = activity.getResources().getDrawable(R.drawable.new_word_btn_drw);
                    optionNameString = activity.getString(R.string.word);
                } else if (vabApplication.getId().equals("powerpoint")) {
                    icon = activity.getResources().getDrawable(R.drawable.new_ppt_btn_drw);
                    optionNameString = activity.getString(R.string.ppt);
                }

                TextView optionName = (TextView) inflatedView.findViewById(R.id.optionName);
                ImageView iconView = (ImageView) inflatedView.findViewById(R.id.icon);

                optionName.setText(optionNameString);
                iconView.setImageDrawable(icon);

                // The Bundle tag is what onClick uses to tell rows apart; every inflated row
                // shares this listener.
                inflatedView.setOnClickListener(this);

                Bundle dataBundle = new Bundle();

                dataBundle.putSerializable(ACTION_TYPE, PopupAction.NEW_FILE);
                dataBundle.putString(OPTION_NAME, optionNameString);
                // The application's default extension is stored here and passed on as ext to
                // showNewFileDialog.
                dataBundle.putString(EXTENSION, vabApplication.getDefaultExtension());

                inflatedView.setTag(dataBundle);

                contentView.addView(inflatedView);
            }
        }

        // The new-folder row is left out at the root, so a folder can only be added inside a
        // directory.
        if (!SyvoVikLogic.getInstance().getNavigationHistory().isRoot()) {
            View folderRowView = createRowView(activity, R.drawable.ctx_newfolder_selector, 2131623957);

            Bundle folderDataBundle = new Bundle();
            folderDataBundle.putSerializable(ACTION_TYPE, PopupAction.NEW_FOLDER);

            folderRowView.setTag(folderDataBundle);

            contentView.addView(folderRowView);
        }

        if (canPaste) {
            View pasteRowView = createRowView(activity, R.drawable.ctx_paste_selector, 2131623955);

            Bundle pasteDataBundle = new Bundle();
            pasteDataBundle.putSerializable(ACTION_TYPE, PopupAction.PASTE);
            pasteDataBundle.putSerializable(CLIPBOARD_ITEM, canPaste);

            pasteRowView.setTag(pasteDataBundle);

            contentView.addView(pasteRowView);
        }

        showPopup( popup, anchor, contentView );
    }

    /**
     * Inflates the same row layout used for the application rows. The caller must still set a tag,
     * because onClick casts the tag to a Bundle.
     */
    private View createRowView(Context context, int drawableId, int textId) {

        View inflatedView = View.inflate(context, R.layout.file_browser_add_popup_row, null);

        ImageView icon = (ImageView) inflatedView.findViewById(R.id.icon);
        TextView optionName = (TextView) inflatedView.findViewById(R.id.optionName);

        icon.setImageDrawable(context.getResources().getDrawable(drawableId));
        optionName.setText(context.getString(textId));
        inflatedView.setOnClickListener(this);

        return inflatedView;
    }

    private void configurePopup() {
        PopupWindow popup = weakPopup.get();
        if( popup != null ) {
            popup.setWidth(POPUP_WIDTH);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setTouchable(true);
            popup.setFocusable(true);
            // Focusable together with outside-touchable lets a tap outside the popup or the back
            // key close it.
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(SyvoVikApplication.getInstance().getResources().getDrawable(R.drawable.alert_bg));
        }
    }

    private void showPopup( PopupWindow popup, View anchor, View contentView ) {
        if( popup != null ) {
            popup.setContentView(contentView);
            // Right-aligns the popup with the anchor's right margin edge. showAsDropDown places
            // the popup's left edge at the anchor's left plus the offset. For example, with a
            // width of 540px, an anchor 96px wide and a 16px right margin, the offset is -428. The
            // popup then ends 112px right of the anchor's left, which is its right edge plus the
            // margin.
            int offset = -POPUP_WIDTH + anchor.getWidth() + ((ViewGroup.MarginLayoutParams)anchor.getLayoutParams()).rightMargin;

            popup.showAsDropDown( anchor, offset, 0 );
        }
    }

    @Override
    public void onClick(View v) {
        // The popup is closed before the action is handled, so the following dialog or listener
        // callback appears without it.
        if( weakPopup.get() != null ) {
            weakPopup.get().dismiss();
        }

        // If the activity has been reclaimed, the click only dismisses the popup.
        final Activity activity = weakActivity.get();
        if( activity != null ) {
            Bundle dataBundle =(Bundle)v.getTag();
            PopupAction action = (PopupAction)dataBundle.get(ACTION_TYPE);
            LOGGER.d( "onClick(action=%s)", action.name() );
            switch( action ) {
                case NEW_FILE:
                    // Passing -1 opens the new file with plain startFileStreaming, without a
                    // result callback.
                    FileBrowserAddPopup.showNewFileDialog(weakActivity.get(), dataBundle.getString(OPTION_NAME), dataBundle.getString(EXTENSION), -1);
                    break;
                case PASTE:
                    if (contextualMenuItemsListener != null) {
                        contextualMenuItemsListener.onMenuItemSelected(ContextualMenuItemsListener.ContextualMenuItem.PASTE, SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory());
                    }
                    break;
                case NEW_FOLDER:
                    if (contextualMenuItemsListener != null) {
                        contextualMenuItemsListener.onMenuItemSelected(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR, SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory());
                    }
                    break;
            }
        }
    }

    /**
     * The kinds of row the popup can show; the value is stored in each row's Bundle under
     * ACTION_TYPE.
     */
    private static enum PopupAction {
        NEW_FILE,
        NEW_FOLDER,
        PASTE
    }
}
