/*
 * Screen that asks for a user name or email and requests a password reset from the server.
 * onCreate loads the layout, and onResume looks up the input and message views and forces the soft
 * keyboard open. resetPassword checks the input, disables the field and button, and posts the
 * entered name to the reset endpoint through the application object. While a request is pending,
 * the loginInProgress flag blocks the back key. The response handler clears that flag, re-enables
 * the controls and shows a success or error line in the shared message area.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {
	/**
	 * Set to true when the reset request is sent and cleared when its response handler runs;
	 * onBackPressed reads it.
	 */
	private boolean loginInProgress;
	private EditText mUsername;
	private TextView mMessageTextView;
	private ImageView mMessageIcon;
	private View mMessageLayout;
	private SyvoVikApplication app;
	public void onBackPressed() {
		
		// Back is ignored while a request is outstanding, so the screen stays open until the
		// response arrives.
		if (!loginInProgress)
			super.onBackPressed();
	}
	
	protected void onResume() {
		// Views are looked up here rather than in onCreate, so showErrorMessage, confirmMessage
		// and resetPassword depend on onResume having run first.
		mUsername = (EditText) findViewById(R.id.editTextUsername);
		mMessageLayout = findViewById(R.id.linearLayoutError);
		mMessageTextView = (TextView) findViewById(R.id.textViewError);
		mMessageIcon = (ImageView) findViewById(R.id.imageViewError);
		if (mUsername != null) {
			mUsername.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		app = (SyvoVikApplication)getApplication();
		
	}
	
	/**
	 * Error and success messages share one layout and differ only in the icon.
	 */
	private void showErrorMessage(String messg) {
		
		mMessageIcon.setImageResource(R.drawable.android_settings_popup_icon_error);
		mMessageLayout.setVisibility(View.VISIBLE);
		mMessageTextView.setText(messg);
	}
	
	private void confirmMessage(String message){
		mMessageIcon.setImageResource(R.drawable.success);
		mMessageLayout.setVisibility(View.VISIBLE);
		mMessageTextView.setText(message);
	}
	
		
	public void gobackScreen(View v){
		finish();
	}
	
	private void hideKeyboard()
	{
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
	
	public void resetPassword(View v){
		mMessageLayout.setVisibility(View.INVISIBLE);
		final Button login = (Button) findViewById(R.id.buttonLogin);
		final EditText emailField = (EditText) findViewById(R.id.editTextUsername);
		
		hideKeyboard();
		// Whitespace-only input counts as empty: three spaces trim to length 0. The field is then
		// cleared.
		if (mUsername.getText().toString().trim().length() == 0)
		{
			showErrorMessage(getString(R.string.emailid_empty));
			mUsername.setText("");
		}
		else 
		{
			if (emailField != null) {
			emailField.setEnabled(false);
			}
			if (login != null)
				login.setEnabled(false);
			loginInProgress = true;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The untrimmed text is what gets sent as the user parameter.
			nameValuePairs.add(new BasicNameValuePair("user", mUsername.getText().toString()));
			app.performHttp("/forgotPassword", 0 , JSONObject.class, nameValuePairs, this, new HttpResponseRunnable<JSONObject>(){
					public void run()
					{						
						// Controls are re-enabled and the flag is cleared before the body is
						// inspected, so they recover even when reading the reply fails.
						if (login != null) {
							login.setEnabled(true);
						}
						if (emailField != null)
							emailField.setEnabled(true);
						loginInProgress = false;
						try {
							// Success needs a status key equal to ok; any other reply shows the
							// server's msg text.
							if (jsonRoot.has("status") && jsonRoot.getString("status").equals("ok")) {															    
								confirmMessage(getString(R.string.reset_password_confirm));
							}
							else
							{
								showErrorMessage(jsonRoot.getString("msg"));
								
							}
						} catch (Exception e) {
							// Any exception here, such as a null jsonRoot or a reply with neither
							// an ok status nor a msg key, is reported as a lost connection.
							showErrorMessage("The Internet connection appears to be offline.");											    
						}
					}
			});
		}
		}
	
		}
