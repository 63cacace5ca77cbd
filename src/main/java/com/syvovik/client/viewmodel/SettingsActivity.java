/*
 * Settings screen for the signed-in account. It shows the user name, a notification toggle, a
 * view-mode-specific directory browser button and an apps popup menu. It fills a storage provider
 * list through a ListStorageProvidersRequest. One onClick handles logout, account deletion with a
 * confirmation popup, the change-password dialog and provider switching, dispatching by view id.
 * Network work either goes through networkQueue or runs as a BackgroundTask with callbacks that
 * receive this activity. Logout and deletion disable the three navigation buttons while their
 * requests run.
 */
package com.syvovik.client.viewmodel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.AppSettings;
import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.DialogManager;
import com.syvovik.client.DisplayUtils;
import com.syvovik.client.FontManager;
import com.syvovik.client.ProviderLoginHelper;
import com.syvovik.client.R;
import com.syvovik.client.viewmodel.navigator.ViewMode;
import com.syvovik.client.widget.AnchoredPopupMenu;
import com.syvovik.client.widget.SyvoVikDialog;
import com.syvovik.client.widget.dialog.PwdDialog;
import com.syvovik.logic.filesystem.FileSystemManager;
import com.syvovik.logic.filesystem.model.StorageProvider;
import com.syvovik.logic.remote.json.dto.StatusDto;
import com.syvovik.logic.remote.json.dto.UserDetailsDto;
import com.syvovik.logic.vab.VabApplication;

import java.util.List;

