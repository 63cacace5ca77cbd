/*
 * Runs the second account-creation step, where the user picks a storage provider. onCreate copies
 * the session id, secret, username and password from the launching intent into the application's
 * SessionData, and it starts loading provider icons into the container. Each icon is tagged with
 * its provider id, and onClick routes a tagged view to registerProvider. After registration
 * succeeds, the back stack is cleared and LoginActivity starts with "performLogin" set. Back
 * navigation rebuilds step one's intent with the same extras.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.SyvoVikApplication.SyvoVikStorageProvider;
import com.syvovik.client.SyvoVikApplication.SessionData;
import com.syvovik.client.ImageBank.ImageRequestRunnable;

public class CreateAccount2Activity extends Activity implements OnClickListener{

	private ImageView fwdBtn,backBtn;
	/**
	 * These stay null when the layout has no such views, which is why every use is guarded.
	 */
	private TextView getDropBox = null;
	private View getDropBoxLine = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account2);
		// Called before the arrow fields are assigned; it only needs the provider container from
		// the layout.
		updateStorageProviders();
		
		fwdBtn = (ImageView)findViewById(R.id.reg_arrow_right);
		backBtn = (ImageView)findViewById(R.id.reg_arrow_left);
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		((TextView)findViewById(R.id.textView1)).setTypeface(app.getTypeface());
		if(fwdBtn != null)
		{
			fwdBtn.setOnClickListener(this);
		}
		
		if(backBtn != null)
		{
			backBtn.setOnClickListener(this);
		}
		
		getDropBox = (TextView)findViewById(R.id.getDropboxText);
		getDropBoxLine = (View) findViewById(R.id.getDropboxLine);
		
		if(getDropBox != null)
		{
			// Touch feedback: the text and underline turn white on press and go back to their
			// styled colors after a delay.
			getDropBox.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if(getDropBox != null)
							getDropBox.setTextColor(Color.WHITE);
						if(getDropBoxLine != null)
						{
							getDropBoxLine.setBackgroundResource(R.color.White);
						}
						
						// After 250 ms the text appearance and line color are restored, whether or
						// not the finger is still down.
						v.postDelayed(new Runnable() {
							public void run() {
								if(getDropBox != null)
									getDropBox.setTextAppearance(CreateAccount2Activity.this, R.style.get_dropbox_style);
								if(getDropBoxLine != null)
									getDropBoxLine.setBackgroundResource(R.color.file_navigator_fileopen_color);
							}
						}, 250L);
					
					}
					// Returning false leaves the touch unconsumed, so the view's own click
					// handling still runs.
					return false;
				}
			});
		}
		
		
		//Get all the data from the intents
		SessionData sd = app.getSessionData();
		
		// Stored on the shared session so later application calls can use them; a missing extra
		// stores null.
		sd.setSessionId(getIntent().getStringExtra("sessionId"));
		sd.setSessionSecret(getIntent().getStringExtra("sessionSecret"));
		sd.setUsername(getIntent().getStringExtra("syvovikUsername"));
		sd.setPassword(getIntent().getStringExtra("syvovikPassword"));
	}
	
	
	private void updateStorageProviders()
	{
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();

		//Fill the linear layout with the providers
		final LinearLayout storageContainer = (LinearLayout)findViewById(R.id.linearLayout2);
		// The runnable runs once the provider list has been refreshed and builds one clickable
		// icon per provider.
		app.refreshStorageProviders(new Runnable() {
			public void run() {
				
				SessionData sData = app.getSessionData();
				
				SyvoVikStorageProvider[] allProviders = sData.getStorageProviders();
				
				
				for(int i=0;i<allProviders.length;i++)
				{
					final ImageView storageProviderImg = new ImageView(CreateAccount2Activity.this);
					// onClick treats any view with a non-null tag as a provider icon and casts the
					// tag to String.
					storageProviderImg.setTag(allProviders[i].mId);
					storageProviderImg.setOnClickListener(CreateAccount2Activity.this);
					
					// An icon is added to the container only inside ImageReady, so icons appear in
					// the order their images are delivered, and a provider whose image never
					// arrives gets no icon.
					app.getImageBank().GetImage(CreateAccount2Activity.this, allProviders[i].mId, 128, storageProviderImg, new ImageRequestRunnable() {
						
						@Override
						public void ImageReady(String URI, Drawable img) {
								storageProviderImg.setImageDrawable(img);
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								param.setMargins(0, 0, 10, 0);
								storageContainer.addView(storageProviderImg,param);
						}
					});
				}
				
			}
		}, this, (ViewGroup)findViewById(R.id.linearLayout2));
	}
	
	
	/**
	 * Registers the provider through the application; the success runnable clears the cached
	 * directory map and restarts at LoginActivity with an automatic login.
	 */
	public void registerProvider(View v, final String provider, boolean fNewAccount) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		app.RegisterStorageProvider(provider, this, (ViewGroup)findViewById(R.id.frameLayout), fNewAccount, new Runnable() {
			public void run() {
						final Intent intent = new Intent(CreateAccount2Activity.this, LoginActivity.class);
						SessionData session = app.getSessionData();
						session.getDirectoryMap().clear();
						
						 intent.putExtra("performLogin", true);

		        		setResult(RESULT_OK, intent);
		        		// NEW_TASK together with CLEAR_TASK removes the account-creation screens
		        		// from the stack, so back from login cannot return to them.
		        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    		startActivity(intent);
			    		finish();
			}});
	}
	
	/**
	 * The only path that passes fNewAccount as true; clicking a provider icon passes false.
	 */
	public void onCreateDropbox(View v) {
		registerProvider(v, "dropbox", true);
	}


	@Override
	public void onBackPressed() {
		callPrevActivity();
	}
	
	
	/**
	 * The same four extras are passed back, so step one enters its filled-in branch with an active
	 * forward arrow.
	 */
	private void callPrevActivity()
	{
		Intent intent = new Intent(this,CreateAccount1Activity.class);
		intent.putExtra("sessionId", getIntent().getStringExtra("sessionId"));
		intent.putExtra("sessionSecret", getIntent().getStringExtra("sessionSecret"));
		intent.putExtra("syvovikUsername", getIntent().getStringExtra("syvovikUsername"));
		intent.putExtra("syvovikPassword", getIntent().getStringExtra("syvovikPassword"));
		startActivity(intent);
		finish();
	}


	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		
		String tag = (String) v.getTag();
	
		//Checking the clicked view if is one of the storage provider icons
		if(tag != null)
		{
			registerProvider(v, tag, false);
		}
		else
		{
			// Among untagged views only the back arrow has a case; the rest, including the forward
			// arrow, fall to default and do nothing.
			switch(clickedId)
			{
				case R.id.reg_arrow_left:
					callPrevActivity();
					break;
				default:
					break;
			}
		}
		
	}

    
	
}
