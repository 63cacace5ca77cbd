/*
 * Runs the sign-in screen: it fills the form from stored preferences, posts the credentials with
 * device details to the login endpoint, and on success opens the native session and moves on. The
 * success path is a chain of callbacks: an optional server confirmation dialog, then the user
 * display name, then refreshTypes, then the storage-provider refresh, then a root file listing.
 * That listing picks either the account setup screen or the file navigator. The loginInProgress
 * flag and the loading animation are shared by doLogin, restore and onActivityResult, and each
 * path that ends a login attempt clears them. A connectivity receiver registered in onResume and
 * removed in onPause enables or disables the login button.
 */
package com.syvovik.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

// Performs the login and gets a session id
public class LoginActivity extends Activity 
	implements TextView.OnEditorActionListener {
	private EditText textUsername;
    private EditText textPassword;
	private SyvoVikApplication.SessionData sessionData;
    /**
     * Set when a login request starts; doLogin and onBackPressed check it, so a second tap does
     * nothing and Back is ignored until a failure, the no-provider path or a returning child
     * activity clears it.
     */
    private boolean loginInProgress;
    private ConnectivityManager mManager;    
    /**
     * Set only when a child activity returns FinishWithReopen; onResume then logs in again if the
     * remember box is checked, and the file navigator receives autoLoginFile as its OpenFile
     * extra.
     */
    private boolean autoLogin = false;
    private SyvoVikFile autoLoginFile = null;
    
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between animation frames.
     */
    private static final int speed = 50;
    private boolean isAnimating = false;
    /**
     * Index of the next loading frame; setAnimationVisible resets it to 1 and the frame runnable
     * wraps it from 21 back to 0.
     */
    int imageCount;
    
	// Initialize form, restore values from preferences
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);         
        
        SyvoVikApplication app = (SyvoVikApplication)getApplication();
        // Any earlier session is dropped before this screen reads the session data below.
        app.invalidateSession();

        this.sessionData = app.getSessionData();        
        loginInProgress = false;
        
        setAnimationVisible(false);
        // restore looks the views up itself, so it works before the textUsername and textPassword
        // fields are assigned.
        restore();
        
        // Records the root view size once, on the first global layout after the content view is
        // set.
        UsableAreaDetector usableAreaDetector = new UsableAreaDetector(findViewById(R.id.editTextPassword)); 
        usableAreaDetector.Detect();   
                
        textPassword = (EditText) findViewById(R.id.editTextPassword);
        textUsername = (EditText) findViewById(R.id.editTextUsername);      
        textUsername.setOnEditorActionListener(this);
        
        textUsername.setTypeface(app.getTypeface());
        textPassword.setTypeface(app.getTypeface());
        
        ((TextView)findViewById(R.id.textLoading)).setTypeface(app.getTypeface());
        ((TextView)findViewById(R.id.textViewError)).setTypeface(app.getTypeface());
        ((CheckBox)findViewById(R.id.checkBoxRememberMe)).setTypeface(app.getTypeface());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isRemember = prefs.getBoolean("remember", false);        
                
        boolean ignoreRemember = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("ignoreRemember", false)) {
        	ignoreRemember = true;
        }
        
        boolean performLogin = getIntent().getBooleanExtra("performLogin", false);

        // Auto-login runs only when no create_acc extra is present and either performLogin is set,
        // or remember is on, restore filled a non-empty username, and ignoreRemember is off. For
        // example, remember=true, a stored user "bob" and no extras gives a login; adding
        // ignoreRemember=true skips it.
        if (!getIntent().getBooleanExtra("create_acc", false) && ((isRemember && textUsername.length() > 0 && !ignoreRemember) || performLogin)) {
        	doLogin();
        }

        // Registers a handler to navigate to the File Navigator 
        //  main menu. 
        Button button = (Button) findViewById(R.id.buttonLogin);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doLogin();
            }
        });
		
        findViewById(R.id.forgotPasswrodView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                forgotPassword();
            }
        });
        
    }
    
    /**
     * Shows the loading views in place of the form. Enabling restarts the frame count at 1 and
     * posts the first tick; disabling only clears isAnimating, so the runnable stops reposting
     * itself on its next tick.
     */
    private void setAnimationVisible(boolean enable) {
    	findViewById(R.id.layoutLogin).setVisibility(enable? View.INVISIBLE : View.VISIBLE);   
    	findViewById(R.id.layoutAnimation).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
    	findViewById(R.id.animationTitle).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
    	findViewById(R.id.imageAnimation).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
    	findViewById(R.id.textLoading).setVisibility(enable? View.VISIBLE : View.INVISIBLE);
    	isAnimating = enable;
    	if (enable == true){
    		imageCount=1;
        	mHandler.postDelayed(mUpdateTimeTask, speed);
    	}
    }
    
    
	/**
	 * Each tick builds a drawable name by cutting as many trailing characters from the base name
	 * as the number has digits, then appending the number. For example, 5 gives android_loading_05
	 * and 12 gives android_loading_12. Frames run 1 to 20 on the first pass and 0 to 20 after
	 * that.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
       
        	if (isAnimating){
	            if (imageCount==21){
	            	imageCount = 0;
	            }
	            String imgName =""+imageCount;
	            String resoursePath= "android_loading_00".substring(0,"android_loading_00".length()-(imgName.length()));
	            resoursePath=resoursePath+imgName;
	        	((ImageView)findViewById(R.id.imageAnimation)).setImageResource(getResources().getIdentifier(resoursePath, "drawable", getPackageName()));
	        	mHandler.postDelayed(mUpdateTimeTask, speed);

        	}
        		// The counter advances even when not animating; setAnimationVisible(true) resets
        		// it anyway.
        		imageCount++;
        }
    };
    
    
    /**
     * Returns false when there is no active network or it is not available; doLogin then returns
     * without any message.
     */
    private boolean checkNetworkConnection() {
    	NetworkInfo info = mManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) 
			return false;
		return true;
    }
    
   /**
    * Stores the root view width and height in the application once, then unregisters itself so
    * later layouts do not overwrite them.
    */
   class UsableAreaDetector implements ViewTreeObserver.OnGlobalLayoutListener {
	    View view;
	    public UsableAreaDetector(View view) {
	        this.view = view;
	    }
	    public void Detect() {
	        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	    }
	    public void onGlobalLayout() {
	    	Log.i("SyvoVik", "Screen dimension measured : " + view.getRootView().getWidth() + " " + view.getRootView().getHeight());
	    	SyvoVikApplication app = (SyvoVikApplication)getApplication();
	    	app.setMeasuredScreenDimensions(new int[] {view.getRootView().getWidth(), view.getRootView().getHeight()});
	        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    }
   }
    
	public void doLogin() {
		final TextView errorText = (TextView)findViewById(R.id.textViewError);
		final ImageView errorImage = (ImageView)findViewById(R.id.imageViewError);
		
		// A repeated call during a request, or a call while offline, is dropped silently and the
		// form stays as it is.
		if (loginInProgress || !checkNetworkConnection()) 
			return;
		
		setAnimationVisible(true);
		loginInProgress = true;
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final Button button = (Button)findViewById(R.id.buttonLogin);
		final CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
		((TextView)findViewById(R.id.textViewError)).setText("");
		((ImageView)findViewById(R.id.imageViewError)).setBackgroundDrawable(null);	
		
		// Controls stay disabled until the response callback, restore or onActivityResult enables
		// them again.
		button.setEnabled(false);
		textUsername.setEnabled(false);
		textPassword.setEnabled(false);
		checkRemember.setEnabled(false);
	    final SyvoVikApplication app = (SyvoVikApplication) getApplication();
	    // The capacity of 2 is only the starting size; the list grows to hold all the parameters
	    // added below.
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    final String username = textUsername.getText().toString();
	    // The application receives the typed name and password before the request is sent, whether
	    // or not the login later succeeds.
	    app.setUsername(username);
	    app.setDropbox(username);
	    final String password = textPassword.getText().toString();
	    app.setPassword(password);
	    final boolean remember = checkRemember.isChecked();
	    nameValuePairs.add(new BasicNameValuePair("user", username));
	    nameValuePairs.add(new BasicNameValuePair("pass", password));
	    WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();	    
	    nameValuePairs.add(new BasicNameValuePair("screenWidth", String.valueOf(display.getWidth())));
	    nameValuePairs.add(new BasicNameValuePair("screenHeight", String.valueOf(display.getHeight())));
	    // The platform's per-device identifier string, sent as deviceID.
	    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    nameValuePairs.add(new BasicNameValuePair("deviceID", deviceId));
	    PackageInfo pkgInfo = null;
	    try {
	    	pkgInfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	   	}
	    // The installed versionName of this package is sent as clientVersion.
	    nameValuePairs.add(new BasicNameValuePair("clientVersion", pkgInfo.versionName));	    
	    // Manufacturer and model joined by a hyphen, for example a manufacturer M and a model K1
	    // give "M-K1".
	    String clientDevice = Build.MANUFACTURER +
	    "-" + Build.MODEL; 
	    nameValuePairs.add(new BasicNameValuePair("clientDevice", clientDevice));	 
	    nameValuePairs.add(new BasicNameValuePair("clientOS", "Android"));
	    // The API level is sent as a decimal string, for example 19 becomes "19".
	    nameValuePairs.add(new BasicNameValuePair("clientOSVersion", String.valueOf(Build.VERSION.SDK_INT)));	    
	    
	    app.performHttp("/login", 1, JSONObject.class, nameValuePairs, this, 
	    new HttpResponseRunnable<JSONObject>() {
			@Override
			public void run() {
				try {		            
	            	//{"msg":"Bad Credentials"} 
					if (!jsonRoot.has("sessionId")) {
						if (errorText != null) {
							String error = (String)jsonRoot.opt("msg");
							if (error != null) {
								errorText.setText(error);
							}
							else {
								errorText.setText("Login Failed");	            			
							}
						}
						if (errorImage != null) {
							errorImage.setBackgroundResource(R.drawable.android_settings_popup_icon_error);	            				
						}
						((EditText)findViewById(R.id.editTextPassword)).setText("");
						((EditText)findViewById(R.id.editTextPassword)).requestFocus();
		                button.setEnabled(true);
		        		textUsername.setEnabled(true);
		        		textPassword.setEnabled(true);
		        		checkRemember.setEnabled(true);
		        		setAnimationVisible(false);		    			
		        		loginInProgress = false;	            		
					}
	    			// Login success, store the remember me data
					else {
						// Remember-me is saved only on success; when unchecked, the stored user
						// and pass become empty strings, so restore later shows a blank form.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor editor = prefs.edit();            			
		    			editor.putBoolean("remember", remember);
		    			editor.putString("user", remember ? username : "");
		    			editor.putString("pass", remember ? password : "");
		    			editor.commit();
				    	String sessionId = jsonRoot.getString("sessionId");
				    	String sessionSecret = jsonRoot.getString("sessionSecret");
		    			// Exactly the first three entries of the stun array are read; an array
		    			// with fewer entries throws, which falls to the catch block below.
		    			JSONArray stunArray = jsonRoot.getJSONArray("stun");
		    			JSONObject stun = (JSONObject)stunArray.get(0);
		    			String stun0ip = stun.getString("ip");
		    			String stun0port = stun.getString("port");
			    		stun = (JSONObject)stunArray.get(1);
		    			String stun1ip = stun.getString("ip");
		    			String stun1port = stun.getString("port");
			    		stun = (JSONObject)stunArray.get(2);
		    			String stun2ip = stun.getString("ip");
		    			String stun2port = stun.getString("port");
						SyvoVikApplication app = (SyvoVikApplication)getApplication();		     	    			   
		    			sessionData.setSessionActive(true);
		    			// The session data gets the id, the secret and the first two endpoints;
		    			// all three endpoints go to the native open call.
		    			sessionData.setSessionId(sessionId, sessionSecret, new Tun(stun0ip,stun0port), new Tun(stun1ip,stun1port));			
		    			// Log the stun info
		    			String msg = String.format("stunInfo Stun1=%s:%s Stun2=%s:%s Stun3=%s:%s", stun0ip, stun0port, stun1ip, stun1port, stun2ip, stun2port);
		    			// Logs the three endpoints with code 9004 at info level.
		    			app.logMsg(LoginActivity.this, msg, 9004, "info", null);
		    			// Establish the session
		    			NativeInterface.Open(LoginActivity.this, stun0ip, Integer.parseInt(stun0port), stun1ip, Integer.parseInt(stun1port), stun2ip, Integer.parseInt(stun2port), app.getScreenDimensions()[0], app.getScreenDimensions()[1]);

			    		// Started for a result with request code 0, so returning from the
			    		// navigator goes through onActivityResult.
			    		Runnable moveToFileNavigator = new Runnable() {
   							@Override
								public void run() {
			    			Intent myIntent = new Intent(LoginActivity.this, FileNavigator.class);            			    		
			    			if (autoLogin) {
			    				myIntent.putExtra("OpenFile", autoLoginFile);
			    			}
			    			startActivityForResult(myIntent, 0);
			    		}
			    		};
			    		
						// Lists the root path "" and scans the entries, stopping at the first one
						// that is a storage provider.
						Runnable checkRegisteredStorageProvider  = new Runnable() {
   							@Override
								public void run() {
								app.listFiles(LoginActivity.this, true, "", null, new SyvoVikApplication.ListFilesResultRunnable() {
    					            @Override
    					            public void ListFilesResult(String dir, ArrayList<SyvoVikFile> files) {    						    						
                                        boolean hasStorageProviders = false;
    						            for (int n=0;n<files.size();n++) {
    						            	if (files.get(n).isStorageProvider()) {
    						            		hasStorageProviders = true;
    						            		break;
    						            	}
    						            }
    						            // With no provider, the screen resets itself and opens
    						            // account setup, passing the credentials and session
    						            // values as extras; it also sets its own result with the
    						            // same intent.
    						            if (!hasStorageProviders) {
							            	// No storage provider. go to connect to cloud screen
						            		Intent intent = new Intent(LoginActivity.this, CreateAccount2Activity.class);
						            		intent.putExtra("syvovikUsername", username);
						            		intent.putExtra("syvovikPassword", password);
						            		intent.putExtra("sessionId", sessionId);
						            		intent.putExtra("sessionSecret", sessionSecret);
						            		setResult(Activity.RESULT_OK, intent);
						            		setAnimationVisible(false);
						            		loginInProgress = false;
						            		restore();
						            		startActivity(intent);
						            	} 
						            	else {
						            		// Storage provider linked! go to file navigator screen
						            		moveToFileNavigator.run();
						            	}
    					            }
								});
			    		}};	
						
			    		// Perform refresh types and refresh storage providers
						Runnable refreshTypesAndStorageProvider  = new Runnable() {
 							@Override
								public void run() {
			    			refreshTypes(new Runnable() {
								@Override
								public void run() {
									app.refreshStorageProviders(checkRegisteredStorageProvider, LoginActivity.this, (ViewGroup)findViewById(R.id.frameLayout));
								}
							});
			    		}};
			    		
				    	// Fetches the display name, then starts the types and storage-provider
				    	// refresh.
				    	Runnable getUserDisplanNameRunnable = new Runnable() {		
							@Override
							public void run() {
								app.getUserDisplayName(LoginActivity.this, refreshTypesAndStorageProvider);
							}
						};	
			            
			    		// If using a specific custom server display to the user and require user to confirm
						{
				    		// When a custom server URL is stored, the chain waits for a
				    		// non-cancelable dialog naming the base URL; only OK continues it.
				    		if (prefs.getString("url", "").length()>0) {	
				    			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				    			builder.setMessage("Connected to " + app.getBaseURL())
				    					.setCancelable(false)
				    					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    						public void onClick(DialogInterface dialog, int id) {
				    						   getUserDisplanNameRunnable.run();
				    				       }
				    				   });
				    			AlertDialog alertDialog = builder.create();
				    			alertDialog.show();		    			
				    		} else {
				    			getUserDisplanNameRunnable.run();
				    		}
						}
					}
		    	}
				catch (Exception e) {
					// Any exception in the success or failure handling, including a missing JSON
					// field, shows the offline message and restores the form from preferences.
					loginInProgress = false;
					setAnimationVisible(false);
					((TextView)findViewById(R.id.textViewError)).setText("The Internet connection appears to be offline.");
					((ImageView)findViewById(R.id.imageViewError)).setBackgroundResource(R.drawable.android_settings_popup_icon_error);				 
					Log.e("SyvoVik", e.getMessage(), e);
					restore();
				}
			}
		});
	}
	
	// Restore preferences
	private void restore() {
		// Re-enables all controls and reloads the form. The "x" defaults apply only when remember
		// is true but the matching key is absent.
		EditText textUsername = (EditText)findViewById(R.id.editTextUsername);
		EditText textPassword = (EditText)findViewById(R.id.editTextPassword);
		CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
		Button button = (Button)findViewById(R.id.buttonLogin);
		button.setEnabled(true);
		textUsername.setEnabled(true);
		textPassword.setEnabled(true);
		checkRemember.setEnabled(true);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    boolean remember = prefs.getBoolean("remember", false);	     	    
	    textUsername.setText(remember ? prefs.getString("user", "x") : "");
	    textPassword.setText(remember ? prefs.getString("pass", "x") : "");    		
	    checkRemember.setChecked(remember);	                			
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a child screen resets the form and marks the session inactive before
        // the extras are examined.
        setAnimationVisible(false);
		loginInProgress = false;
		restore();
	    SyvoVikApplication app = (SyvoVikApplication) getApplication();
		sessionData.setSessionActive(false);
	    if (data != null) {
	    	// The keys are checked in this order, and only the first one found is acted on.
	    	if(data.getExtras().containsKey("FinishWithReopen")){
	    		autoLogin=true;
	    		autoLoginFile = data.getParcelableExtra("FinishWithReopen");
	    	}
	    	else if (data.getExtras().containsKey("performLogin")) {
	    		// Logs in again with the values restore just put in the form.
	    		doLogin();
	    	}
	    	else if (data.getExtras().containsKey("exitToLogin")) {
	    		autoLogin = false;
	    		app.invalidateSession();
	    	}
	    	else if (data.getExtras().containsKey("exitApp")) {
        		// Passes exitApp on to whatever started this activity, then closes it.
        		Intent intent = new Intent();
           		intent.putExtra("exitApp", "true");
           		setResult(Activity.RESULT_OK, intent);                		
           		finish();
	    	}
    	}
	    else {
    		// A child that returns no data, such as after Back, ends the session.
    		autoLogin = false;
    		app.invalidateSession();
	    }
    }
    
	@Override
	public void onBackPressed() {
		// Back is swallowed while a login request is in progress.
		if (!loginInProgress) {
			super.onBackPressed();
		}
	}
    
	// Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    // Handle options menu selection events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item opens a screen; every item, known or not, is reported as handled.
        switch (item.getItemId()) {                
            case R.id.settings:
            	Intent settingsActivity = new Intent(this, SyvoVikPreferences.class);
                startActivity(settingsActivity);	        		
            	break;
        }

        return true;
    }
    public void gobackScreen(View v){
    	finish();
    }
    
    /**
     * Uses request code 0 as well, so its result also goes through onActivityResult; a return with
     * no data invalidates the session.
     */
    public void forgotPassword(){
    	Intent myIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
    	startActivityForResult(myIntent, 0);    	
    }
    
    /**
     * Builds the launch-type list from /supportedApps and stores it in the session data, then runs
     * nextStep only on success. For example, a record
     * {"id":"a","name":"A","launch":"true","ext":["txt"]} becomes a launchable type named A for
     * the txt extension.
     */
    private void refreshTypes(final Runnable nextStep) {    	
	    final SyvoVikApplication app = (SyvoVikApplication) getApplication();
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    
	    nameValuePairs.add(new BasicNameValuePair("sessionId", sessionData.getSessionId()));
	    nameValuePairs.add(new BasicNameValuePair("sessionSecret", sessionData.getSessionSecret()));
				
	    app.performHttp("/supportedApps", 0, JSONArray.class, nameValuePairs, this, 
	    new HttpResponseRunnable<JSONArray>() {
	    	@Override
	        public void run() {
	    		try {
		    		Vector<LaunchType> newLaunchTypes = new Vector<LaunchType>();
		    		
		    		 for (int filePos=0;filePos<jsonRoot.length();filePos++) {
		    			 JSONObject launchRecord = jsonRoot.getJSONObject(filePos);
		    			 JSONArray extArray = launchRecord.getJSONArray("ext");
		    			 ArrayList<String> extList = new ArrayList<String>();
		    			 for (int i=0;i<extArray.length();i++) {
		    				 extList.add(extArray.getString(i));
		    			 }
		    			 // The launch value is read as a string and parsed, so only text equal to
		    			 // true, ignoring case, makes a type launchable.
		    			 LaunchType type = new LaunchType(launchRecord.getString("id"), launchRecord.getString("name"), Boolean.parseBoolean(launchRecord.getString("launch")), extList);
		    			 newLaunchTypes.add(type);
		    		 }
		    		 
		    		 // An Unsupported entry is always added last, after the server types.
		    		 ArrayList<String> unsList = new ArrayList<String>();
		    		 unsList.add("Unsupported");	    		 
		    		 newLaunchTypes.add(new LaunchType("Unsupported","Unsupported", false, unsList));
		    		 app.getSessionData().setLaunchTypes(newLaunchTypes);
	         		 nextStep.run();
	         		 
	    		} catch (Exception e) {
	    			// An IOException recorded on the callback shows the offline message and exits.
	    			// Any other failure shows the callback's exception message if it has one,
	    			// otherwise the caught exception's message.
	    			if(this.exception instanceof IOException) {
	    				app.showErrorAndExit("The Internet connection appears to be offline.", LoginActivity.this);
	    			}
	    			else {
	    				app.showError((this.exception != null ? this.exception : e).getMessage(), LoginActivity.this, (ViewGroup)findViewById(R.id.frameLayout));			    			
	    			}
	     			Log.e("SyvoVik", e.getMessage(),e);
	     		}
	    	}
	    });
    } 
 
    @Override
    protected void onRestart() {
      super.onRestart();
    } 
    
    @Override
    protected void onStart() {
      super.onStart();
    } 
    
    @Override
    protected void onResume() {
	    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    // Auto-login runs only while the screen is on and the remember box is checked.
	    if (pm.isScreenOn()) {
		    final CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
		    if (autoLogin && checkRemember.isChecked()) {
		    	doLogin();
		    }
	    }
	    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Registered here and unregistered in onPause, so the receiver is only active while this
	    // screen is in front.
	    registerReceiver(mNetWorkChaneReceiver, intentFilter);
	    super.onResume();
    }
    
    @Override
    protected void onPause() {
    	final CheckBox checkRemember = (CheckBox)findViewById(R.id.checkBoxRememberMe);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Only the checkbox state is saved here; the username and password are written on a
        // successful login.
        editor.putBoolean("remember", checkRemember.isChecked());
        editor.commit();
        unregisterReceiver(mNetWorkChaneReceiver);
        super.onPause();
    }
    
    /**
     * Reacts to connectivity broadcasts: losing the network disables the login button and shows
     * the offline message, and getting it back re-enables the button and clears the error.
     */
    public BroadcastReceiver mNetWorkChaneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity  = false;
			noConnectivity =  intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
			if (noConnectivity){
				((TextView)findViewById(R.id.textViewError)).setText("The Internet connection appears to be offline.");
				findViewById(R.id.buttonLogin).setEnabled(false);
				((ImageView)findViewById(R.id.imageViewError)).setBackgroundResource(R.drawable.android_settings_popup_icon_error); 
			}
			else {
					findViewById(R.id.buttonLogin).setEnabled(true);
					((TextView)findViewById(R.id.textViewError)).setText("");
					((ImageView)findViewById(R.id.imageViewError)).setBackgroundDrawable(null);	
			} 
		}
	};

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				this.textPassword.requestFocus();
				handled = true;
				break;
		}
		return handled;
	}
	
}
