/*
 * Shows the entry screen that sends the user to sign-in or account creation, both started for a
 * result with request code 0. onCreate clears the stored user and pass when the intent carries
 * action_logout. Then, unless ignoreRemember or create_acc is set, it jumps straight to onSignIn
 * when remember is true and the stored user name is non-empty. A double tap on the logo opens the
 * preferences screen. A child result whose extras contain exitApp finishes this activity as well.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class WelcomeActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) 
			{
				Intent prefActivity = new Intent(WelcomeActivity.this, SyvoVikPreferences.class);
				startActivity(prefActivity);
				
				return false;
			}});

		View logoHandler = (View)findViewById(R.id.welcomeLogo);
		logoHandler.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				detector.onTouchEvent(event);
				// Returning true keeps the logo receiving the rest of each gesture, which the
				// detector needs in order to see a double tap.
				return true;
			}});
		
		Bundle extras = getIntent().getExtras();                    
		if (extras != null) 
		{
			boolean loggedOut=extras.getBoolean("action_logout");
			if(loggedOut)
			{
				resetSharedPreference();
			}
			
			
		}

        if ( ( extras == null ) || ( extras != null && extras.getBoolean("ignoreRemember", false)==false ))
        {
        	if(getIntent().getBooleanExtra("create_acc", false)==false)
        	{
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            	
        		boolean isRemember = prefs.getBoolean("remember", false);
        		String userName = prefs.getString("user", "");
        		
        		// After a logout the user was just reset to empty, so this check fails even when
        		// remember is still true.
        		if ( isRemember && !userName.isEmpty() )
        		{
        			onSignIn(null);
        		}
        	}
        }
	}
	
	public void onSignIn(View v)
	{
	    Intent myIntent = new Intent(this, LoginActivity.class);
	    Bundle extras = getIntent().getExtras();

	    if ( extras != null && extras.getBoolean("ignoreRemember", false) == true )
	    {
	    	myIntent.putExtra("ignoreRemember", getIntent().getExtras().getBoolean("ignoreRemember", false) );	    	
	    }
	    // This recomputes the flag from the copy above; for example, create_acc true with no
	    // ignoreRemember still gives the login screen ignoreRemember true.
	    myIntent.putExtra("ignoreRemember", myIntent.getBooleanExtra("ignoreRemember", false) || getIntent().getBooleanExtra("create_acc", false) );	  
	    startActivityForResult(myIntent,0);
	}
	
	public void onCreateAccount(View v)
	{
	    Intent myIntent = new Intent(this, CreateAccount1Activity.class);
	    startActivityForResult(myIntent,0);
	}
	private void resetSharedPreference()
	{

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	SharedPreferences.Editor editor = prefs.edit();

    	editor.putString("user", "");
    	editor.putString("pass", "");
    	
    	// commit writes synchronously, so the cleared values are stored before the remember check
    	// in onCreate reads them.
    	editor.commit();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (  event.getAction() == KeyEvent.ACTION_UP )
		{
			switch ( keyCode )
			{
			case KeyEvent.KEYCODE_BACK:
	            // Back is consumed on release instead of going to the default handling.
	            return true;
	        default: 
	        	return super.onKeyUp(keyCode, event);		
			}
		}
		else
			return super.onKeyUp(keyCode, event);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( data != null && data.getExtras().containsKey("exitApp") )
        {
			// exit app
			finish();
        }
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

}
