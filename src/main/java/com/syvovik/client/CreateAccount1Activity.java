/*
 * Runs the first account-creation step: it sends the typed username and password to the server's
 * "/registerUser" call and, on success, opens CreateAccount2Activity with the credentials and the
 * returned session id and secret. onCreate sets up fonts and the login button, then calls
 * restore(). restore() re-enables the controls and, when the screen was opened with extras, fills
 * in the fields and turns on the forward arrow. registerUser() disables the controls while the
 * request runs, and its callback either shows an error and re-enables them, or saves preferences
 * and moves on. The loginInProgress flag is shared by the request path and onBackPressed.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount1Activity extends Activity {

	
	/**
	 * Set when a registration request starts and cleared only on the error and exception paths;
	 * while it is set, the back button does nothing, so the user cannot leave in the middle of a
	 * request.
	 */
	private boolean loginInProgress=false;
	@Override
	public void onBackPressed() {
		if(!loginInProgress)
			openPrevAcitivity();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.create_account);
    	
    	SyvoVikApplication app = (SyvoVikApplication)getApplication();	
    	loginInProgress=false;
    	

    	((TextView)findViewById(R.id.textViewError)).setTypeface(app.getTypeface());
    	((EditText)findViewById(R.id.editTextUsername)).setTypeface(app.getTypeface());
    	((EditText)findViewById(R.id.editTextPassword)).setTypeface(app.getTypeface());
    	((TextView)findViewById(R.id.checkBoxRememberMe)).setTypeface(app.getTypeface());
    	
    	// Runs before the button listener is attached, so the controls are enabled and the
    	// remember checkbox and any extras are applied before the first tap.
    	restore();
    	final Button button = (Button)findViewById(R.id.buttonLogin);
    	button.setOnClickListener(
    		    new OnClickListener() {
    		        public void onClick(View v) {
    		        	registerUser();
    		        }
    		    }
    		);

    	// Asks for the soft keyboard to be shown whenever this window gets focus.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
	public void registerUser() {
		final Button button = (Button)findViewById(R.id.buttonLogin);
		final EditText textUsername = (EditText)findViewById(R.id.editTextUsername);
		final EditText textPassword = (EditText)findViewById(R.id.editTextPassword);
		final CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
		loginInProgress=true;
		
		((TextView)findViewById(R.id.textViewError)).setText("");
		((ImageView)findViewById(R.id.imageViewError)).setBackgroundDrawable(null);

		// Disabling every input stops a second tap from sending a second request; the error branch
		// or restore() turns them back on.
		button.setEnabled(false);
		textUsername.setEnabled(false);
		textPassword.setEnabled(false);
		checkRemember.setEnabled(false);
		try
		{
		    InputMethodManager inputManager = (InputMethodManager) 
		            getSystemService(Context.INPUT_METHOD_SERVICE); 
	
		    // getCurrentFocus() returns null when no view has focus, and the catch keeps that
		    // NullPointerException from stopping the registration.
		    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		final String username = textUsername.getText().toString();
		// Both values are stored on the application before the server answers, so they are set
		// even when registration then fails.
		app.setUsername(username);
		app.setDropbox(username);
		
		final String password = textPassword.getText().toString();
		final boolean remember = checkRemember.isChecked();
		nameValuePairs.add(new BasicNameValuePair("user", username));
        nameValuePairs.add(new BasicNameValuePair("pass", password));

		// The callback reads jsonRoot, a field of HttpResponseRunnable that holds the parsed
		// reply, and runs on the UI thread's views directly.
		app.performHttp("/registerUser", 1, JSONObject.class, nameValuePairs, this, new HttpResponseRunnable<JSONObject>() {
			public void run() {
				try
				{
					
					// A successful response carries the session secret, so only error responses are logged in full
					Log.v("SyvoVik", jsonRoot.has("error") ? jsonRoot.toString() : "registerUser succeeded");
					if (jsonRoot.has("error")) {
						if (jsonRoot.has("validationErrors") && jsonRoot.getJSONArray("validationErrors") != null) {
							// Only the first validation error is shown; for example
							// [{"field":"user","message":"taken"}] displays "user: taken".
							JSONObject obj = jsonRoot.getJSONArray("validationErrors").getJSONObject(0);
							if (obj.getString("field") != null) {
								((TextView)findViewById(R.id.textViewError)).setText(obj.getString("field") + ": " + obj.getString("message"));
								((ImageView)findViewById(R.id.imageViewError)).setBackgroundResource(R.drawable.android_settings_popup_icon_error);
							}
						} else {
							((TextView)findViewById(R.id.textViewError)).setText(jsonRoot.getString("msg"));
							((ImageView)findViewById(R.id.imageViewError)).setBackgroundResource(R.drawable.android_settings_popup_icon_error);
						}
						// The controls are re-enabled inline instead of through restore(), so the
						// values the user typed stay in the fields.
						loginInProgress=false;
						button.setEnabled(true);
						textUsername.setEnabled(true);
						textPassword.setEnabled(true);
						checkRemember.setEnabled(true);
						return;
					}
					// Persist prefs
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					final SharedPreferences.Editor editor = prefs.edit();
					// With remember unchecked, empty strings are written, which erases any
					// credentials saved earlier.
					editor.putBoolean("remember", remember);
					editor.putString("user", remember ? username : "");
					editor.putString("pass", remember ? password : "");					
					editor.commit();
					
					// getString throws JSONException when a key is missing, so a reply with
					// neither "error" nor "sessionId" ends in the catch below as "Unexpected
					// response from the server."
					String sessionId = jsonRoot.getString("sessionId");
					String sessionSecret = jsonRoot.getString("sessionSecret");

					((TextView)findViewById(R.id.textViewError)).setText("");
					((ImageView)findViewById(R.id.imageViewError)).setBackgroundDrawable(null);
					
					//Go to the next create account activity
					Intent intent = new Intent(CreateAccount1Activity.this, CreateAccount2Activity.class);
					intent.putExtra("syvovikUsername", username);
					intent.putExtra("syvovikPassword", password);
					intent.putExtra("sessionId", sessionId);
					intent.putExtra("sessionSecret",sessionSecret);
		    		// The result is set before the next screen starts, and this activity is not
		    		// finished, so it stays on the back stack under step two.
		    		CreateAccount1Activity.this.setResult(RESULT_OK,intent);
					startActivity(intent);
					
				}
				catch(Exception e)
				{
					((TextView)findViewById(R.id.textViewError)).setText(e instanceof JSONException ? "Unexpected response from the server." : "The Internet connection appears to be offline.");
					((ImageView)findViewById(R.id.imageViewError)).setBackgroundResource(R.drawable.android_settings_popup_icon_error);
					Log.e("SyvoVik", e.getMessage(), e);

					loginInProgress=false;
					// restore() re-enables the controls and also re-applies any launch extras to
					// the username and password fields.
					restore();
				}
			}
		});
    }
	
	/**
	 * Hides the soft keyboard of whichever view has focus; it has no try block, so any exception
	 * reaches the caller.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) 
		        getSystemService(Context.INPUT_METHOD_SERVICE); 

		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
	
	/**
	 * Used by both the back button and the back arrow: it closes this screen and opens
	 * WelcomeActivity with "create_acc" set to true.
	 */
	private void openPrevAcitivity() {
		hideKeyboard();
		finish();
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.putExtra("create_acc", true);
		startActivity(intent);
	}
	
	/**
	 * Resets the screen to an editable state and chooses the arrow images and listeners based on
	 * whether the activity was launched with extras.
	 */
	private void restore() {
		final EditText textUsername = (EditText)findViewById(R.id.editTextUsername);
		final EditText textPassword = (EditText)findViewById(R.id.editTextPassword);
		final CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
		final Button button = (Button)findViewById(R.id.buttonLogin);
		
		
		 ImageView fwdArrow = (ImageView) findViewById(R.id.reg_arrow_right);
		 ImageView backArrow = (ImageView) findViewById(R.id.reg_arrow_left);
		
		
		button.setEnabled(true);
		textUsername.setEnabled(true);
		textPassword.setEnabled(true);
		checkRemember.setEnabled(true);
		
		// Defaults to false when no preference has been saved yet.
		boolean remember = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("remember", false);
		checkRemember.setChecked(remember);
		
		// CreateAccount2Activity sends the user back here with the credentials and session extras
		// attached.
		Bundle bundle = getIntent().getExtras();
		
		
		
		
		if(backArrow != null)
		{
			backArrow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openPrevAcitivity();
					
				}
				
			});
		}
		
		// Any extras at all select this branch; keys that are missing give null from
		// Bundle.getString.
		if(bundle != null)
		{
		
			final String uName = bundle.getString("syvovikUsername");
			final String psswd = bundle.getString("syvovikPassword");
			final String sessionId = bundle.getString("sessionId");
			final String sessionSecret = bundle.getString("sessionSecret");
			
			textUsername.setText(uName);
			textPassword.setText(psswd);
			
			// The active forward arrow reopens step two with the stored session, without sending
			// another registration request.
			if(fwdArrow != null)
			{
				fwdArrow.setImageResource(R.drawable.registration_arrow_right_active);
				fwdArrow.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CreateAccount1Activity.this,CreateAccount2Activity.class);
						intent.putExtra("syvovikUsername", uName);
						intent.putExtra("syvovikPassword", psswd);
						intent.putExtra("sessionId", sessionId);
						intent.putExtra("sessionSecret",sessionSecret);
						
						startActivity(intent);
					}
					
				});
			}
			
			if(backArrow != null)
				backArrow.setImageResource(R.drawable.registration_arrow_left_active);
			
		}
		else
		{
			// Without extras the forward arrow has no listener, so the login button is the only
			// way forward.
			if(fwdArrow != null)
				fwdArrow.setImageResource(R.drawable.registration_arrow_right_inactive);
			
			if(backArrow != null)
				backArrow.setImageResource(R.drawable.registration_arrow_left_active);
		}
		
	}
}
