/*
 * Runs the account settings screen: it shows the signed-in user's name, a "Change Password" row,
 * logout and delete-account buttons, and a list of storage providers, each marked as connected or
 * not. Most clicks, including those from rows and popups built later, go through the single
 * onClick switch, which routes on view id. The password popup and the delete popup share the popup
 * field, and the password fields are shared with the text watcher and setButtonState. Server calls
 * go through performHttp with the session id, and their replies are handled in
 * HttpResponseRunnable callbacks. While the screen is in the foreground, a connectivity receiver
 * sends the user to LoginActivity when the network is lost.
 */
package com.syvovik.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovik.client.widget.SyvoVikButton;
import com.syvovik.client.widget.PopUpAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the account rows, provider rows and popup buttons, and as the
 * text watcher for all three password fields.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, TextWatcher {

	
	private Button deleteAccountBtn;
	private Button logoutBtn;
	private SyvoVikButton mFormatButton;
	private SyvoVikButton mSyvovik;
	private SyvoVikButton mAppView;
	private View changePassword;
	private PopupWindow popup;
	/**
	 * The password popup fields stay null until showChangePasswordPopup runs, so setButtonState
	 * and afterTextChanged check them for null before use.
	 */
	private EditText curreEditText = null;
	private EditText newPassword = null;
	private EditText confirmNewPassword = null;
	private Button doneBtn = null;
	private Button cancelBtn = null;
	/**
	 * Set together with the password popup; showErrorMessage does nothing while errorLayout is
	 * still null.
	 */
	private View errorLayout;
	private TextView errorText;
	private LayoutInflater inflater;
	private ViewGroup mRootView;
	private final int id_storageprovidericon=0x7c2001;
	private final int id_storageprovideroper=0x7c2002;
	/**
	 * Every storage provider row gets this same id through setId, so onClick matches all rows with
	 * one case and tells them apart by their tag.
	 */
	private final int id_storageproviderbox=0x7c2003;
	// Broadcast receiver reporting NW status change
	   public BroadcastReceiver mNetWorkChaneReceiver = new BroadcastReceiver() {
		      // Reads EXTRA_NO_CONNECTIVITY with a default of false; only a true value starts
		      // LoginActivity, and CLEAR_TASK with NEW_TASK replaces the whole task stack, this
		      // screen included.
		      public void onReceive(Context context, Intent intent) {
		         boolean noConnectivity = intent.getExtras().getBoolean(
		                  ConnectivityManager.EXTRA_NO_CONNECTIVITY,
		                  Boolean.FALSE);
		         if (noConnectivity == true) {
		            
		            Intent secondActivity = new Intent(SettingsActivity.this, LoginActivity.class);
		            secondActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(secondActivity);
		          
		         }
		         
		      }
		   };
		   
	/**
	 * Builds the title, the three menu bar buttons and the account rows at once, then fills the
	 * provider list later from an asynchronous listing of the root directory.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        SyvoVikApplication app = (SyvoVikApplication)getApplication();
        
        // init window
		TextView textView = (TextView) findViewById(R.id.settingsTitle);
		textView.setTextColor(Color.rgb(123, 123, 123));
		textView.setTypeface(app.getTypefaceBold());
		textView.setTextSize(24);
		mRootView = (ViewGroup) findViewById(R.id.rootView);
		
		// init buttons
		mFormatButton = (SyvoVikButton) findViewById(R.id.buttonDirBrowser);
		// The format button closes this screen instead of switching the view format.
		mFormatButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		final SyvoVikApplication.SessionData sessionData = app.getSessionData();
		// A format of 1 or 2 selects the matching active background; any other value keeps the
		// layout's default.
		int viewformat = sessionData.getFormat(); 
        switch(viewformat)
        {
        case 1:
        	mFormatButton.setBackgroundResource(R.drawable.android_menubar_button_iconview_active_xml);
        	break;
        case 2:
        	mFormatButton.setBackgroundResource(R.drawable.android_menubar_button_flowview_active_xml);
        	break;
        default:
        	break;
        }
		mSyvovik = (SyvoVikButton) findViewById(R.id.buttonSyvoVik);
		mSyvovik.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The indicator moves to the SyvoVik button when the menu opens and is set there
				// again on dismiss.
				showIndicator(mSyvovik);
                SyvoVikApplication app = (SyvoVikApplication)getApplication();
				app.showSyvoVikMenu(SettingsActivity.this, new PopupWindow.OnDismissListener()
				{
					public void onDismiss()
			         {
						showIndicator(mSyvovik);
			         }
				}, mSyvovik);
			}
		});
		mAppView = (SyvoVikButton) findViewById(R.id.buttonApps);
		mAppView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showIndicator(mAppView);
				openAppView(v);
			}
		});

		// Starts with the indicator on the SyvoVik button, where the dismiss handlers of both
		// menus also return it.
		showIndicator(mSyvovik);
		
		TextView textViewUserName = (TextView) findViewById(R.id.textViewUsername);
		textViewUserName.setText(app.getUsername());
		textViewUserName.setTypeface(app.getTypefaceBold());
		textViewUserName.setTextSize(20);
		
		TextView textViewLoginAs = (TextView) findViewById(R.id.textViewLoginAs);
		// The label text is set in code, so it replaces whatever text the layout gives this view.
		textViewLoginAs.setText("Change Password");
		textViewLoginAs.setTypeface(app.getTypeface());
		textViewLoginAs.setTextSize(20);
		
		// Stored in a field because the provider rows are inflated later, inside the listing
		// callback.
		inflater = LayoutInflater.from(SettingsActivity.this);

		logoutBtn = (Button) this.findViewById(R.id.settingsLogout);
		// The null checks let a layout without these buttons load without failing.
		if(logoutBtn != null) {
			logoutBtn.setOnClickListener(this);
		}
		
		deleteAccountBtn = (Button) this.findViewById(R.id.settingsDeleteAccount);
		if(deleteAccountBtn != null) {
			deleteAccountBtn.setOnClickListener(this);
		}

		
		// The whole account row is the click target, and onClick opens the password popup from it.
		changePassword = this.findViewById(R.id.settings_account_layout);
		if(changePassword != null) {
			changePassword.setOnClickListener(this);
		}
		
		
	      
	      
	      final LinearLayout storageProvContainer = (LinearLayout)findViewById(R.id.storageProviderContainer);
	      storageProvContainer.setOrientation(LinearLayout.VERTICAL);
	      
	      // The listing of "/" serves only to mark which known providers are registered; the
	      // container stays empty until this callback runs.
	      app.listFiles(this, false, "/", null, new SyvoVikApplication.ListFilesResultRunnable() {
				public void ListFilesResult(String directoryWhenListFilesWasIssued, ArrayList<SyvoVikFile> result) {
					final SyvoVikApplication.SyvoVikStorageProvider[] storageProviders = app.getSessionData().getStorageProviders();
					// Clearing first means a callback that runs again replaces the rows instead of
					// adding duplicates.
					storageProvContainer.removeAllViews();
					for(int n = 0; n < storageProviders.length; n++) {
			  	        	final View box = inflater.inflate(R.layout.service_item, null);
			  	        	final ImageView icon = (ImageView)box.findViewById(R.id.serviceIcon);
			  	        	TextView name = (TextView)box.findViewById(R.id.serviceName);
			  	        	name.setTypeface(app.getTypefaceBold());
			  				name.setTextSize(20);
			  				
			  	        	TextView operation = (TextView)box.findViewById(R.id.serviceSts);
			  	        	operation.setTextColor(Color.rgb(145, 145, 145));
			  				operation.setTypeface(app.getTypeface());
			  				operation.setTextSize(20);
			  	        	
				        	// Defaults for a provider that is not registered: the icon name with
				        	// "_inactive" appended, the plain name, and "Connect Service".
				        	String strIconName = storageProviders[n].mId + "_inactive";
				        	String strName = storageProviders[n].mName;
				        	String strOpertaion = "Connect Service";
				        	// Linear search that stops at the first listed entry that is a storage
				        	// provider and has the same name. For example, a provider named
				        	// "Store" with extra "u1" shows "Store (u1)", the icon name without
				        	// "_inactive", and "Update Service"; an empty extra leaves the name
				        	// alone.
				        	for(int nRegisteredProviders = 0; nRegisteredProviders < result.size(); nRegisteredProviders++) {
				        		SyvoVikFile registeredSP = result.get(nRegisteredProviders);
				        		if(registeredSP.isStorageProvider() && registeredSP.getName().equals(storageProviders[n].mName)) { // registered Storage provider
				        			strOpertaion = "Update Service";
				        			if(registeredSP.getExtra().isEmpty() == false)
				        				strName += " (" + registeredSP.getExtra() + ")"; 
				        			strIconName = storageProviders[n].mId; 	
				        			break;
				        		}
				        	}
				        	ImageBank.ImageRequestRunnable imageReady = new ImageBank.ImageRequestRunnable(){
								@Override
								public void ImageReady(String URI, Drawable img) {
									icon.setImageDrawable(img);
								}};
				        	// Asks for the icon at size 32; the callback puts the drawable into
				        	// this row's icon once it is ready.
				        	app.getImageBank().GetImage(SettingsActivity.this, strIconName, 32 , icon, imageReady);
					        		
				        	name.setText(strName);
				        	operation.setText(strOpertaion);
				        			
				        	// The tag holds the provider id, which onClick reads to know which
				        	// provider to register.
				        	box.setId(id_storageproviderbox);
				        	box.setTag(storageProviders[n].mId);
				        	box.setOnClickListener(SettingsActivity.this);
				        	storageProvContainer.addView(box);	
					}
					storageProvContainer.requestLayout();
					
				}
			});
      
	}
	
	/**
	 * Builds a popup menu with one row per launchable type. Picking a row opens a dialog for a
	 * file name, and "New" returns that name to the calling activity.
	 */
	public void openAppView(View button) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		final SyvoVikApplication.SessionData sessionData = app.getSessionData();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout ll = new LinearLayout(this);
		// The gray background shows through the 1-pixel padding on the left, right and bottom as a
		// thin border around the items.
		ll.setBackgroundColor(Color.GRAY);
		ll.setPadding(1, 0, 1, 1);
		final PopUpAction mMenuPopup = new PopUpAction(SettingsActivity.this, ll);
		// Dismissing the menu moves the indicator back to the SyvoVik button.
		mMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				public void onDismiss() {
					showIndicator(mSyvovik);
				}});
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        
		for (final LaunchType launchType : sessionData.getLaunchTypes())
        {
        	// A type is left out if its id is "Unsupported" or if isLaunch is false.
        	if (!launchType.getId().equals("Unsupported"))
        	{
            	if (launchType.isLaunch())
            	{
            		// menu item with a 32*32 image and a heading; the description is hidden
            		View connectionView = inflater.inflate(R.layout.syvovik_menu_item, null);
            		final ImageView image = (ImageView)connectionView.findViewById(R.id.itemImage);

            		ImageBank.ImageRequestRunnable imageReady = new ImageBank.ImageRequestRunnable(){
						@Override
						public void ImageReady(String URI, Drawable img) {
							image.setImageDrawable(img);
						}};
						app.getImageBank().GetImage(SettingsActivity.this, launchType.getId(), 32, image, imageReady);

						TextView header = (TextView) connectionView.findViewById(R.id.heading);
            		header.setText(launchType.getName());
            		final TextView description = (TextView)connectionView.findViewById(R.id.description);
            		// Only the image and heading are shown; the description is hidden.
            		description.setVisibility(TextView.GONE);
            		connectionView.setOnClickListener(new View.OnClickListener()
            		{
            			public void onClick(View v)
            			{
            	    		// Closes the menu first so the dialog does not appear beneath it.
            	    		mMenuPopup.dismiss();
            				SyvoVikDialog.showDialog(mRootView, "New " + launchType.getName() + " File", "File to be saved in > " + app.getSessionData().getDirectoryParentOnly(),
            						new SyvoVikDialog.ButtonResponder[] { new SyvoVikDialog.ButtonResponder("Cancel") {
            									@Override
            									boolean getEnabled(SyvoVikDialog dialog) {return false;}
            									@Override
            									public void perform(SyvoVikDialog dialog) {
            										dialog.close();
            									}
            								},
            								new SyvoVikDialog.ButtonResponder("New") {
            									@Override
            									boolean getEnabled(SyvoVikDialog dialog) {return false;}
            									@Override
            									public void perform(SyvoVikDialog dialog) {
            										String filename = dialog.getInputText();
            										// The extension check ignores case, so "notes.TXT"
            										// stays as it is for an extension "txt", while
            										// "notes " becomes "notes.txt"; the name is trimmed
            										// only when the extension is added.
            										if (!filename.toUpperCase().endsWith(launchType.getDefaultExtension().toUpperCase()))
            											filename = filename.trim() + "." + launchType.getDefaultExtension();
            										Intent intent = new Intent();
            										intent.putExtra("NewFile", filename);
            										// Hands the name back under the "NewFile" extra with
            										// RESULT_OK and finishes; this screen does not
            										// create the file itself.
            										setResult(RESULT_OK, intent);
            										finish();
            									}
            								}
            								}, 1);
            			}});
            		ll.addView(connectionView);
            	}
        	}
        }
		// The menu is anchored to the SyvoVik button even though the apps button opens it.
		mMenuPopup.showSyvoVikMenu(mSyvovik);
	}
	

	public void onBack(View v) {
		finish();	
	}
	
	/**
	 * Locks or unlocks the password form as one unit, and dims the buttons to 0.6 alpha while they
	 * are disabled. It is called with false before a request and with true when the user has to
	 * try again.
	 */
	private void setButtonState(boolean enabled) {
		if(curreEditText != null){
			curreEditText.setEnabled(enabled);
		}
		if(newPassword != null){
			newPassword.setEnabled(enabled);
		}
		
		if(confirmNewPassword != null){
			confirmNewPassword.setEnabled(enabled);
		}
		
		if(doneBtn != null){
			doneBtn.setEnabled(enabled);
			doneBtn.setAlpha(enabled?1.0f:0.6f);
		}
		
		if(cancelBtn != null){
			cancelBtn.setEnabled(enabled);
			cancelBtn.setAlpha(enabled?1.0f:0.6f);
		}
	}

	/**
	 * Routes by view id; the buttons inside both popups register this same listener, so their ids
	 * are also handled here.
	 */
	public void onClick(View btn) {
		switch(btn.getId()) {
		
		// Registers the provider taken from the row's tag. On success, the runnable clears the
		// directory map, resets the directory to home and closes the screen, so the next screen
		// starts from home.
		case id_storageproviderbox:{
			String strStorageProvId = (String)btn.getTag();
			SyvoVikApplication app = (SyvoVikApplication)getApplication();
			app.RegisterStorageProvider(strStorageProvId, this, (ViewGroup)findViewById(R.id.frameLayout), false, new Runnable() {
				public void run() {
					SyvoVikApplication app = (SyvoVikApplication)getApplication();
					SyvoVikApplication.SessionData session = app.getSessionData();
					session.getDirectoryMap().clear();
					session.setDirectory(session.getHome());
					finish();
				}
			});
			break;
		}
		
		
		
		case R.id.settingsLogout: {
			performLogout();
			break;
		}
		
		case R.id.settings_account_layout: {
			showChangePasswordPopup();
		}
			break;
			
		case R.id.changePsswd_CancelButton:{
			hideKeyBoard();
			if(popup != null){
				popup.dismiss();
			}
		}
		break;
		
		
			
			// Locks the form and hides the keyboard before sending; the form is unlocked again
			// only through showErrorMessage or the fallback branch in changePassword.
			case R.id.changePsswd_DoneButton:{
				if(curreEditText != null && newPassword != null && confirmNewPassword != null){
					
					setButtonState(false);
					hideKeyBoard();
					
					changePassword(curreEditText.getText().toString(), newPassword.getText().toString(), confirmNewPassword.getText().toString());
				}
			}
				break;
				
			case R.id.settingsDeleteAccount:{
				showAccountDeletePopup();
				}
				break;
				
			// Cancelling the delete only dismisses the popup; no request is sent.
			case R.id.deleteDialog_CancelButton:{
				if(popup != null){
					popup.dismiss();
				}	
			}
				break;
				
			case R.id.deleteDialog_deleteButton:{
				 performAccountDelete();
				}
				break;
				
		default:
			break;
		
		}
	}

	/**
	 * Shows a progress dialog and posts the session id to "/deleteUser". A status of "ok" leads to
	 * the welcome screen. Otherwise a toast shows "NetWork Error" for a null reply, the "msg"
	 * value when the reply has "error", and "Error Logging out" in every other case.
	 */
	private void performAccountDelete() {
		final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
		final SyvoVikApplication app = (SyvoVikApplication) getApplication();
		pd.show();
		
		app.getSessionData().getStorageProviders();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", app.getSessionData().getSessionId()));
		app.performHttp("/deleteUser", 0, JSONObject.class, params, SettingsActivity.this, new HttpResponseRunnable<JSONObject>() {
			public void run() {
				pd.dismiss();
				try {
					// Each condition is checked before the next, so a reply with no "status" key
					// counts as a failure instead of throwing.
					if (jsonRoot != null && jsonRoot.has("status") && jsonRoot.getString("status").equals("ok")) {
						openWelcomeActivity();	
					}
					else {
						String error = "Error Logging out";
						if(jsonRoot == null) {
							error = "NetWork Error";
						}else if(jsonRoot.has("error")){
							error = jsonRoot.getString("msg");
						}
						Toast errorToast = Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_SHORT);
						errorToast.show();

					}
				}
				catch (JSONException ex) {
				}
			}});
	}
	
	/**
	 * Compares the new password with its confirmation; a mismatch shows the string resource error
	 * and sends nothing. When they match, it sends "pass", "newPassword" and "sessionId" to
	 * "/setUserDetails".
	 */
	private void changePassword(String current, String newPass, String confirmNewPass){
		// If newPass is null, or confirmNewPass is null while current is not, no request is made
		// and the form is only unlocked again.
		if((newPass != null) && ((confirmNewPass != null) || (current == null))) {
			// The comparison is exact and case-sensitive, so "Abc" and "abc" count as a mismatch.
			if(!newPass.equals(confirmNewPass)) {
				showErrorMessage(getString(R.string.new_password_error));
			}
			else{
				final SyvoVikApplication syvoVikApp = (SyvoVikApplication) getApplication();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pass", current));
				params.add(new BasicNameValuePair("newPassword", newPass));
				params.add(new BasicNameValuePair("sessionId", syvoVikApp.getSessionData().getSessionId()));
				syvoVikApp.performHttp("/setUserDetails", 1, JSONObject.class, params, SettingsActivity.this, new HttpResponseRunnable<JSONObject>() {
					public void run() {
						try {
							// A null reply is shown as a network error inside the popup; the popup
							// stays open and is unlocked through showErrorMessage.
							if (jsonRoot == null) {
								showErrorMessage("NetWork Error");
							}
							else if (jsonRoot.has("status") && jsonRoot.getString("status").equals("ok")) {
								Toast.makeText(SettingsActivity.this, "Passwrod changed successfully", Toast.LENGTH_SHORT).show();
								popup.dismiss();
							}
							else {
								String err = null;
								// Only the first entry of "validationErrors" is shown; without
								// that key, the "msg" value is shown.
								if(jsonRoot.has("validationErrors"))
									err = jsonRoot.getJSONArray("validationErrors").getJSONObject(0).getString("message");
								else
									err = jsonRoot.getString("msg");
								showErrorMessage(err);
							}
						}
						catch (JSONException ex) {
						}
					}});
			}	
		}
		else{
			setButtonState(true);
		}
	}
	
	/**
	 * Shows the message, unlocks the form and brings the keyboard back so the user can edit and
	 * try again.
	 */
	private void showErrorMessage(String mess){
		if(errorLayout != null) {
			errorLayout.setVisibility(View.VISIBLE);
			errorText.setText(mess);
			setButtonState(true);
			showKeyBoard();
		}
	}

	/**
	 * Opens a focusable popup the size of the display with the three password fields. Done stays
	 * disabled until afterTextChanged sees text in all of them.
	 */
	private void showChangePasswordPopup(){
		
		View changePsswdLayout = null;
		Display dis = getWindowManager().getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight();
		System.out.println("!!!width: " + width);
		//inflate change password popup window
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				View inflatedView= inflater.inflate(R.layout.change_password, null, false);
				if(inflatedView != null){
					
					// Replaces the shared popup field, so the cancel cases in onClick dismiss
					// whichever popup was built last.
					popup = new PopupWindow(inflatedView,width,height, true);
					changePsswdLayout = inflatedView.findViewById(R.id.changePsswdPopup);
					doneBtn = (Button)inflatedView.findViewById(R.id.changePsswd_DoneButton);
					doneBtn.setEnabled(false);
					doneBtn.setTextColor(Color.GRAY);
					if(doneBtn != null){
						doneBtn.setOnClickListener(this);
					}
					
					cancelBtn = (Button)inflatedView.findViewById(R.id.changePsswd_CancelButton);
					if(cancelBtn != null){
						cancelBtn.setOnClickListener(this);
					}
					
					curreEditText = (EditText)inflatedView.findViewById(R.id.currentPsswdEditText);
					curreEditText.addTextChangedListener(this);
					// The keyboard request is posted with a 50 ms delay, so it runs after
					// showAtLocation below has shown the popup.
					Runnable openKeyBoard= new Runnable () {
						    public void run() {
						        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						        mgr.showSoftInput(curreEditText, 0); 
						    }
						};
						
					int delay = 50; //milliseconds
					curreEditText.postDelayed(openKeyBoard, delay);
					
					newPassword = (EditText)inflatedView.findViewById(R.id.newPsswdEditText);
					newPassword.addTextChangedListener(this);
					confirmNewPassword = (EditText)inflatedView.findViewById(R.id.confirmNewPsswdEditText);
					confirmNewPassword.addTextChangedListener(this);
					
					errorLayout = inflatedView.findViewById(R.id.errorLayout);
					errorText = (TextView) inflatedView.findViewById(R.id.textViewError);
					
				}
				else{
					Toast.makeText(SettingsActivity.this, "Error loading UI", Toast.LENGTH_SHORT).show();
					
				}
				
				// The popup is shown only if the inflated layout contains the changePsswdPopup
				// view; otherwise a toast reports the failure.
				if(changePsswdLayout != null){
					popup.showAtLocation(changePsswdLayout, Gravity.BOTTOM, 0, 0);
				}
				else{
					Toast.makeText(SettingsActivity.this, "Error loading UI", Toast.LENGTH_SHORT).show();
					System.out.println("Could not launch popup window");
				}
				
	}
	
	/**
	 * Needs curreEditText to be set. It is reached only through showErrorMessage, which requires
	 * errorLayout, and both fields are assigned in the same popup setup.
	 */
	private void showKeyBoard(){
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		curreEditText.requestFocus();
        mgr.showSoftInput(curreEditText, InputMethodManager.SHOW_IMPLICIT); 
	}
	
	/**
	 * Uses the current password field's window token, so it relies on the password popup having
	 * been built; only that popup's buttons call it.
	 */
	private void hideKeyBoard(){
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		curreEditText.requestFocus();
        mgr.hideSoftInputFromWindow(curreEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	/**
	 * CLEAR_TASK with NEW_TASK removes the existing screens, and the "action_logout" extra tells
	 * WelcomeActivity the user has logged out.
	 */
	private void openWelcomeActivity(){
		final Intent logoutIntent = new Intent(SettingsActivity.this, WelcomeActivity.class);
		logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		logoutIntent.putExtra("action_logout", true);
		startActivity(logoutIntent);
		
	}
	
	/**
	 * Posts the session id to "/logout". Every branch, including a JSON parse failure, ends on the
	 * welcome screen, so the user leaves whatever the server replies.
	 */
	private void performLogout() {
		final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
		final SyvoVikApplication app = (SyvoVikApplication) getApplication();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		pd.show();
		// Create the parameters to pass
		params.add(new BasicNameValuePair("sessionId", app.getSessionData().getSessionId()));
		app.performHttp("/logout", 0, JSONObject.class, params, SettingsActivity.this, new HttpResponseRunnable<JSONObject>() {
			public void run() {
				pd.dismiss();
				
				try {
					if (jsonRoot != null && jsonRoot.has("status") && jsonRoot.getString("status").equals("ok")) {
						openWelcomeActivity();
					}
					else {
						//go to welcome activity anyway
						openWelcomeActivity();
					}
				}
				catch (JSONException ex) {
					//go to welcome activity anyway
					openWelcomeActivity();
				}
			}});
	}

	/**
	 * Shows a progress dialog with the given text and schedules its dismissal 100 ms later on a
	 * Timer thread.
	 */
	private void showProgressDialog(String text){
		final Timer timer = new Timer();
		final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
		pd.setMessage(text);
		pd.show();
		timer.schedule(new TimerTask(){
				@Override
				public void run() {
					pd.dismiss();
				}
			
			}, 100);
	}
	
	/**
	 * Builds the delete confirmation popup the same way as the password popup, but anchors it to
	 * the delete button. It is shown only if the layout contains deleteAccountLayout.
	 */
	private void showAccountDeletePopup() {
		View deleteAccountLayout = null;
		Display dis = getWindowManager().getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight();
		//inflate delete account popup window
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		View inflatedView= inflater.inflate(R.layout.delete_account, null, false);
		
		if(inflatedView != null){
			
			popup = new PopupWindow(inflatedView,width,height, true);
			deleteAccountLayout = inflatedView.findViewById(R.id.deleteAccountLayout);
								
			Button cancelBtn = (Button)inflatedView.findViewById(R.id.deleteDialog_CancelButton);
			Button deleteBtn = (Button)inflatedView.findViewById(R.id.deleteDialog_deleteButton);
			
			if(deleteBtn != null){
				deleteBtn.setOnClickListener(this);
			}
			
			if(cancelBtn != null){
				cancelBtn.setOnClickListener(this);
			}
			
			
		}
		else{
			Toast.makeText(SettingsActivity.this, "Error loading UI", Toast.LENGTH_SHORT).show();
			
		}
		
		if(deleteAccountLayout != null){
			popup.showAtLocation(deleteAccountBtn, Gravity.BOTTOM, 0, 0);
		}
		else{
			Toast.makeText(SettingsActivity.this, "Error loading UI", Toast.LENGTH_SHORT).show();
			System.out.println("Could not launch popup window");
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * The same watcher is on all three fields, so any edit checks all three lengths again. For
	 * example, current "a", new "b" and an empty confirmation leave Done disabled and gray. Either
	 * way, the error row is hidden.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(curreEditText != null && newPassword != null && confirmNewPassword != null){
			
			if(curreEditText.getText().length()>0 && newPassword.getText().length()>0 && confirmNewPassword.getText().length()>0){
				if(doneBtn != null){
					doneBtn.setEnabled(true);
					doneBtn.setTextColor(Color.WHITE);
					
					if(errorLayout != null) {
						errorLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
			else{
				if(doneBtn != null){
					doneBtn.setEnabled(false);
					doneBtn.setTextColor(Color.GRAY);
					if(errorLayout != null) {
						errorLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Hides the indicator on all three buttons first, so only the target shows it afterwards.
	 */
	private void showIndicator(SyvoVikButton target)
	{
	    mFormatButton.showIndicator(View.GONE);
	    mSyvovik.showIndicator(View.GONE);
	    mAppView.showIndicator(View.GONE);
	    target.showIndicator(View.VISIBLE);
	}
	//##########################################//
	//		    Broadcast receiver				//
	//##########################################//
	@Override
	   protected void onResume() {
	      // Registers in onResume and unregisters in onPause, so the receiver runs only while the
	      // screen is in the foreground; the two calls must stay paired.
	      IntentFilter intentFilter = new IntentFilter(
	               "android.net.conn.CONNECTIVITY_CHANGE");
	      registerReceiver(mNetWorkChaneReceiver, intentFilter);
	      super.onResume();

	   }

	   @Override
	   protected void onPause() {
	      unregisterReceiver(mNetWorkChaneReceiver);
	      super.onPause();
	   }
	


}