import callback.RequestCallback;
import imaging.ImageLoader;
import core.AppContext;
import tasks.BackgroundTask;
import tasks.ChangePasswordRequest;
import tasks.DeleteAccountRequest;
import tasks.ListStorageProvidersRequest;
import tasks.LogoutRequest;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
   /*
    * Views.
    */
   PopupWindow deleteConfirmPopup;
   private Button directoryBrowserButton;
   private ImageView highlightView;
   Button syvoVikButton, appsButton;
   private Button logoutButton;
   private Button deleteAccountButton;
   private TextView usernameView;
   private CheckBox notificationCheckBox;
   private View accountLayout;
   /**
    * onClick treats any view with this id as a storage provider entry and casts its tag to
    * StorageProvider. Because the field is a final int with a constant initializer, it can serve
    * as a switch case label.
    */
   private final int storageProviderItemId = 8134659;

   /*
    * State members.
    */
   ProgressDialog progressDialog;
   /**
    * Dismissed through DialogManager in onStop.
    */
   SyvoVikDialog activeDialog = null;
   /**
    * Set when the account layout is clicked. changePassword reports validation problems only
    * through this dialog, so errors go unshown while it is null.
    */
   PwdDialog pwdDialog = null;

   static void finishWithResult(final SettingsActivity activity, final int resultCode) {
      activity.setResult(resultCode);
      activity.finish();
   }

   /**
    * Validates the entered passwords and submits the password change.
    */
   static void changePassword(final SettingsActivity activity, final String oldPassword, final String newPassword,
         final String confirmPassword) {
      // A new password is required. A null confirmation passes this check only when the old
      // password is also null. Example: old "a", new "b", confirm null marks input incomplete. Old
      // null, new "b", confirm null passes, but "b".equals(null) is false, so a mismatch error is
      // shown. Old "a", new "b", confirm "b" submits the request.
      if (newPassword != null && (confirmPassword != null || oldPassword == null)) {
         if (!newPassword.equals(confirmPassword)) {
            if (activity.pwdDialog != null) {
               activity.pwdDialog.showError(activity.getString(R.string.new_password_error));
            }
         } else {
            BackgroundTask changePasswordTask = new ChangePasswordRequest(oldPassword, newPassword);
            RequestCallback<UserDetailsDto> changePasswordCallback = new ChangePasswordCallback(activity, activity);
            // The error callback is attached to the success callback, which is then set on the
            // task, so both outcomes route back to this activity.
            changePasswordCallback.setErrorCallback(new ChangePasswordErrorCallback(activity, activity));
            changePasswordTask.setCallback(changePasswordCallback);
            activity.networkQueue.submit(changePasswordTask, activity);
         }
      } else if (activity.pwdDialog != null) {
         activity.pwdDialog.setInputIncomplete(true);
      }
   }

   @Override
   public void onCreate(final Bundle pSavedInstanceState) {
      super.onCreate(pSavedInstanceState);

      final TextView settingsTitleView = (TextView) findViewById(R.id.settingsTitle);

      // Title styled in code: grey 0x7b7b7b, title typeface, 24dip.
      settingsTitleView.setTextColor(Color.rgb(0x7b, 0x7b, 0x7b));
      settingsTitleView.setTypeface(FontManager.getTitleTypeface());
      settingsTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);

      this.directoryBrowserButton = (Button) findViewById(R.id.buttonDirBrowser);
      this.directoryBrowserButton.setOnClickListener(new DirectoryBrowserClickListener(SettingsActivity.this));
      final ViewMode viewMode = SyvoVikApplication.getInstance().getCache().getViewMode();
      // Each known view mode gets its own button background; any other mode keeps the layout's
      // default.
      switch (viewMode) {
         case LIST:
            this.directoryBrowserButton.setBackgroundResource(R.drawable.android_menubar_button_listview_xml);
            break;
         case FLOW:
            this.directoryBrowserButton.setBackgroundResource(R.drawable.android_menubar_button_flowview_xml);
            break;
         case GRID:
            this.directoryBrowserButton.setBackgroundResource(R.drawable.android_menubar_button_iconview_xml);
            break;
         default:
            break;
      }

      this.highlightView = (ImageView) findViewById(R.id.green_highlight);

      this.syvoVikButton = (Button) findViewById(R.id.buttonSyvoVik);
      this.syvoVikButton.setOnClickListener(new SyvoVikButtonClickListener(SettingsActivity.this));

      this.appsButton = (Button) findViewById(R.id.buttonApps);
      this.appsButton.setOnClickListener(new AppsButtonClickListener(SettingsActivity.this));

      // The highlight starts under the SyvoVik button; moveHighlightUnder re-anchors it to any
      // other button.
      moveHighlightUnder(this.syvoVikButton);

      this.usernameView = (TextView) findViewById(R.id.textViewUsername);
      this.usernameView.setTypeface(FontManager.getTitleTypeface());
      this.usernameView.setTextSize(20f);

      final TextView changePasswordTextView = (TextView) findViewById(R.id.textViewLoginAs);
      changePasswordTextView.setText(getString(R.string.changePassword));
      changePasswordTextView.setTypeface(FontManager.getTextTypeface());
      changePasswordTextView.setTextSize(20f);

      this.logoutButton = (Button) findViewById(R.id.settingsLogout);
      // Logout, delete and account controls are optional in the layout and are only wired when
      // present.
      if (this.logoutButton != null) {
         this.logoutButton.setOnClickListener(this);
      }

      this.deleteAccountButton = (Button) findViewById(R.id.settingsDeleteAccount);
      if (this.deleteAccountButton != null) {
         this.deleteAccountButton.setOnClickListener(this);
      }

      this.accountLayout = findViewById(R.id.settings_account_layout);
      if (this.accountLayout != null) {
         this.accountLayout.setOnClickListener(this);
      }

      this.notificationCheckBox = (CheckBox) findViewById(R.id.notification_checkbox);
      // The saved state is applied before the listener is attached, so setting the initial value
      // does not trigger NotificationCheckedListener.
      this.notificationCheckBox.setChecked(SyvoVikApplication.getInstance().getCache().isNotificationEnabled());
      this.notificationCheckBox.setOnCheckedChangeListener(new NotificationCheckedListener(SettingsActivity.this));

      // Logout and deletion disable these three buttons, so a new creation re-enables them.
      this.directoryBrowserButton.setEnabled(true);
      this.appsButton.setEnabled(true);
      this.syvoVikButton.setEnabled(true);

      // The user name and provider list are only loaded on a fresh start, not while restoring
      // state. The provider request may answer from a valid cache instead of the network.
      if (!isRestoringState()) {
         /*
          * Display the user name.
          */
         this.usernameView.setText(AppContext.getInstance().getCurrentUser().getUserName());
         /*
          * Load the storage providers.
          */
         final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final LinearLayout layout = (LinearLayout) findViewById(R.id.storageProviderContainer);
         layout.setOrientation(LinearLayout.VERTICAL);

         BackgroundTask getProviders = new ListStorageProvidersRequest(
               AppContext.getInstance().getAccountInfo().getAccountId(), FileSystemManager.CacheOption.UseCacheIfValid);
         getProviders.setCallback(new StorageProvidersCallback(this, SettingsActivity.this,layout, inflater));
         networkQueue.submit(getProviders, this);
      }
   } // OnCreate

   @Override
   public final boolean shouldRunOnResume() {
      return true;
   }

   /**
    * Builds a popup with one row per registered VabApplication, each row showing an icon and a
    * name with its description hidden. The popup is anchored to the SyvoVik button. A click on a
    * row goes to MenuItemClickListener with the popup and that app.
    */
   public final void populateApps() {
      final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      final LinearLayout linearLayout = new LinearLayout(this);
      linearLayout.setBackgroundColor(Color.GRAY);
      // A grey background with 1dp padding on the left, right and bottom, and none on top, shows
      // as a thin border around the items.
      final int padding = DisplayUtils.dpToPx(1);
      linearLayout.setPadding(padding, 0, padding, padding);
      final AnchoredPopupMenu popupMenu = new AnchoredPopupMenu(this, linearLayout);
      popupMenu.setOnDismissListener(new PopupDismissListener(this));

      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      final List<VabApplication> apps = AppContext.getInstance().getVabRegistry().getApplications();
      for (final VabApplication vabApp : apps) {
         final View item = inflater.inflate(R.layout.syvovik_menu_item, null);
         final ImageView iconView = (ImageView) item.findViewById(R.id.itemImage);
         ImageLoader
               .getInstance()
               .loadImage(vabApp.getIconName(), this.getResources().getInteger(R.integer.icon_size), this, iconView, new AppIconLoadCallback(this, iconView));
         final TextView titleView = (TextView) item.findViewById(R.id.heading);
         titleView.setText(vabApp.getName());
         titleView.setTypeface(FontManager.getTitleTypeface());
         titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
         final TextView descrView = (TextView) item.findViewById(R.id.description);
         descrView.setVisibility(View.GONE);
         descrView.setTypeface(FontManager.getTextTypeface());
         descrView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
         item.setOnClickListener(new MenuItemClickListener(SettingsActivity.this, popupMenu, vabApp));
         linearLayout.addView(item);
      }
      popupMenu.show(this.syvoVikButton);
   }

   @Override
   public void onClick(final View pV) {
      switch (pV.getId()) {
         // The logged-in and auto-login flags are cleared locally before the logout request runs,
         // so they stay cleared whatever the request returns. This task is executed directly
         // rather than through networkQueue.
         case R.id.settingsLogout:
            this.directoryBrowserButton.setEnabled(false);
            this.appsButton.setEnabled(false);
            this.syvoVikButton.setEnabled(false);
            final AppSettings appSettings = SyvoVikApplication.getInstance().getCache();
            AppSettings.setLoggedIn(false);
            appSettings.setAutoLogin(false);
            BackgroundTask<StatusDto,Void,RequestCallback<StatusDto>> logoutTask = new LogoutRequest();
            logoutTask.setCallback(new LogoutCallback(this, this));
            logoutTask.execute();
            break;
         case R.id.settingsDeleteAccount:
            // The popup takes the full display width and height and is focusable, the fourth
            // PopupWindow argument, so it covers the settings screen.
            final Display display = getWindowManager().getDefaultDisplay();
            final int w = display.getWidth();
            final int h = display.getHeight();
            final View delAccPopUpView;
            Button cancelDelete = null;
            Button performDelete = null;
            View deleteAccountLayout = null;

            delAccPopUpView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                  R.layout.delete_account, null, false);

            if (delAccPopUpView != null) {
               deleteConfirmPopup = new PopupWindow(delAccPopUpView, w, h, true);
               deleteAccountLayout = delAccPopUpView.findViewById(R.id.deleteAccountLayout);
               cancelDelete = (Button) delAccPopUpView.findViewById(R.id.deleteDialog_CancelButton);
               performDelete = (Button) delAccPopUpView.findViewById(R.id.deleteDialog_deleteButton);
               if (performDelete != null) {
                  // The confirm and cancel buttons route back into this same onClick, under their
                  // own ids.
                  performDelete.setOnClickListener(this);
               }
               if (cancelDelete != null) {
                  cancelDelete.setOnClickListener(this);
               }
            }

            // The popup is shown only if the inflated layout contains the delete account layout.
            // Otherwise it is created but never shown.
            if (deleteAccountLayout != null) {
               deleteConfirmPopup.showAtLocation(pV, Gravity.BOTTOM, 0, 0);
            }
            break;

         case R.id.deleteDialog_deleteButton:
            // The progress dialog is shown before the request starts and is handed to
            // DeleteAccountCallback along with this activity.
            final ProgressDialog deletingAccountDialog = new ProgressDialog(this);
            deletingAccountDialog.show();
            this.directoryBrowserButton.setEnabled(false);
            this.appsButton.setEnabled(false);
            this.syvoVikButton.setEnabled(false);
            final BackgroundTask<StatusDto, Void, RequestCallback<StatusDto>> deleteTask = new DeleteAccountRequest();
            deleteTask.setCallback(new DeleteAccountCallback(this, this, deletingAccountDialog));
            deleteTask.execute();
            break;

         case R.id.deleteDialog_CancelButton:
            // Can be null because onStop dismisses the popup and clears the field.
            if (deleteConfirmPopup != null) {
               deleteConfirmPopup.dismiss();
            }
            break;

         case R.id.settings_account_layout:
            // A fresh dialog is created on every click. It is kept in pwdDialog so changePassword
            // can report errors into it.
            this.pwdDialog = PwdDialog.newInstance(new PasswordDialogCallback(SettingsActivity.this));
            DialogManager.getInstance().show(this.pwdDialog, true, this);
            break;

         case storageProviderItemId:
            final StorageProvider provider = (StorageProvider) pV.getTag();
            // Connecting uses ProviderSwitchCallback on success and ProviderLoginFailedCallback on
            // failure.
            new ProviderLoginHelper().connect(provider, this, new ProviderSwitchCallback(this), new ProviderLoginFailedCallback(this));
            break;
         default:
            break;
      }
   }

   /**
    * Moves the highlight to be under the button.
    */
   final void moveHighlightUnder(final Button b) {
      final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.highlightView
            .getLayoutParams();
      // Both rules reuse the existing layout params, so the highlight keeps its other rules while
      // its bottom and left edges follow button b.
      params.addRule(RelativeLayout.ALIGN_BOTTOM, b.getId());
      params.addRule(RelativeLayout.ALIGN_LEFT, b.getId());
      this.highlightView.setLayoutParams(params);
   }

   @Override
   public void onStop() {
      super.onStop();
      // Any dialog and the delete confirmation are closed when the screen stops. The popup field
      // is cleared so the cancel handler skips a popup that is already gone.
      DialogManager.getInstance().dismiss(this.activeDialog);
      if (this.deleteConfirmPopup != null) {
         this.deleteConfirmPopup.dismiss();
         this.deleteConfirmPopup = null;
      }
   }

   @Override
   protected final int getLayoutId() {
      return R.layout.settings;
   }

   @Override
   public void onBackPressed() {
      finish();
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // A cancelled result for request 444 is passed up to the parent as result 445, and this
      // screen closes; all other results go to the base class.
      if ((requestCode == 444) && (resultCode == RESULT_CANCELED)) {
         /*
          * Propagate the cancellation to the parent activity.
          */
         this.setResult(445);
         finish();
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   protected final boolean needsStateCheck() {
      return true;
   }
}
