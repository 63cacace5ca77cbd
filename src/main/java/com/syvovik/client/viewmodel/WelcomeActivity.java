/*
 * Welcome screen with sign-in and create-account buttons styled in code as white, 18dip text.
 * Touches on the logo are handed to LogoTouchListener together with a GestureDetector driven by
 * WelcomeGestureListener. An info button has its own listener. The static helper builds a
 * confirmation dialog for changing the server URL, with a cancel button and an OK button, each
 * with its own listener.
 */
package com.syvovik.client.viewmodel;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;

import com.syvovik.client.DialogManager;
import com.syvovik.client.R;
import com.syvovik.client.widget.dialog.BasicDialog;

import logging.Logger;

public class WelcomeActivity extends BaseActivity {
   /**
    * Package-visible and static so that helper classes in this package can share the logger.
    */
   static final Logger log = Logger.getLogger(WelcomeActivity.class);

   static void showChangeServerUrlDialog(final WelcomeActivity activity) {
      final ChangeServerUrlCancelListener cancelListener = new ChangeServerUrlCancelListener(activity);
      final ChangeServerUrlConfirmListener confirmListener = new ChangeServerUrlConfirmListener(activity);
      // Labels and listeners are given in pairs: cancel first, then OK.
      final BasicDialog dialog = BasicDialog.newInstance(activity.getString(R.string.change_server_url_title),
            activity.getString(R.string.change_server_url_message), 2, activity.getString(R.string.cancel), cancelListener,
            activity.getString(R.string.ok), confirmListener);
      DialogManager.getInstance().show(dialog, false, activity);
   }

   @Override
   public void onCreate(final Bundle pSavedInstanceState) {
      super.onCreate(pSavedInstanceState);
      final Button signInButton = (Button) findViewById(R.id.buttonSignIn);
      signInButton.setText(getResources().getString(R.string.signin));
      signInButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      signInButton.setTextColor(Color.WHITE);
      signInButton.setOnClickListener(new SignInClickListener(WelcomeActivity.this));

      final Button createAccountButton = (Button) findViewById(R.id.buttonCreateAccount);
      createAccountButton.setText(getResources().getString(R.string.create_account));
      createAccountButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      createAccountButton.setTextColor(Color.WHITE);
      createAccountButton.setOnClickListener(new CreateAccountClickListener(WelcomeActivity.this));

      // The detector is built once per creation and shared with the logo listener, which forwards
      // the logo's touch events to it.
      final GestureDetector gestureDetector = new GestureDetector(this, new WelcomeGestureListener(WelcomeActivity.this));
      final View logo = findViewById(R.id.welcomeLogo);
      logo.setOnTouchListener(new LogoTouchListener(WelcomeActivity.this, gestureDetector));

      final Button infoButton = (Button) findViewById(R.id.iButton);
      infoButton.setOnClickListener(new InfoButtonClickListener(WelcomeActivity.this));
   }

   @Override
   protected final int getLayoutId() {
      return R.layout.welcome;
   }
}
