/*
 * Browses a remote file listing inside an Activity and opens the chosen file through the
 * application object and a native viewer. Navigation buttons, the path bar and the back key change
 * the directory held in the shared SessionData, and refreshFiles then asks the application for
 * that directory's files. Each result becomes a FileListAdapter that updateFileListAdapterConsumer
 * attaches to whichever list, icon-grid or horizontal-flow views setViewFormat last built. Touches
 * on a file go through handleFileTouched, which either navigates, registers a storage provider or
 * starts loading through viewFileFromStorage. Native callbacks in NativeNotifications report
 * progress, errors and the video start, which launches SyvoVikActivity; onActivityResult later
 * restores the idle state. Create, move, copy and delete requests go to /fileops endpoints through
 * the application's performHttp and reload the listing on success.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovik.client.SyvoVikApplication.AppViewLoadingState;
import com.syvovik.client.SyvoVikApplication.SessionData;
import com.syvovik.client.SyvoVikApplication.ViewFileOrigin;
import com.syvovik.client.ImageBank.ImageRequestRunnable;
import com.syvovik.client.widget.SyvoVikButton;
import com.syvovik.client.widget.PopUpAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity is also the touch and long-click listener for the file container: onTouch records
 * where the finger is, and onLongClick opens the general action popup at that point.
 */
public class FileNavigator extends Activity implements OnTouchListener, OnLongClickListener {	 
	
	/**
	 * Sort keys passed to FileListAdapter.updateSort and kept in fSort; onStop saves the current
	 * one in the application so the next onCreate restores it.
	 */
	public	static	final int BY_NAME = 1;
	public	static	final int BY_TYPE = 2;
	public	static	final int BY_SIZE = 3;
	public	static	final int BY_DATE = 4;
	public	static	final String NO_OPEN_FILES = "No Open Files";
	/**
	 * Clipboard operation codes held in clipboardOperation; CLIPBOARD_NONE means paste is not
	 * offered in the menus.
	 */
	public	static	final int CLIPBOARD_NONE = 0;
	public	static	final int CLIPBOARD_CUT =1;
	public	static	final int CLIPBOARD_COPY =2;
	public SyvoVikButton mFormatButton;
	private SyvoVikButton mSyvovik;
	private SyvoVikButton mAppView;
	private	View backgroundView;
	private ProgressBar mProgressBar;
	private PathView pathView;
	protected  PopUpAction  mPopupAction;
	
	/**
	 * List rows alternate between these two colours by position parity, and setListBackgroundColor
	 * restores the same colour after a press; alpha 100 of 255 keeps them partly see-through.
	 */
	private	static int ODD_BG_COLOR = Color.argb(100, 20, 20, 20);
	private	static int EVEN_BG_COLOR = Color.argb(100, 45, 45, 45);
	/**
	 * Background of a pressed row or flow item, shown with black text until the press ends.
	 */
	private	static int SELECTION_COLOR = Color.rgb(223, 232, 207);
	/**
	 * Shown in the flow preview when no item is at the scroll position. Its empty fields keep
	 * FlowBig.setSyvoVikFile from loading an icon. The instance is shared by all views, so it must
	 * not be modified.
	 */
	private	static SyvoVikFile BLANK_FILE = new SyvoVikFile();
	static {
		BLANK_FILE.setDate("");
		BLANK_FILE.setName("");
		BLANK_FILE.setSize("");
		BLANK_FILE.setType("");
	}
	/**
	 * Spinner inside the row or flow item that is currently loading a file; it is set when a file
	 * is tapped and hidden and cleared by every reset path.
	 */
	private	ProgressBar fileLoadingProgress;

	/**
	 * Source of a pending cut or copy, filled by the per-file action menu and read by pasteFile
	 * and the context-menu Paste.
	 */
	private String clipboardSrcUri = null;
	private String clipboardSrcFileName = null;
	private String clipboardSrcParentUri = null;
	/**
	 * A cut is cleared after its move request is sent, while a copy stays, so the same copy can be
	 * pasted into several folders.
	 */
	private int clipboardOperation = CLIPBOARD_NONE;
	 
    /**
     * Returns the clipboard to its empty state so no Paste entry is offered afterwards.
     */
    private void clipboardClear() {
		clipboardSrcUri = null;
		clipboardSrcFileName = null;
		clipboardSrcParentUri = null;
		clipboardOperation = CLIPBOARD_NONE;
	}

	/**
	 * Parent view that the application's error, settings and dialog helpers draw into.
	 */
	private ViewGroup getRootView()
	{
		return (ViewGroup) findViewById(R.id.frameLayout);
	}

	/**
	 * Container whose alpha is set to 0 while a file is being opened straight from an intent or
	 * result, and back to 1 when the listing should be seen again.
	 */
	private ViewGroup getContentView()
	{
		return (ViewGroup) findViewById(R.id.contentContainer);
	}
	
	private static final String TAG = FileNavigator.class.getSimpleName();
	/**
	 * Current sort key and direction; both are read by updateSort through the adapter and written
	 * back to the application in onStop.
	 */
	protected int fSort = BY_NAME;
	protected boolean  fSortForward = true;
	private LayoutInflater mInflater;
	private View headerView;

	/**
	 * Time of the last flow scroll; written by the scroll view on the UI thread and read and reset
	 * by flowTimer's task on the timer thread.
	 */
	long lastScrollTime = 0;
	/**
	 * flowTimer runs from onCreate until onDestroy; heartbeatTimer runs only between onStart and
	 * onStop.
	 */
	Timer flowTimer;
	Timer heartbeatTimer;

	/**
	 * Position of the last file row clicked in list format; -1 means none, and refreshFiles
	 * scrolls back to it only when it is above 0.
	 */
	private int mListSelectedRowIndex = -1;
	private float[] mFlowSelectedItemIndex = {-1,-1};   
   	/**
   	 * Flow item whose plain file is being opened; refreshFiles clears it once a listing arrives in
   	 * flow format.
   	 */
   	private FlowItem mSelectedFlowItem;

	/**
	 * Last touch position recorded by the touch listeners, used to place the long-press popups.
	 */
	private int mTouchXPos;
	private int mTouchYPos;

	/**
	 * Session state shared with the application: current directory and its history stack, view
	 * format, open files and session credentials.
	 */
	private SessionData sessionData;
	
	// Closes the navigator when the connection is lost
	public BroadcastReceiver mNetWorkChaneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The connectivity broadcast carries a "noConnectivity" extra; only when it is true is
			// the navigator finished, and a missing extra counts as false.
			boolean noConnectivity = intent.getExtras().getBoolean("noConnectivity", false);
			if (noConnectivity) {
				FileNavigator.this.finish();
			}
		}
	};

    /**
     * The receiver is registered here and unregistered in onPause, so connection loss only closes
     * the navigator while it is in the foreground.
     */
    protected void onResume() { 
    	IntentFilter myFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mNetWorkChaneReceiver, myFilter);
    	super.onResume(); 
    }
 	
 	protected void onPause() {
		unregisterReceiver(mNetWorkChaneReceiver);
 		super.onPause(); 
 	}
	
	/**
	 * Stops the flow timer and native observer first so no callback touches the views being
	 * destroyed, pauses the native side unless that was already done for the app view, then closes
	 * it.
	 */
	public @Override void onDestroy() {
		flowTimer.cancel();
		NativeInterface.UnRegisterObserver(this, nativeNotifications);	
		if (!sessionData.isPauseCalledForAppView())
        {
			NativeInterface.Pause(this);
			sessionData.PauseCalled();
        }
		NativeInterface.Close(this);       
		super.onDestroy();
	}
	/**
	 * Each start creates a new Timer because onStop cancels the previous one, and a cancelled
	 * Timer cannot be scheduled again.
	 */
	protected void onStart()
	{
	    // 60 sec / 1 min.
        heartbeatTimer = new Timer("Heartbeat Timer FileNavigator");
        // Runs on the Timer thread every 60000 ms after a first wait of 60000 ms, and marks the
        // session active only while this window has focus, so a covered navigator does not keep
        // the session alive.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask()
        {
			@Override
			public void run() {
				if (hasWindowFocus())
				{
	        		sessionData.setSessionActive(true);
				}
			}
        }, 60000, 60000);
		super.onStart();
	}
    
	/**
	 * Saves sort key, sort direction and view format in the application so that the next onCreate
	 * of the navigator starts with the same settings.
	 */
	@Override
	protected void onStop() {
		((SyvoVikApplication)getApplication()).setSortBy(fSort);
		((SyvoVikApplication)getApplication()).setSortOrder(fSortForward);
		((SyvoVikApplication)getApplication()).setViewFormat(sessionData.getFormat());
		heartbeatTimer.cancel();
		super.onStop();
	}
	
	/**
	 * Sets up views and listeners in order: layout, saved settings, the view for the saved format,
	 * the flow timer, the native observer, the path and button listeners, then the first listing
	 * and the check for a file to open.
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No list views exist before the layout is set, so only the busy flag is cleared here.
		setBusy(false);  		
    	setContentView(R.layout.file_navigator);
    	
    	// When the launching intent names a file to open, the content is hidden so the listing
    	// does not flash before the file opens; the refreshOpenFiles callback below shows it again
    	// if the file is not found.
    	if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("OpenFile")))
    	{
    		SyvoVikFile fileToOpen = this.getIntent().getExtras().getParcelable("OpenFile");
    		this.getContentView().setAlpha(0);
    		
    	}

    	pathView = (PathView)findViewById(R.id.editTextPath);
    	mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutContainer);
		ll.setBackgroundColor(getResources().getColor(R.color.grean_syvovik));	

        ll.setOnLongClickListener(this);
        ll.setOnTouchListener(this);
	  
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mFormatButton=(SyvoVikButton)findViewById(R.id.buttonDirBrowser);
		mSyvovik=(SyvoVikButton)findViewById(R.id.buttonSyvoVik);
		mAppView=(SyvoVikButton)findViewById(R.id.buttonApps);
		  
		// The format button carries the indicator whenever no popup menu is open; showIndicator
		// moves it and the popups' dismiss listeners move it back.
		showIndicator(mFormatButton);
		 
    	// sessionData must be assigned before any setViewFormat call, because getViewFormat reads
    	// the format from it.
    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
    	fSort = app.getSortBy();
    	fSortForward = app.getSortOrder();
    	sessionData = app.getSessionData();
    	sessionData.setFormat(app.getViewFormat());

		showIndicator(mFormatButton);
		
		// The format saved in onStop is shown as it was.
		int format = sessionData.getFormat();

		// Format values are LIST 0, ICONS 1 and FLOW 2; any other value builds no view here and
		// leaves the button's background unchanged.
		switch (format) {
		case FileListAdapter.LIST: 
			setViewFormat(format, false);
			mFormatButton.setBackgroundResource(R.drawable.android_menubar_button_listview_active_xml);
			break;
		case FileListAdapter.ICONS: 
			setViewFormat(format, false);
			mFormatButton.setBackgroundResource(R.drawable.android_menubar_button_iconview_active_xml);
			break;
		case FileListAdapter.FLOW: 
		    setViewFormat(format, false);
		    mFormatButton.setBackgroundResource(R.drawable.android_menubar_button_flowview_active_xml);
		  break;
		
		}
    	
        
		// Snaps the flow to the nearest item once scrolling has stopped; for example, after a
		// scroll at 1000 ms the tick at 1100 ms is skipped (100 ms), the tick at 1200 ms snaps
		// (200 ms) and resets the time, so the next snap comes no sooner than 1400 ms.
		TimerTask flowTimerTask = new TimerTask() {
			public void run() {
				long now = System.currentTimeMillis();
				if (now - lastScrollTime > 150)
				{
					lastScrollTime = now;
					// The format is checked on the timer thread and again inside the UI runnable,
					// because the user can switch format between posting and running.
					if (getViewFormat() == FileListAdapter.FLOW) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (getViewFormat() == FileListAdapter.FLOW) {
									HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.flowHorizontalScrollView);
									if (hsv != null)
									{

										isFlowItemInCenterForceIfNot(getFlowItemAtScrollPosition(hsv.getScrollX()));
									}
								}	
							}
						});
					}
				}
			}
		};
		flowTimer = new Timer();
		// Ticks every 100 ms after a 100 ms start delay until onDestroy cancels the timer.
		flowTimer.scheduleAtFixedRate(flowTimerTask, 100, 100);
		// Registered here and unregistered in onDestroy, so native progress, error and disconnect
		// reports reach this navigator for its whole life.
		nativeNotifications = new NativeNotifications();
		NativeInterface.RegisterObserver(this, nativeNotifications);

		// Typing or choosing a path in the path bar makes it the session directory and reloads
		// that directory with the progress bar shown.
		pathView.setListener(new PathView.OnPathChangeListener() {		 
			@Override
			public void pathChanged(String newPath) {
				app.getSessionData().setDirectory(newPath);
				pathView.setText(newPath);
				refreshFiles(false, true);
		        refreshButtonEnablement();
			}
		});
		pathView.setActivity(this);
		// Touching a file shown in the path bar follows the same path as touching it in the
		// listing.
		pathView.setFileTouchListener(new PathView.FileTouchListener() {
			
			@Override
			public void onFileTouched(SyvoVikFile file) {
				handleFileTouched(file);
			}
		});
		// Adding a path segment can change whether back and forward are possible, so only the
		// buttons are updated.
		pathView.setOnPathAddedListener(new PathView.OnPathAddedListener() {
			@Override
			public void pathAdded(String newPath) {
				refreshButtonEnablement();
			} 
		});
		// Shows the session directory in the path bar before the button state is computed from the
		// same session.
		updateDirectory();
	 	
		refreshButtonEnablement();
		
		// Rebuilds the views for the current format without loading, since refreshFiles is called
		// below after the sort is applied.
		setViewFormat(getViewFormat(), true);
    	((Button) findViewById(R.id.buttonRefresh)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Dropping the stored adapter and asking with fAvoidCache true makes the
						// refresh button always fetch a fresh listing, with the progress bar
						// shown.
						invalidateFiles();
						refreshFiles(true, true);
					}
				});
		((Button) findViewById(R.id.buttonHome)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At home, pressing home clears the path bar segments and goes to the root;
				// elsewhere it goes to the home directory.
				Runnable goHome =new Runnable() 
				{
					@Override
					public void run() {
						if (sessionData.isHome())
						{
							pathView.mainLayout.removeAllViews();
							pathView.setPath("");
							sessionData.setDirectoryRoot();
							refreshFiles(false, false);
						}
						else
						{
							findViewById(R.id.buttonHome).setEnabled(true);
							findViewById(R.id.buttonLeft).setEnabled(true);
							if (!sessionData.isHome())
							{
								sessionData.setDirectoryHome();
							}
							else
							{
								sessionData.setDirectoryRoot();
							}
							updateDirectory();
							refreshFiles(false,false);
						}
						refreshButtonEnablement();
					}
				};
				// While the application is still loading a file, navigation is held back and the
				// stop dialog asks whether to cancel that load.
				if( app.GetLoadingState() != AppViewLoadingState.IDLE )
				{
					showStopDialog(null);
				}
				else
				{
					goHome.run();
				}
			}	
		});
		((Button) findViewById(R.id.buttonOpen)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOpenFilesClick(v);
			}
		});
		((Button) findViewById(R.id.buttonLeft)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps back in the directory stack; isNavigate true lets refreshFiles step the
				// stack again if the listing fails.
				sessionData.decDirectoryStack();
		        updateDirectory();
		        refreshFiles(false, false, true);
		        refreshButtonEnablement();
			}
		});
		((Button) findViewById(R.id.buttonRight)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps forward in the directory stack, the reverse of the left button.
				sessionData.incDirectoryStack();
		        updateDirectory();
		        refreshFiles(false,false, true);
		        refreshButtonEnablement();
				
			}
		});
		pathView.setListener(new PathView.OnPathChangeListener()
		{
			@Override
			public void pathChanged(String newPath) {
				sessionData.setDirectory(newPath);
		        pathView.setText(newPath);
		        refreshFiles(false, false);
		        refreshButtonEnablement();
			}
		});

		((Button) findViewById(R.id.buttonNewFolder)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNewFolderClick(v);				
			}
		});

        // Applies the restored sort to the header arrows, the column colours and any adapter
        // already attached.
        setSort(fSort);
        
        // Without fAvoidCache the application may answer from its stored listing.
        refreshFiles(false,false);
        
        // The progress bar is hidden until a load or refresh shows it.
        if (mProgressBar != null) {
	        mProgressBar.setVisibility(View.GONE);
        }
        final FileNavigator navigator = this;
        
		// After the open-file list is refreshed, the file named by the OpenFile extra is matched
		// by vabId against the open files and opened in the same state the application holds for
		// it.
		app.refreshOpenFiles(new Runnable()
		{
			public void run() {
		    	if ((navigator.getIntent().getExtras() != null) && (navigator.getIntent().getExtras().containsKey("OpenFile")))
		    	{
		    		SyvoVikFile file = navigator.getIntent().getExtras().getParcelable("OpenFile");
		    		boolean fFound = false;
		    		// Stops at the first open file with the same vabId and uses that object
		    		// instead of the one passed in the intent.
		    		for (Iterator<SyvoVikFile> openFilesUIter = app.getOpenFiles().iterator(); openFilesUIter.hasNext();) {
						SyvoVikFile openFile = openFilesUIter.next();
						if (openFile.getVabId().equals(file.getVabId())) {
							file = openFile;
							fFound = true;
							break;
						}
					}
		    		// No open file matches, so after 100 ms the hidden content is shown again and
		    		// nothing is opened.
		    		if (!fFound){

		    			new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							getContentView().setAlpha(1f);
							
						}
					}, 100);

		    			return;
		    		}
		    		final SyvoVikFile finalFile = file;
		    		// The 100 ms delay posts the open after the current layout work; the content
		    		// stays hidden while the file loads.
		    		new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {getContentView().setAlpha(0f);
						viewFileFromStorage(finalFile, null);
						}
					}, 100);
		    		
		    	}
			}
		}, this, this.getRootView());
        
	}
	
	
	/**
	 * Shows a full-screen popup while a file is still loading, offering to stop the load or keep
	 * waiting; cancelAction, when given, runs only after a stop has reset the UI.
	 */
	protected void showStopDialog(final Runnable cancelAction)
	{
		// The popup is given the full display size so it covers and blocks the whole screen.
		Display dis=getWindowManager().getDefaultDisplay();
	    int width=dis.getWidth(); 
	    int height=dis.getHeight();
		
		LayoutInflater layoutInflater 
 			= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View inflatedView = layoutInflater
			.inflate(R.layout.delete_account, null, false);
		TextView titleTextView= (TextView) inflatedView.findViewById(R.id.deleteDialog_Title);
		titleTextView.setText(R.string.busy_title);
		TextView msgTextView= (TextView) inflatedView.findViewById(R.id.deleteDialog_Msg);
		msgTextView.setText(R.string.busy_message);
        // Focusable popup kept in mLoadingPopup, so onStartVideo can dismiss it when the video
        // starts anyway.
        mLoadingPopup=new PopupWindow(inflatedView, width,height,true);
        Button resetPwdBtn=(Button) inflatedView.findViewById(R.id.deleteDialog_CancelButton);
		resetPwdBtn.setText(R.string.stop_loading);
		resetPwdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SyvoVikApplication app = (SyvoVikApplication) getApplication();
				// Stopping cancels the load in the application, clears the app-view flag and then
				// undoes every piece of busy UI: busy flag, path bar, progress bars, popup and
				// menu buttons.
				app.cancelOpening(FileNavigator.this);
				app.getSessionData().setAppViewActive(false);
				setBusy(false);
			    pathView.setEnable(true);
				   
			    if (mProgressBar != null) {
				    mProgressBar.setVisibility(View.GONE);
			    }
			    if (mLoadingPopup != null && mLoadingPopup.isShowing()) {
				    mLoadingPopup.dismiss();
				    mLoadingPopup = null;
			    }
				if (fileLoadingProgress != null) {
					fileLoadingProgress.setVisibility(View.GONE);
					fileLoadingProgress = null;
				}
				// Re-enabling the menu computes forward from the session, but the next lines
				// disable and dim the forward button after a stop.
				setMenuButtonEnable(true);
				findViewById(R.id.buttonRight).setEnabled(false);
				findViewById(R.id.buttonRight).getBackground().setAlpha(150);
		        getContentView().setAlpha(1f);
		        // Runs last, so the caller sees the navigator already reset.
		        if (cancelAction != null)
		        {
		        	cancelAction.run();
		        }
			}
		});

		// Continue only closes the popup and lets the load carry on.
		Button closePwdBtn=(Button) inflatedView.findViewById(R.id.deleteDialog_deleteButton);
		closePwdBtn.setText(R.string.continue_text);
		closePwdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				if(mLoadingPopup != null && mLoadingPopup.isShowing())		
					mLoadingPopup.dismiss();	
			}
		});	
	
		// Centred on the linearLayout3 view of the layout.
		mLoadingPopup.showAtLocation(findViewById(R.id.linearLayout3), Gravity.CENTER,0,0);
		
	}
	
	/**
	 * Exactly one of the three menu buttons shows its indicator: all three are hidden first, then
	 * the target is shown.
	 */
	private void showIndicator(SyvoVikButton target)
	{
		mFormatButton.showIndicator(View.GONE);
		mSyvovik.showIndicator(View.GONE);
		mAppView.showIndicator(View.GONE);
		target.showIndicator(View.VISIBLE);
	}
	
	/**
	 * Enables and dims back, home, forward and new folder from the session state; disabled buttons
	 * are drawn at alpha 150 of 255.
	 */
	private void refreshButtonEnablement()
	{
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		boolean canLeft = app.getSessionData().canDirectoryLeft();
        findViewById(R.id.buttonLeft).setEnabled(canLeft);
        ((Button) findViewById(R.id.buttonLeft)).getBackground().setAlpha(canLeft ? 255 : 150);
        // Home is enabled under the same rule as back.
        findViewById(R.id.buttonHome).setEnabled(canLeft);
        ((Button) findViewById(R.id.buttonHome)).getBackground().setAlpha(canLeft ? 255 : 150);
        boolean canRight = app.getSessionData().canDirectoryRight();
        findViewById(R.id.buttonRight).setEnabled(canRight);
        ((Button) findViewById(R.id.buttonRight)).getBackground().setAlpha(canRight ? 255 : 150);
        // A folder cannot be created at the root, so the button is disabled there.
        findViewById(R.id.buttonNewFolder).setEnabled(!app.getSessionData().isRoot());
	}
	/**
	 * Back moves up one directory while the session can go back; at the first directory it sets an
	 * "exitApp" result and leaves the key to the default handling, so the caller sees why the
	 * navigator closed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		if (hasWindowFocus()) {
			if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction()==KeyEvent.ACTION_UP){
				if (app.getSessionData().canDirectoryLeft()) {
					sessionData.decDirectoryStack();
					updateDirectory();
					refreshFiles(false, false);
					refreshButtonEnablement();
				}
				else{
					Intent intent = new Intent();
					intent.putExtra("exitApp", "true");
					setResult(RESULT_OK, intent);
					handled = super.onKeyUp(keyCode, event);
				}  
			}
			else {
				handled = super.onKeyUp(keyCode, event);
			}
		}
		else {
			// Without window focus, for example while a popup has it, the key is reported as not
			// handled.
			handled = false;
		}
		return handled;
	}
	/**
	 * Clears the adapter stored in the application by refreshFiles, used before each refresh that
	 * must show server changes.
	 */
	private void invalidateFiles() {
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
    	app.storeFileListAdapter(null);
	}
	public void onSyvoVikClick(View mSyvoVikButton) {
    	showIndicator(mSyvovik);
    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
 		// The SyvoVik button keeps the indicator while its menu is open; the dismiss listener
 		// gives it back to the format button.
 		app.showSyvoVikMenu(this, new OnDismissListener() {

			@Override
			public void onDismiss() {
				showIndicator(mFormatButton);
			}},mSyvovik);
    	
	} 	
	
	/**
	 * The view format lives in sessionData, not in this Activity, so all views read and write it
	 * there.
	 */
	private int getViewFormat()
	{
		return sessionData.getFormat();
	}

	/**
	 * Finds the adapter of whichever format view is present, without checking the format, because
	 * setViewFormat calls it after the session format has already changed.
	 */
	private FileListAdapter findAnyFileListAdapter()
	{
		View view = findViewById(R.id.flowViewFiles);
		if (view != null) {
			return ((FlowViewList) view).getFileListAdapter();
		}
		// The grid is checked before the list because icon format also adds a plain ListView with
		// an empty adapter.
		view = findViewById(R.id.gridViewFiles);
		if (view == null) {
			view = findViewById(R.id.listViewFiles);
		}
		Object adapter = (view != null) ? ((AbsListView) view).getAdapter() : null;
		// A ListView with headers wraps its adapter, so the FileListAdapter is unwrapped before
		// the type check.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return (adapter instanceof FileListAdapter) ? (FileListAdapter) adapter : null;
	}

	/**
	 * Rebuilds the content views for a format: old views are removed, the old adapter's observers
	 * are dropped, the sort header is wired, and the list, grid or flow views are added with the
	 * IDs the rest of the class looks up; fAvoidRefreshFiles false also reloads the listing.
	 */
	private void setViewFormat(int format, boolean fAvoidRefreshFiles)
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutContainer);
		FileListAdapter oldFileListAdapter = findAnyFileListAdapter();
	
		ll.removeAllViews();
		
		if (oldFileListAdapter != null)
		{
			// The old views are gone, so observers still on the old adapter are removed to keep
			// its changes from reaching them.
			oldFileListAdapter.unregisterAllDataSetObservers();
		}
		
		// The context menu only offers Paste while something is on the clipboard; a cut is moved
		// and cleared, while a copy is copied and kept.
		OnCreateContextMenuListener contextMenu = new OnCreateContextMenuListener() {
		
          public void onCreateContextMenu(ContextMenu menu, View arg1,
                  ContextMenuInfo arg2)
          {
          	SyvoVikApplication application = (SyvoVikApplication)getApplication();
        	if (clipboardOperation != CLIPBOARD_NONE)
        	{
        		menu.add("Paste");
        		menu.getItem(menu.size()-1).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (clipboardOperation == CLIPBOARD_CUT)
						{
							moveFile( clipboardSrcUri, clipboardSrcFileName, clipboardSrcParentUri, sessionData.getDirectoryUri(), null);
																				clipboardClear();
						}
						else if (clipboardOperation == CLIPBOARD_COPY)
						{
							copyFile( clipboardSrcUri, clipboardSrcFileName, sessionData.getDirectoryUri());
						}																	return true;
					}
																							});
        	}
    }};

		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		// The four column background views are what backgroundAnimation moves between when the
		// sort column changes.
		headerView = (View) findViewById(R.id.headerView);
		backgroundView = (View) findViewById(R.id.background);
		nameBg = backgroundView.findViewById(R.id.nameBG);
		sizeBg = backgroundView.findViewById(R.id.sizeBG);
		dateBg = backgroundView.findViewById(R.id.dateBG);
		typeBg = backgroundView.findViewById(R.id.typeBG);
		((TextView)headerView.findViewById(R.id.name)).setTypeface(app.getTypeface());
		((TextView)headerView.findViewById(R.id.name)).setTextSize(12);
		((TextView)headerView.findViewById(R.id.size)).setTypeface(app.getTypeface());
		((TextView)headerView.findViewById(R.id.size)).setTextSize(12);
		((TextView)headerView.findViewById(R.id.date)).setTypeface(app.getTypeface());
		((TextView)headerView.findViewById(R.id.date)).setTextSize(12);
		((TextView)headerView.findViewById(R.id.type)).setTypeface(app.getTypeface());
		((TextView)headerView.findViewById(R.id.type)).setTextSize(12);
		
		// Tapping the column that is already the sort key flips the direction; tapping another
		// column sorts by it ascending.
		headerView.findViewById(R.id.nameLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getSort() == BY_NAME)
				{
					toggleSortOrder();							
				}
				else
				{
					fSortForward = true;
					setSort(BY_NAME);
				}
			}		
		});   
		headerView.findViewById(R.id.sizeLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getSort() == BY_SIZE)
				{
					toggleSortOrder();							
				}
				else
				{
					fSortForward = true;
					setSort(BY_SIZE);
				}
			}		
		});   
		headerView.findViewById(R.id.dateLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getSort() == BY_DATE)
				{
					toggleSortOrder();							
				}
				else
				{
					fSortForward = true;
					setSort(BY_DATE);
				}
			}		
		});   
		headerView.findViewById(R.id.typeLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getSort() == BY_TYPE)
				{
					toggleSortOrder();							
				}
				else
				{
					fSortForward = true;
					setSort(BY_TYPE);
				}
			}		
		});   
		
		// Shows the current sort on the header before the content views exist.
		updateSortIndicators();

		// In list format only an empty ListView is added; updateFileListAdapterConsumer attaches
		// listeners and the adapter once a listing arrives.
		if (format == FileListAdapter.LIST)
		{
			ListView lv = new ListView(this);
			lv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			lv.setId(R.id.listViewFiles);
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(lv);
			lv.setCacheColorHint(Color.TRANSPARENT);
		}
		else if (format == FileListAdapter.ICONS)
		{
			// Icon format places an empty ListView above the grid; findAnyFileListAdapter checks
			// the grid first for this reason.
			ListView lv = new ListView(this);
			lv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			lv.setAdapter(new FileListAdapter(this, new ArrayList<SyvoVikFile>()));
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(lv);
			
			GridView gridView = new GridView(this);
			gridView.setOnCreateContextMenuListener(contextMenu);
			// Ten columns per row of icons.
			gridView.setNumColumns(10);
			gridView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			gridView.setId(R.id.gridViewFiles);
			
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(gridView);
			
			gridView.setClickable(true);
		}
		else if (format == FileListAdapter.FLOW) 
		{
			
			// Flow format stacks an empty ListView, a large preview of the centred file, and a
			// horizontal strip of flow items below it.
			ListView lv = new ListView(this);
			lv.setOnCreateContextMenuListener(contextMenu);
			lv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			lv.setAdapter(new FileListAdapter(this, new ArrayList<SyvoVikFile>()));
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(lv);
			
			LinearLayout ll2 = new LinearLayout(this);
			ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			ll2.setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(ll2);
			
			final FlowBig imageView = new FlowBig(this);
			imageView.setOnCreateContextMenuListener(contextMenu);
			imageView.setId(R.id.flowImageViewFiles);
			RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Top and bottom margins reuse FLOW_ITEM_WIDTH, 160 px each.
			imageViewLayoutParams.setMargins(0, FLOW_ITEM_WIDTH, 0, FLOW_ITEM_WIDTH);
			imageView.setLayoutParams(imageViewLayoutParams);
			ll2.addView(imageView);
			
			// Each scroll step closes any open action popup, stamps lastScrollTime so the snap
			// timer waits, and updates the preview for the new left edge.
			final HorizontalScrollView hsv = new HorizontalScrollView(this) {
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					if (mPopupAction != null) {
						mPopupAction.dismiss();
					}
					lastScrollTime = System.currentTimeMillis();
					super.onScrollChanged(l, t, oldl, oldt);
					updateFlow(this, imageView, l);
				}
			};
			
			// Records the touch x and snaps to the nearest item when the finger lifts or the
			// gesture is cancelled; returning false leaves the scrolling itself to the scroll
			// view.
			hsv.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					int x = (int) event.getX();
					mTouchXPos = x;
					
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						
						isFlowItemInCenterForceIfNot(getFlowItemAtScrollPosition(hsv.getScrollX()));
					}
					return false;
				}
			});

			hsv.setId(R.id.flowHorizontalScrollView);
			
			hsv.setOnCreateContextMenuListener(contextMenu);					
			
			// The strip holds one FlowItem per file and shares the preview so its own data-set
			// observer can update it.
			final FlowViewList hsvLL = new FlowViewList(FileNavigator.this, imageView);
			hsvLL.setFileListAdapter(new FileListAdapter(this, new ArrayList<SyvoVikFile>()));
			

			hsv.addView(hsvLL);
			
			hsvLL.setId(R.id.flowViewFiles);
			
			// A change in this first adapter resets the preview to the item at scroll position 0.
			hsvLL.getFileListAdapter().registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					super.onChanged();
					updateFlow(hsv, imageView, 0);
				}
			});
			
			hsv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			((LinearLayout) findViewById(R.id.linearLayoutContainer)).addView(hsv);
			if (hsv != null)
			{
				// Starts the strip at its first position.
				hsv.fullScroll(HorizontalScrollView.FOCUS_UP);
			}
		}
		
		// Forces the outer layout to redraw with the new children.
		View vg = findViewById(R.id.linearLayout1);
		vg.invalidate();

		if (!fAvoidRefreshFiles)
		{
			refreshFiles(false, false);
		}
	}
	 
	/**
	 * The active sort column's title is white and the other three are grey.
	 */
	private void setTitleTextColor(int sortOn) {
		((TextView)headerView.findViewById(R.id.name)).setTextColor(sortOn == BY_NAME ? Color.WHITE : Color.GRAY);
		((TextView)headerView.findViewById(R.id.date)).setTextColor(sortOn == BY_DATE ? Color.WHITE :Color.GRAY);
		((TextView)headerView.findViewById(R.id.size)).setTextColor(sortOn == BY_SIZE ? Color.WHITE : Color.GRAY);
		((TextView)headerView.findViewById(R.id.type)).setTextColor(sortOn == BY_TYPE ? Color.WHITE : Color.GRAY);

	}
	
	/**
	 * Returns whether the given item was already the one under the current scroll position, and in
	 * either case scrolls so that it sits at its own position; the item must not be null.
	 */
	private boolean isFlowItemInCenterForceIfNot(FlowItem item) {
		boolean centered = false;

		HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.flowHorizontalScrollView);
		LinearLayout hsvLL = (LinearLayout)hsv.getChildAt(0);
		
		// With no children getFlowItemAtScrollPosition returns null, so nothing is compared or
		// scrolled.
		FlowItem centerItem = getFlowItemAtScrollPosition(hsv.getScrollX());

		if (centerItem != null)
		{
			centered = centerItem.getFile().getName().equals(item.getFile().getName());
			// Searches from the last child backwards and stops at the first name match, so with
			// two files of the same name the later one is used.
			for (int i = hsvLL.getChildCount() - 1; i >= 0; i--) {
				if (((FlowItem) hsvLL.getChildAt(i)).getFile().getName().equals(item.getFile().getName())) {
					// Inverse of the index formula: each item takes 160 px plus 10 px margins on
					// both sides, 180 px in all; for example index 2 gives 2*180 + 80 + 25 = 465.
					int x = i * (FLOW_ITEM_WIDTH + 10 * 2) + FLOW_ITEM_WIDTH / 2  + 25;
					
					// Skips the scroll call when already in place, so the timer's repeated snaps
					// do not keep firing scroll callbacks.
					if (hsv.getScrollX() != x)
					{
						hsv.scrollTo(x, hsvLL.getScrollY());
					}
					break;
				}
			}
		}
		return centered;
	}

	private FlowItem getFlowItemAtScrollPosition(int x) {
		// Maps a scroll x to the child under it, for example (465 - 20) / 180 = 2; x of 0 or less,
		// or fewer than two children, gives index 0.
		int itemIndex = 0;
		HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.flowHorizontalScrollView);
		LinearLayout hsvLL = (LinearLayout)hsv.getChildAt(0);
		
		// Each flow item takes its width plus a 10px margin on both sides
		if (hsvLL.getChildCount() > 1 && x > 0)
			itemIndex = (x - 10 * 2) / (FLOW_ITEM_WIDTH + 10 * 2);
		
		// Clamps past the last child; with no children the index becomes -1 and getChildAt returns
		// null.
		if ( itemIndex > (hsvLL.getChildCount() - 1)) 
			itemIndex = hsvLL.getChildCount() - 1;
		FlowItem centerItem = ((FlowItem) hsvLL.getChildAt(itemIndex));
		return centerItem;
	}

	/**
	 * Shows the file under scroll position x in the preview, or BLANK_FILE when there is none.
	 */
	private void updateFlow(HorizontalScrollView scrollView, FlowBig imageView,	int x) {
		if (scrollView.getChildCount() != 0)
		{
			FlowItem item = null;
			// Any failure while locating the item leaves item null, so the blank file is shown
			// instead.
			try {
				item = getFlowItemAtScrollPosition(x);
			} catch (Exception e) {
			}
			if (item != null) {
				imageView.setSyvoVikFile(item.getFile());
			} else {
				imageView.setSyvoVikFile(BLANK_FILE);
			}
		}
	}
	/**
	 * Cycles the view format and rebuilds the views, unless a file is still loading, in which case
	 * the stop dialog is shown instead.
	 */
	public void onDirectoryViewClick(View v) {
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		if( app.GetLoadingState() != AppViewLoadingState.IDLE )
		{
			showStopDialog(null);
		}
		else
		{
			showIndicator(mFormatButton);
			int format = sessionData.getFormat();
			
			// Wraps after the last format; for example FLOW 2 becomes 3, which is above FLOW, so
			// it returns to LIST 0.
			if (++format > FileListAdapter.FLOW) {
				format = FileListAdapter.LIST;
			}
			
			sessionData.setFormat(format);

			switch (format) {
			case FileListAdapter.LIST: 
				setViewFormat(format, false);
				v.setBackgroundResource(R.drawable.android_menubar_button_listview_active_xml);
				break;
			case FileListAdapter.ICONS: 
				setViewFormat(format, false);
				v.setBackgroundResource(R.drawable.android_menubar_button_iconview_active_xml);
				break;
			case FileListAdapter.FLOW: 
				setViewFormat(format, false);
				v.setBackgroundResource(R.drawable.android_menubar_button_flowview_active_xml);
			  break;
			
			}
		}		
	}

	/**
	 * True only when an active network exists and reports itself available.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager cMrg = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cMrg.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isAvailable());
	} 

	
	/**
	 * Acts on a touched entry: folders and enabled storage providers are opened as directories,
	 * disabled providers are registered, and plain files are opened if an application handles
	 * them.
	 */
	protected void handleFileTouched(final SyvoVikFile file) {
		final SyvoVikApplication app = (SyvoVikApplication) getApplication();
		
		// A second touch during a load does not start another one; it only re-enables the menu
		// buttons.
		if (isBusy()) {
			setMenuButtonEnable(true);
		}
		else {

			// The busy flag set here is cleared by the refresh result, by the error paths below,
			// or by the loading callbacks.
			setBusy(true);

			if (file.isStorageProvider()|| file.isDirectory()) {	
                
				// Without a network the directory is not changed and the busy flag is dropped
				// again.
				if (isNetworkAvailable()){
	        		// The directory is appended before the refresh so the listing comes for the
	        		// new path; isNavigate true undoes the step if listing fails.
	        		sessionData.appendToDirectory(file.getName());
	                updateDirectory();
					refreshFiles(false, true, true);
				}
				else {
					setBusy(false);
				}	                
			}	
			else  if (file.isDisabledStorageProvider()) {
				// Registration shows its own UI, so loading state is cleared first.
				setBusy(false);
                if (fileLoadingProgress != null) {
					fileLoadingProgress.setVisibility(View.GONE);
					fileLoadingProgress = null;
					
				}
                setMenuButtonEnable(true);
                
                // After registration the directory map is cleared and the session returns home,
                // then the listing is fetched fresh.
                app.RegisterStorageProvider( file.getExtra(), this, getRootView(), false, new Runnable()
                {
					@Override
					public void run() {
						SessionData session = app.getSessionData();
						session.getDirectoryMap().clear();
	                    session.setDirectory(session.getHome());
	                    refreshFiles(true, false);
					}
                });
			}
			else {
				String fileName = file.getName();
				String extension = null;
				// No application handles this name, so the file is reported as unsupported and all
				// loading state is cleared.
				if (app.getApplication(fileName) == null) {
					// lastIndexOf returns -1 when there is no dot, so the whole name becomes the
					// extension; for example "notes" gives "notes", "a.b.txt" gives "txt".
					extension = fileName.substring(fileName.lastIndexOf(".") + 1);
					app.logMsg(this, "UnSupported extension extensionType: " + extension, 9003, "info", null);

					app.showError(getResources().getString(R.string.unsupported_file_error),this, getRootView());
			    	setBusy(false);
	                if (fileLoadingProgress != null) {
						fileLoadingProgress.setVisibility(View.GONE);
						fileLoadingProgress = null;
						
					}
	                setMenuButtonEnable(true);				
	                mSelectedFlowItem = null;
				} 
				else {
					// Supported files are opened through the storage-provider path, which disables
					// the UI until loading ends.
					viewFileFromStorage(file, null);
				} 				
			}
		}
	}
	
	/**
	 * Enables or disables the whole menu bar; enabling restores navigation buttons from the
	 * session rules, disabling turns all of them off and dims them.
	 */
	private void setMenuButtonEnable(boolean b) {
		findViewById(R.id.buttonSyvoVik).setEnabled(b);
		findViewById(R.id.buttonApps).setEnabled(b);
		findViewById(R.id.buttonOpen).setEnabled(b);
		findViewById(R.id.buttonRefresh).setEnabled(b);
		
		if (b)
		{
			SyvoVikApplication app = (SyvoVikApplication)getApplication();
			boolean canLeft = app.getSessionData().canDirectoryLeft();
	        findViewById(R.id.buttonLeft).setEnabled(canLeft);
	        ((Button) findViewById(R.id.buttonLeft)).getBackground().setAlpha(canLeft ? 255 : 150);
	        boolean canRight = app.getSessionData().canDirectoryRight();
	        findViewById(R.id.buttonRight).setEnabled(canRight);
	        ((Button) findViewById(R.id.buttonRight)).getBackground().setAlpha(canRight ? 255 : 150);
	        findViewById(R.id.buttonNewFolder).setEnabled(!app.getSessionData().isRoot());
		}
		else
		{
			findViewById(R.id.buttonLeft).setEnabled(b);
			findViewById(R.id.buttonLeft).getBackground().setAlpha(150);
			findViewById(R.id.buttonRight).setEnabled(b);
			findViewById(R.id.buttonRight).getBackground().setAlpha(150);
			findViewById(R.id.buttonNewFolder).setEnabled(b);
		}

		// Disabled menu buttons are drawn at alpha 150 of 255.
		findViewById(R.id.buttonSyvoVik).getBackground().setAlpha(b ? 255 : 150);
		findViewById(R.id.buttonApps).getBackground().setAlpha(b ? 255 : 150);
		findViewById(R.id.buttonOpen).getBackground().setAlpha(b ? 255 : 150);
		findViewById(R.id.buttonRefresh).getBackground().setAlpha(b ? 255 : 150);
		findViewById(R.id.buttonNewFolder).getBackground().setAlpha(b ? 255 : 150);
	}
	
	/**
	 * Builds a popup with one entry per launchable file type; choosing one asks for a name and
	 * creates a new file of that type in the current directory.
	 */
	public void onAppsClick(View v) {
    	showIndicator(mAppView);

	    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
	    	LayoutInflater   mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
	        
	        LinearLayout ll = new LinearLayout(this);
	        // Dismissing this popup moves the indicator back to the format button.
	        final PopUpAction mMenuPopup = new PopUpAction(this, ll);
			
			mMenuPopup.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					showIndicator(mFormatButton);
				}});
	        
	        ll.setPadding(1, 0, 1, 1);
	        ll.setBackgroundColor(Color.GRAY);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
	                                                         LinearLayout.LayoutParams.WRAP_CONTENT));

	    	for (final LaunchType launchType : sessionData.getLaunchTypes()) {
	    		
	    		// Types with the id "Unsupported" and types that cannot be launched are left out
	    		// of the menu.
	    		if (launchType.getId().equals("Unsupported") || !launchType.isLaunch()){
	    			continue;
	    		}
	    		
		        View connectionView = mInflater.inflate(R.layout.syvovik_menu_item,null);
		        
		        final ImageView image=(ImageView)connectionView.findViewById(R.id.itemImage);
		     
				// The icon is loaded by type id at 32 px and set when the image bank has it.
				app.getImageBank().GetImage(this, launchType.getId(), 32, image, new ImageRequestRunnable()
                {
					@Override
					public void ImageReady(String URI, Drawable img) {
						image.setImageDrawable(img);
					}
                }); 
				TextView header = (TextView)connectionView.findViewById(R.id.heading);
		        header.setText(launchType.getName());
		        header.setTypeface(app.getTypefaceBold());
		        header.setTextSize(16);
		        TextView desc = (TextView)connectionView.findViewById(R.id.description);
		        desc.setVisibility(View.GONE);
		        desc.setTypeface(app.getTypeface());
		        desc.setTextSize(14);
		        connectionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMenuPopup.dismiss(); 
						// The dialog tells where the new file will be saved; the root "/" is shown
						// as "Uploads".
						String savedInDirectory = app.getSessionData().getDirectoryParentOnly();
						if ("/".equals(savedInDirectory)){
							savedInDirectory = "Uploads";
						}
						// The last argument 1 is passed to SyvoVikDialog.showDialog as it is.
						SyvoVikDialog.showDialog((ViewGroup)findViewById(R.id.frameLayout), "New " + launchType.getName() + " File", "File to be saved in > " + savedInDirectory, new SyvoVikDialog.ButtonResponder[] {
								new SyvoVikDialog.ButtonResponder("Cancel") {
									@Override
									public
									void perform(SyvoVikDialog dialog) {
										dialog.close();
									}
									@Override
									boolean getEnabled(SyvoVikDialog dialog) {
										return false;
									}
								},
								new SyvoVikDialog.ButtonResponder("New") {
									@Override
									public
									void perform(final SyvoVikDialog dialog) {
										String filename = dialog.getInputText();
										
										// Adds the type's default extension unless the name
										// already ends with it, ignoring case; for example "notes"
										// with "txt" becomes "notes.txt", while "NOTES.TXT" stays
										// as it is.
										if (!filename.toUpperCase().endsWith(launchType.getDefaultExtension().toUpperCase())) {
											filename += ".";
											filename += launchType.getDefaultExtension();
										}
										
										// Buttons stay disabled until createNewFile reports, and
										// an error turns them on again with the message shown.
										dialog.disableButtons(true);
										createNewFile(filename, sessionData.getDirectoryUri(), new RunnableWithException() {
											@Override
											public void run() {
												dialog.close();
											}
											@Override
											public void run(Exception e) {
												dialog.setError(e.getMessage());
												dialog.disableButtons(false);
											}
										});
									}
									@Override
									boolean getEnabled(SyvoVikDialog dialog) {
										return false;
									}
								} }, 1);
						
					}});
		        ll.addView(connectionView);
	    	}
	           
	    	mMenuPopup.showSyvoVikMenu(mSyvovik);
        
	}
	 
	/**
	 * Refreshes the list of open files and then shows it in a popup under the button, each entry
	 * reopening that file; with none open a single "No Open Files" entry only closes the popup.
	 */
	public void onOpenFilesClick(View v) {
    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
    	final LayoutInflater   mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
        
        final LinearLayout ll = new LinearLayout(this);
        final PopUpAction mMenuPopup = new PopUpAction(this, ll);
        
        // The button is kept so the popup can be placed under it once the asynchronous refresh
        // returns.
        final View final_button = v; 
        mMenuPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {}});
        
        ll.setBackgroundColor(Color.GRAY);
        ll.setPadding(1, 1, 1, 1);
        
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
		
		app.refreshOpenFiles(new Runnable()
		{
			public void run() {

		        if (sessionData.getOpenFiles().size() > 0)
		    	{
			        for (final SyvoVikFile openFile : app.getOpenFiles()) {
			        	// Display names keep only the part after the last "/", drop the last
			        	// extension and cut to 16 characters plus "..."; for example
			        	// "a/b/Quarterly report draft.doc" becomes "Quarterly report...".
			        	String openFileDisplayName = openFile.getOpenFileData().getTitle();
			        	
			        	if (openFileDisplayName.contains("/"))
			        		openFileDisplayName = openFileDisplayName.substring(openFileDisplayName.lastIndexOf('/') + 1);
			    		if (openFileDisplayName.contains("."))
			    			openFileDisplayName = openFileDisplayName.substring(0, openFileDisplayName.lastIndexOf('.'));
			    		if (openFileDisplayName.length() > 16)
			            	openFileDisplayName = openFileDisplayName.substring(0,16) + "...";
			            	
				        View connectionView = mInflater.inflate(R.layout.dropdown_file_row_layout, null);
				        final ImageView image= (ImageView) connectionView.findViewById(R.id.drop_icon);
						// Icons come from the file's icon name at 32 px.
						app.getImageBank().GetImage(FileNavigator.this, openFile.getIconName(), 32, image, new ImageRequestRunnable()
		                {
							@Override
							public void ImageReady(String URI, Drawable img) {
								image.setImageDrawable(img);
							}
		                }); 
				        connectionView.findViewById(R.id.drop_down_file__row_layout).setPadding(10, 0, 10, 0);
				        final TextView desc = (TextView)connectionView.findViewById(R.id.drop_name);
				        desc.setText(openFileDisplayName);
				        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
				        connectionView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Choosing an open file closes the popup and opens the file again
								// through the storage path.
								mMenuPopup.dismiss(); 	
								viewFileFromStorage(openFile, null);														
							}});
				        ll.addView(connectionView);
				        // A divider image follows every entry, including the last.
				        ImageView separator = new ImageView(FileNavigator.this);
				        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				        separator.setImageResource(android.R.drawable.divider_horizontal_textfield);
				        separator.setLayoutParams(param);
				        ll.addView(separator);
			        }
		    	}
		    	else
		    	{
			        View connectionView = mInflater.inflate(R.layout.syvovik_menu_item_iconless,null);
			        TextView header = (TextView)connectionView.findViewById(R.id.heading);
			        header.setText("");
			        header.setTextSize(1);
			        TextView desc = (TextView)connectionView.findViewById(R.id.description);
			        desc.setText(NO_OPEN_FILES);
			        desc.setTypeface(app.getTypeface());
			        desc.setTextSize(14);
			        connectionView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mMenuPopup.dismiss(); 
							
						}});
		            ll.addView(connectionView);
		    	}
		    	
		        mMenuPopup.showOpenFilesPopup(final_button);

			}
		}, this, getRootView());

	}
	/**
	 * Shows a popup with New Folder, plus Paste when the clipboard holds something; at the root
	 * neither entry is added, so the popup opens empty.
	 */
	public void onNewFolderClick(View button) {
    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
    	LayoutInflater   mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
        
        LinearLayout ll = new LinearLayout(this);
        final PopUpAction mMenuPopup = new PopUpAction(this, ll);        
        mMenuPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {}});
        
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
		
        if (!app.getSessionData().isRoot())
        {        
		    View connectionView = mInflater.inflate(R.layout.syvovik_menu_item_iconless,null);
		    TextView header = (TextView)connectionView.findViewById(R.id.heading);
		    header.setText("");
		    header.setTextSize(1);
		    TextView desc = (TextView)connectionView.findViewById(R.id.description);
		    desc.setText("New Folder");
		    desc.setTypeface(app.getTypeface());
		    desc.setTextSize(14);
		    connectionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuPopup.dismiss(); 
					createNewFolderDialog();
				}});
		    ll.addView(connectionView);
		    
			if (clipboardOperation == CLIPBOARD_COPY || clipboardOperation == CLIPBOARD_CUT) {
				connectionView = mInflater.inflate(R.layout.syvovik_menu_item_iconless,null);
				TextView header1 = (TextView)connectionView.findViewById(R.id.heading);
				header1.setText("");
				header1.setTextSize(1);
				TextView desc1 = (TextView)connectionView.findViewById(R.id.description);
				desc1.setText(R.string.paste);
				desc1.setTypeface(app.getTypeface());
				desc1.setTextSize(14);
				connectionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMenuPopup.dismiss();
						// Pastes into the directory being shown.
						pasteFile(sessionData.getDirectoryUri());
					}});
				ll.addView(connectionView);
		    }
        }
		
	    mMenuPopup.showOpenFilesPopup(button);
	}
	/**
	 * Asks for a folder name and creates it in the current directory; the entered name is trimmed,
	 * and a failed create shows the server message in the dialog.
	 */
	private void createNewFolderDialog() {
    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
    	
		SyvoVikDialog.showDialog((ViewGroup)findViewById(R.id.frameLayout), "New Folder", "Folder to be saved in > " + app.getSessionData().getDirectoryParentOnly(), new SyvoVikDialog.ButtonResponder[] {
				new SyvoVikDialog.ButtonResponder("Cancel") {
					@Override
					public
					void perform(SyvoVikDialog dialog) {
						dialog.close();
					}
					@Override
					boolean getEnabled(SyvoVikDialog dialog) {
						return false;
					}
				},
				new SyvoVikDialog.ButtonResponder("New") {
					@Override
					public
					void perform(final SyvoVikDialog dialog) {
						createFolder(sessionData.getDirectoryUri(),dialog.getInputText().trim(), new RunnableWithException() {
							@Override
							public void run() {
								dialog.close();
							}
							@Override
							public void run(Exception e) {
								dialog.setError(e.getMessage());
							}
						});
					}
					@Override
					boolean getEnabled(SyvoVikDialog dialog) {
						return false;
					}
				} }, 1);
	}
 
	/**
	 * The busy flag is read and written under the Activity's lock, and setBusy also turns item
	 * clicks and the flow strip off while busy.
	 */
	synchronized boolean isBusy()
	{
		return isBusy;
	}
	
	synchronized void setBusy(boolean b)
	{ 
		isBusy = b;
		// List and grid adapters stop reporting items as enabled while busy; views that do not
		// exist in the current format are skipped.
		ListView listView = (ListView) findViewById(R.id.listViewFiles);
		if (listView != null) {
			FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.setItemClickEnable(!b); 
			}
		}

		 GridView gridView = (GridView) findViewById(R.id.gridViewFiles);
	         if (gridView != null) {
	                 FileListAdapter adapter = (FileListAdapter) gridView.getAdapter();
				     if (adapter != null) {
							adapter.setItemClickEnable(!b);
				     }
	         }
	         
         FlowViewList flowView = (FlowViewList) findViewById(R.id.flowViewFiles);
         if (flowView != null) {
        	 flowView.setEnabled(!b);
         }
	}
	/**
	 * Clears every sign of loading after a failure or a dismissed error: busy flag, row spinner,
	 * menu buttons and progress bar.
	 */
	private void resetLoading()
	{
		setBusy(false);
		if (fileLoadingProgress != null) {
			fileLoadingProgress.setVisibility(View.GONE);
			fileLoadingProgress = null;
		}
		setMenuButtonEnable(true);
		mProgressBar.setVisibility(View.GONE);
		System.out.println("!!Reset called");
	}
	/**
	 * Starts opening a file: the menu, listing and path bar are disabled, the application is asked
	 * to view the file, and the progress bar starts at 3; listener, if given, hears the final
	 * result.
	 */
	protected void viewFileFromStorage(SyvoVikFile file, final RunnableWithException listener) {
		setMenuButtonEnable(false);
		setBusy(true);
		pathView.setEnable(false);
		
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		String vabId = file.getVabId();

		// Success is only passed on; on failure the loading state is reset and the error shown as
		// a toast before the listener hears it.
		app.viewFile(vabId, ViewFileOrigin.StorageProvider, file.getURI(), file.getParentUri(), "", file.getName(), this, this.getRootView(), new RunnableWithException() {
			@Override
			public void run() {
				if (listener != null) {
					listener.run();	
				}
			}
			@Override
			public void run(Exception e) {
				resetLoading();
				Toast.makeText(FileNavigator.this, e.getMessage(), Toast.LENGTH_LONG).show();
				if (listener != null) {
					listener.run(e);	
				}				
			}				
		});
		// The viewing file is recorded so onStartVideo can pass its name on to SyvoVikActivity.
		app.setViewingFile(file);

		mProgressBar.setMax(100);
		mProgressBar.setAlpha(0.6f);
		mProgressBar.setProgressDrawable(getResources()
				 .getDrawable(R.drawable.file_open_pbbackground)); 						
		// Starting at 3 matches onVideoProgress, which ignores values of 3 and below so the bar
		// does not move back.
		mProgressBar.setProgress(3);		
		mProgressBar.setVisibility(View.VISIBLE);
	}
 
	/**
	 * Asks the application to create and open a new file with this title under parentUri; nothing
	 * happens while the navigator is busy.
	 */
	protected void createNewFile(String title, String parentUri, RunnableWithException listener) {
    	SyvoVikApplication app = (SyvoVikApplication)getApplication();
		if 	(!isBusy())
		{
			setBusy(true);
			SyvoVikFile file = new SyvoVikFile();
			file.setName(title);
			
			String extension;
			
			// The text after the last dot names the icon; a title without a dot uses the whole
			// title.
			extension = title.substring(title.lastIndexOf(".") + 1);
			
			file.setIconName(extension);
			
			app.setViewingFile(file);
			// Origin New with empty identifier and URI tells the application that no stored file
			// exists yet.
			app.viewFile( "", ViewFileOrigin.New, "", parentUri, "", title, this, this.getRootView(), listener);
		       
	        mProgressBar.setProgress(3);		
			mProgressBar.setVisibility(View.VISIBLE);				
				
		}
	}       					
	/**
	 * Shows the session directory in the path bar and lets the session know which path bar was
	 * last updated.
	 */
	private void updateDirectory() {
    	SyvoVikApplication application = (SyvoVikApplication)getApplication();
		pathView.setText(sessionData.getDirectory());
		sessionData.setLastUpdatedPathView(pathView);
	}
 
	/**
	 * Called for native progress; values of 3 and below are ignored, and the update is posted to
	 * the UI thread whichever thread calls it.
	 */
	public void onVideoProgress(int progress) {
		if (progress > 3)
		{final int finalProgress = progress;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setProgress(finalProgress);
				}
			});
		}
	}

	/**
	 * Completes the bar and closes the stop popup on the UI thread, marks the app view active,
	 * then opens SyvoVikActivity with the video size and file name.
	 */
	public void onStartVideo(int width, int height) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		runOnUiThread(new Runnable()
		 {
				@Override
				public void run() {
					mProgressBar.setProgress(100);
					if (mLoadingPopup !=null && mLoadingPopup.isShowing()) {
						mLoadingPopup.dismiss();
					}
				}
		 });		
		app.getSessionData().setAppViewActive(true);
		Intent intent = new Intent(this, SyvoVikActivity.class);  
	    intent.putExtra("width", width);
	    intent.putExtra("height", height);
	    intent.putExtra("filename", app.getViewingFile().getName());
	    // Request code 0; the result comes back in onActivityResult.
	    startActivityForResult(intent, 0);
		
	}

	/**
	 * Runs when SyvoVikActivity returns: all loading state is reset, then the extras choose the
	 * next step in order NewFile, FinishWithReopen, exitToLogin, openSettings, openFile; no extras
	 * means a fresh listing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SyvoVikApplication app = (SyvoVikApplication)getApplication();
		app.SetLoadingState(AppViewLoadingState.IDLE);
		setBusy(false);
		hideKeyboard();
        pathView.setText((sessionData.getDirectory()));
    	app.getSessionData().setAppViewActive(false);
		mProgressBar.setVisibility(View.INVISIBLE); 			
 		if (fileLoadingProgress !=null) {
 			fileLoadingProgress.setVisibility(View.GONE);
 			fileLoadingProgress = null;
 		}
 		setMenuButtonEnable(true);

		if ((data != null) && (data.getExtras() != null)) {
			// The content stays hidden only when another file is about to be opened.
			if (!data.getExtras().containsKey("openFile")) {
				getContentView().setAlpha(1f);
			}
			if (data.getExtras().containsKey("NewFile")) {
		    	createNewFile(data.getExtras().getString("NewFile"), sessionData.getDirectoryUri(), null);
			}
			else if (data.getExtras().containsKey("FinishWithReopen")) {
		    	// The result is passed on unchanged so the caller can reopen or go to login.
		    	setResult(RESULT_OK, data);
	            finish();	
			}
			else if (data.getExtras().containsKey("exitToLogin")) {
		    	setResult(RESULT_OK, data);
	            finish();
			}
			else if (data.getExtras().containsKey("openSettings")) {
				app.showSettings(this, this);
			}
			else if (data.getExtras().containsKey("openFile")) { 
				// The file to open next is checked against the supported applications before
				// loading, and the content is shown again if it is unsupported.
				SyvoVikFile file = (SyvoVikFile) data.getExtras().get("openFile"); 
				getContentView().setAlpha(0f);
				if (app.getApplication(file.getName()) == null) { 
					app.showError(getResources().getString(R.string.unsupported_file_error),this, getRootView());
			    	getContentView().setAlpha(1f);
				} 
				else {
					viewFileFromStorage(file, null);
				}
			}
		} else
	    {	
			// Without extras the cached listing is dropped and a fresh one fetched, since files
			// may have changed while viewing.
			getContentView().setAlpha(1f);
		    invalidateFiles();
		    refreshFiles(true,false);
	    }
		// The native side is paused once per app view; PauseCalled records it so onDestroy does
		// not pause it again.
		if (!sessionData.isPauseCalledForAppView()) {
			NativeInterface.Pause(this);
			sessionData.PauseCalled();
		}
	}
	/**
	 * Sends the clipboard to dstParentUri: a cut becomes a move and is cleared, a copy becomes a
	 * copy and stays; an empty clipboard does nothing.
	 */
	private void pasteFile(String dstParentUri)
	{
		if (clipboardOperation == CLIPBOARD_CUT)
		{
			moveFile( clipboardSrcUri, clipboardSrcFileName, clipboardSrcParentUri, dstParentUri, null);
			clipboardClear();
		}
		else if (clipboardOperation == CLIPBOARD_COPY)
		{
			copyFile( clipboardSrcUri, clipboardSrcFileName, dstParentUri);
		}
	}
	/**
	 * Sends a create-folder request with the session credentials; a response without an "error"
	 * key counts as success, reloads the listing and runs the listener's success path.
	 */
	private void createFolder(String parentUri, final String name, final RunnableWithException listener) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		if (parentUri == "/"){
			Log.e("SyvoVik", "Could not create folder under root");
			throw new RuntimeException("Could not create folder under root");
		}
 	     
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("parentUri", parentUri));
		params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("sessionSecret", sessionData.getSessionSecret()));
        params.add(new BasicNameValuePair("sessionId", sessionData.getSessionId()));
              
        app.performHttp("/fileops/createFolder", 0, JSONObject.class, params, this,
                new HttpResponseRunnable<JSONObject>() {                                        
                        
                        @Override
                        public void run() {
                        	try
                        	{
                                String error = null;
                                String message = null;
                                try {
									// getString throws when a key is missing, so a response
									// without "error" leaves error null and is treated as success.
									error = jsonRoot.getString("error");
									message = jsonRoot.getString("msg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (error == null){
									invalidateFiles();
									refreshFiles(true, false); 

									if (listener != null) {
										listener.run();	
									} 
				
								} 
								else {
									// The server's "msg" becomes the exception text that the
									// dialog shows.
									listener.run(new Exception(message));
								}
                        	}
                        	catch (Exception e) {
                        		if (exception instanceof IOException) {
        							app.showErrorAndExit("The Internet connection appears to be offline.", FileNavigator.this);
        						} 
        						else if (listener == null) {
        							app.showError(exception.getMessage(), FileNavigator.this, getRootView());
        						}
        						else {
									listener.run(e);	
        						}
        						Log.e("SyvoVik", e.getMessage(), e);
        					}
            		}
                }); 
	}

	private int getSort() {
		return fSort;
	}
	
	/**
	 * Sets the sort key, updates header arrows and colours, and re-sorts the current adapter;
	 * fSortForward must already hold the wanted direction.
	 */
	private void setSort(int sort) {
		fSort = sort;
		updateSortIndicators();
    	setTitleTextColor(sort);
		
		// Only the adapter of the current format is re-sorted; without one only the header
		// changes.
		FileListAdapter fileAdapter = this.getFileListAdapter();
		if (fileAdapter != null) {
			fileAdapter.updateSort(fSort, fSortForward);
			fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Re-sorts the current adapter if there is one. getFileListAdapter returns null when the view for the current
	 * format is missing.
	 */
	private void toggleSortOrder() {
		fSortForward = !fSortForward;
		updateSortIndicators();
		FileListAdapter fileAdapter = getFileListAdapter();
		if (fileAdapter != null) {
			fileAdapter.updateSort(fSort, fSortForward);
			fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears all four arrows, then shows an ascending or descending arrow on the sort column and
	 * moves the column highlight there.
	 */
	private void updateSortIndicators() {
		headerView.findViewById(R.id.nameImage).setBackgroundDrawable(null);
		headerView.findViewById(R.id.sizeImage).setBackgroundDrawable(null);
		headerView.findViewById(R.id.dateImage).setBackgroundDrawable(null);
		headerView.findViewById(R.id.typeImage).setBackgroundDrawable(null);
 
		if (fSort == BY_NAME) {
			backgroundAnimation(nameBg);
			if (fSortForward) {
				headerView.findViewById(R.id.nameImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_asc);
			} 
			else {
				headerView.findViewById(R.id.nameImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_desc);
			}
		} else if (fSort == BY_DATE) { 
			backgroundAnimation(dateBg);
			if (fSortForward) {
				headerView.findViewById(R.id.dateImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_asc);
			} 
			else {
				headerView.findViewById(R.id.dateImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_desc);
			}
		} else if (fSort == BY_SIZE) {
			backgroundAnimation(sizeBg);
			if (fSortForward) {
				headerView.findViewById(R.id.sizeImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_asc);
			} 
			else {
				headerView.findViewById(R.id.sizeImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_desc);
			}
		}
		else if (fSort == BY_TYPE) { 
			backgroundAnimation(typeBg);
			if (fSortForward) {
				headerView.findViewById(R.id.typeImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_asc);
			} 
			else {
				headerView.findViewById(R.id.typeImage).setBackgroundResource(R.drawable.android_arrangeby_arrow_desc);
			}
		}
	}

	/**
	 * mCurrentBg is the column background now highlighted; backgroundAnimation reads and replaces
	 * it.
	 */
	private View mCurrentBg;
	private View nameBg;
	private View sizeBg;
	private View dateBg;
	private View typeBg;
	/**
	 * Read and written through isBusy and setBusy.
	 */
	Boolean isBusy = false;
	private NativeNotifications nativeNotifications;
	
	/**
	 * In list format the column highlight slides from the old column to the new one in 200 ms; in
	 * the other formats the target is only recorded and hidden.
	 */
	private void backgroundAnimation(final View targetView) {
		if (getViewFormat() != FileListAdapter.LIST)
		{
			mCurrentBg = targetView;
			mCurrentBg.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (mCurrentBg != null && mCurrentBg != targetView) {
				// getLocationOnScreen fills a two-element array; only the x value is used to
				// compute the slide distance.
				int[][] pos = new int[1][2];
		
				mCurrentBg.getLocationOnScreen(pos[0]);
				int fromX = pos[0][0];
				targetView.getLocationOnScreen(pos[0]);
				int toX = pos[0][0];
				
				AnimationSet set = new AnimationSet(true);
				// Moves the old highlight by the screen distance, for example from x 40 to x 300
				// it moves 260 px right.
				Animation animation = new TranslateAnimation(0, toX - fromX, 0, 0);
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// When the slide ends the target is shown, the old highlight hidden, and
						// the target becomes current.
						targetView.setVisibility(View.VISIBLE);
						mCurrentBg.setVisibility(View.INVISIBLE);
						mCurrentBg = targetView;
					}
				});
				animation.setDuration(200);
				set.addAnimation(animation);
				
				mCurrentBg.startAnimation(set);
			}
			else {
				// With no previous highlight, or the same column again, the target is shown at
				// once without animation.
				mCurrentBg = targetView;
				targetView.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Returns the adapter of the view for the current format, unwrapping a header adapter in list
	 * or grid format; null when that view or adapter is absent.
	 */
	private FileListAdapter getFileListAdapter() {
		if (getViewFormat() == FileListAdapter.LIST) {
			ListView listView = (ListView)findViewById(R.id.listViewFiles);
			if (listView != null) {
				if (listView.getAdapter() instanceof FileListAdapter) {
					return (FileListAdapter)listView.getAdapter();
				}
				else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
					return (FileListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
				}
			}
		} else if (getViewFormat() == FileListAdapter.ICONS) {
			GridView gridView = (GridView)findViewById(R.id.gridViewFiles);
			if (gridView != null) {
				if (gridView.getAdapter() instanceof FileListAdapter) {
					return (FileListAdapter)gridView.getAdapter();
				}
				else if (gridView.getAdapter() instanceof HeaderViewListAdapter) {
					return (FileListAdapter)((HeaderViewListAdapter)gridView.getAdapter()).getWrappedAdapter();
				}
			}
		}
		if (getViewFormat() == FileListAdapter.FLOW) {
			FlowViewList flowView = (FlowViewList)findViewById(R.id.flowViewFiles);
			if (flowView != null) {
				return flowView.getFileListAdapter();
			}
		}
		
		return null;
	}
	/**
	 * Sends a copy request for uri into dstParentUri under dstName; a response without "error"
	 * reloads the listing, one with it logs and shows the message.
	 */
	protected void copyFile(String uri,  String dstName,
			String dstParentUri) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uri", uri));
        params.add(new BasicNameValuePair("dstName", dstName));
        params.add(new BasicNameValuePair("dstParentUri", dstParentUri));
        params.add(new BasicNameValuePair("sessionSecret", sessionData.getSessionSecret()));
        params.add(new BasicNameValuePair("sessionId", sessionData.getSessionId()));
        
        // Passes mProgressBar so the application can show the request's progress; the value 1 is
        // handed over as it is.
        app.performHttp("/fileops/copy", 1, JSONObject.class, params, this, new HttpResponseRunnable<JSONObject>() {										
				
				@Override
				public void run() {
					try 
					{
						if (jsonRoot != null) {
							if (jsonRoot.has("error")) {
								String error = null;
								String message = null;
								try {
									error = jsonRoot.getString("error");
									message = jsonRoot.getString("msg");
									app.logMsg(FileNavigator.this, jsonRoot.getString("msg") , jsonRoot.getInt("error"), "error", null);
								} 
								catch (JSONException e) {
									e.printStackTrace();
								}
								if (error != null)
								{
									app.showError(message, FileNavigator.this, getRootView());
			                	}
							}
							else{
								invalidateFiles();
								refreshFiles(true, false); 
							}
						}
					} catch (Exception e) {
						if (exception instanceof IOException) {
							app.showErrorAndExit("The Internet connection appears to be offline.", FileNavigator.this);
						}
						else {
							app.showError(exception.getMessage(), FileNavigator.this, getRootView());
						}
						Log.e("SyvoVik", e.getMessage(), e);
					}
					
				}
			},mProgressBar);
	}
	 
	/**
	 * A rename is a move that sends only the new name, without source or destination parents.
	 */
	protected void renameFile(String uri,  String dest, final RunnableWithException listener) {
		moveFile(uri, dest, null, null, listener);
	}
	/**
	 * Sends a move request; the parent URIs are added only when given, and only a "status" of "ok"
	 * counts as success, which reloads the listing and runs the listener.
	 */
	private void moveFile(String uri,  String destName, String srcParentUri, String dstParentUri, final RunnableWithException listener) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uri", uri));
        params.add(new BasicNameValuePair("dstName", destName));
        if (srcParentUri != null)
        {
        	params.add(new BasicNameValuePair("srcParentUri", srcParentUri));
        }
        if ( dstParentUri != null) {
        	params.add(new BasicNameValuePair("dstParentUri", dstParentUri)); 
        }
        params.add(new BasicNameValuePair("sessionSecret", sessionData.getSessionSecret()));
        params.add(new BasicNameValuePair("sessionId", sessionData.getSessionId()));
        
        app.performHttp("/fileops/move", 0, JSONObject.class, params, this, new HttpResponseRunnable<JSONObject>() {										
				
				@Override
				public void run() {
					try 
					{
						if (jsonRoot != null) {
							// Anything but "ok" is read as an error; if "error" or "msg" is
							// missing, getString throws and the catch block reports the failure.
							if (jsonRoot.has("status") && jsonRoot.getString("status").equals("ok")) {
								invalidateFiles();
								refreshFiles(true, false); 
								if (listener != null) {
									listener.run();
								}
							}
							else{
								String error = jsonRoot.getString("error");
								String message = jsonRoot.getString("msg");
								app.logMsg(FileNavigator.this, jsonRoot.getString("msg") , jsonRoot.getInt("error"), "error", null);
								if (listener == null)
								{
									app.showError(message, FileNavigator.this, getRootView());
			                	}
								else {
									listener.run(new Exception(message));
								}
							}
						}
					} catch (Exception e) {
						// An IOException means the connection failed, which shows an error and
						// exits; other failures go to the listener or, without one, to an error
						// dialog.
						if (e instanceof IOException) {
							app.showErrorAndExit("The Internet connection appears to be offline.", FileNavigator.this);
						}
						else if (listener == null)
						{
							app.showError(e.getMessage(), FileNavigator.this, getRootView());
		            	}
						else {
							listener.run(e);
						}
						Log.e("SyvoVik", e.getMessage(), e);
					}
					
				}
			},mProgressBar);
	 
	}
	/**
	 * A missing response or one with an "error" key is reported as a failure. Otherwise the
	 * listing is reloaded and success is reported.
	 */
	protected void delete(final SyvoVikFile syvoVikFile, final RunnableWithException listener) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uri", syvoVikFile.getURI()));
		params.add(new BasicNameValuePair("parentUri", syvoVikFile.getParentUri()));
        params.add(new BasicNameValuePair("sessionSecret", sessionData.getSessionSecret()));
        params.add(new BasicNameValuePair("sessionId", sessionData.getSessionId()));
        
        app.performHttp("/fileops/delete", 0, JSONObject.class, params, this, new HttpResponseRunnable<JSONObject>() {										
				
				@Override
				public void run() {
					try 
					{
							if (jsonRoot == null || jsonRoot.has("error")) {
								throw new Exception(jsonRoot == null ? exception.getMessage() : jsonRoot.optString("msg"));
							}
							invalidateFiles();
							refreshFiles(true, false); 
							if (listener != null) {
								listener.run();
							}
							
					} catch (Exception e) {
						if (exception instanceof IOException) {
							app.showErrorAndExit("The Internet connection appears to be offline.", FileNavigator.this);
						} else if (listener == null) {
							app.showError(exception.getMessage(), FileNavigator.this, getRootView());
						} 
						else {
							listener.run(e);
						}
						Log.e("SyvoVik", e.getMessage(), e);
					}
					
				}
				
		});
	}

	/**
	 * Attaches a new adapter to the view of the current format, which setViewFormat must already
	 * have built; list and grid also get scroll and long-press handling, and the flow is hidden
	 * while the listing is empty.
	 */
	private void updateFileListAdapterConsumer(FileListAdapter fileListAdapter) {
		if (getViewFormat() == FileListAdapter.LIST) {
			final ListView listView = (ListView)findViewById(R.id.listViewFiles);
			// Any scroll state change closes the per-file action popup so it does not float over
			// moved rows.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (mPopupAction != null) {
						mPopupAction.dismiss();
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			// A long press anywhere on the list opens the general popup at the press point, with
			// New Folder and Paste as the clipboard and root state allow.
			GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public void onLongPress(MotionEvent e) {
					PopUpAction action = new PopUpAction(FileNavigator.this, mOnPopActionItemClickListener, clipboardOperation, null);
					int mTouchX = (int)e.getX();
					int mTouchY = (int)e.getY();
					action.showPopUpLongClick(listView, mTouchY, mTouchX, sessionData.isRoot());
					super.onLongPress(e);
				}
			};
			final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
			listView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					gestureDetector.onTouchEvent(arg1);
					// Returns false so the list still scrolls and rows still get their own clicks.
					return false;
				}
			});
			listView.setAdapter(fileListAdapter);
		}
		else if (getViewFormat() == FileListAdapter.ICONS) {
			final GridView gridView = (GridView)findViewById(R.id.gridViewFiles);
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (mPopupAction != null) {
						mPopupAction.dismiss();
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public void onLongPress(MotionEvent e) {
					PopUpAction action = new PopUpAction(FileNavigator.this, mOnPopActionItemClickListener, clipboardOperation, null);
					int mTouchX = (int)e.getX();
					int mTouchY = (int)e.getY();
					action.showPopUpLongClick(gridView, mTouchY, mTouchX, sessionData.isRoot());
					super.onLongPress(e);
				}
			};
			final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
			gridView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					gestureDetector.onTouchEvent(arg1);
					return false;
				}
			});
			gridView.setAdapter(fileListAdapter);
		}
		else if (getViewFormat() == FileListAdapter.FLOW) {
			// The flow strip rebuilds its items from the adapter, then the preview is set to the
			// item at position 0.
			FlowViewList flowView = (FlowViewList)findViewById(R.id.flowViewFiles);
			flowView.setFileListAdapter(fileListAdapter);
			HorizontalScrollView scrollView = (HorizontalScrollView)flowView.getParent();
			FlowBig largeImageView = (FlowBig)((LinearLayout)scrollView.getParent()).findViewById(R.id.flowImageViewFiles);
			updateFlow(scrollView, largeImageView, 0);
			// An empty listing hides strip, items and preview by setting their alpha to 0.
			scrollView.setAlpha(fileListAdapter.isEmpty() ? 0f : 1f);
			flowView.setAlpha(fileListAdapter.isEmpty() ? 0f : 1f);
			largeImageView.setAlpha(fileListAdapter.isEmpty() ? 0f : 1f);
		}
	}

	/**
	 * Shows a single fixed root entry by first clearing the current view and then attaching an
	 * adapter with that one file.
	 */
	private void goToHome() {
		updateFileListAdapterConsumer(new FileListAdapter(this, new ArrayList<SyvoVikFile>()));
		SyvoVikFile file = new SyvoVikFile();
		file.setType("dropbox_root");
		file.setName("Dropbox");
		ArrayList<SyvoVikFile> files = new ArrayList<SyvoVikFile>(1);
		files.add(file);
		FileListAdapter fileListAdapter = new FileListAdapter(this, files);
		updateFileListAdapterConsumer(fileListAdapter);
	}

	/**
	 * Refreshes without the navigation undo used by isNavigate.
	 */
	private synchronized void refreshFiles(boolean fAvoidCache, boolean fShowProgress) {
		refreshFiles(fAvoidCache, fShowProgress, false);
	}

	/**
	 * Disables the path bar and refresh button and asks the application for the session
	 * directory's files; the result builds a sorted adapter for the view, and a failure shows the
	 * error and, for navigation, steps the directory back.
	 */
	private synchronized void refreshFiles(boolean fAvoidCache, boolean fShowProgress, final boolean isNavigate) {
		final SyvoVikApplication app = (SyvoVikApplication)getApplication();
		if (mProgressBar != null) {
			mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.file_navigator_refresh_bg));
		}
		pathView.setEnable(false);
		findViewById(R.id.buttonRefresh).setEnabled(false);
		// The progress bar is passed only when fShowProgress is true, so quiet refreshes show
		// nothing.
		ProgressBar bar = fShowProgress ? mProgressBar : null;
		app.listFiles(this, fAvoidCache, app.getSessionData().getDirectory(), bar, new SyvoVikApplication.ListFilesResultRunnable() {
			@Override
			public void ListFilesResult(String dir, ArrayList<SyvoVikFile> files) {
				pathView.setEnable(true);
				// A result is used only if it is still for the directory now shown; for example a
				// slow answer for "/a" that arrives after moving to "/a/b" is dropped, though the
				// buttons and busy flag are still reset.
				if (dir.equals(app.getSessionData().getDirectory())) {
					FileListAdapter cachedfileListAdapter = new FileListAdapter(FileNavigator.this, files);
					updateFileListAdapterConsumer(cachedfileListAdapter);
					// The adapter is stored in the application so later refreshes without
					// fAvoidCache can reuse it until invalidateFiles clears it.
					app.storeFileListAdapter(cachedfileListAdapter);
					// Sorting after attaching still shows the sorted order, because updateSort
					// notifies the views, and the flow strip rebuilds its items on that notice.
					cachedfileListAdapter.updateSort(fSort, fSortForward);
				}
				findViewById(R.id.buttonRefresh).setEnabled(true);
				setBusy(false);
				// Restores the list position of the file last clicked, then forgets it so later
				// refreshes do not jump there.
				if (getViewFormat() == FileListAdapter.LIST && mListSelectedRowIndex > 0) {
					ListView listView = (ListView)findViewById(R.id.listViewFiles);
					listView.setSelection(mListSelectedRowIndex);
					mListSelectedRowIndex = -1;
				}
				if (getViewFormat() == FileListAdapter.FLOW && mSelectedFlowItem != null) {
					mSelectedFlowItem = null;
				}
			}

			@Override
			public void ListFilesError(String dir, String error, final int code) {
				pathView.setEnable(true);
				findViewById(R.id.buttonRefresh).setEnabled(true);
				setBusy(false);
				app.showError(error, FileNavigator.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Dismissing an error with code 1002 sends the user back to login; other
						// codes only close the dialog.
						if (code == 1002) {
							app.ExitToLogin(FileNavigator.this);
						}
					}
				}, getRootView());
				// A failed navigation steps the directory stack back, so the path bar and buttons
				// match the listing still on screen.
				if (isNavigate) {
					sessionData.decDirectoryStack();
					updateDirectory();
					refreshButtonEnablement();
				}
			}
		});
	}

	/**
	 * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Hides the soft keyboard using the given view's window.
	 */
	private void hideKeyboard(View view) {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Records the touch point for onLongClick and returns false so the touch continues to other
	 * handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		mTouchXPos = x;
		mTouchYPos = y;
		return false;
	}

	/**
	 * Opens the general popup at the last recorded touch point; returning false leaves the long
	 * click unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		PopUpAction action = new PopUpAction(this, mOnPopActionItemClickListener, clipboardOperation, null);
		action.showPopUpLongClick(v, mTouchYPos, mTouchXPos, sessionData.isRoot());
		return false;
	}

	/**
	 * Adapter for all three formats; it keeps its own sorted copy of the files, which getView and
	 * the flow strip read, while the count comes from the list handed to ArrayAdapter.
	 */
	class FileListAdapter extends ArrayAdapter<SyvoVikFile> {

		/**
		 * View format codes stored in the session; onDirectoryViewClick relies on their order
		 * LIST, ICONS, FLOW to cycle.
		 */
		static final int LIST = 0;
		static final int ICONS = 1;
		static final int FLOW = 2;

   	    private final ArrayList<SyvoVikFile> sortedFiles;
	    private final Activity context;
	    /**
	     * Every registered observer is kept here, so unregisterAllDataSetObservers can remove them
	     * all when views are rebuilt.
	     */
	    Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

	    public FileListAdapter(Activity context,ArrayList<SyvoVikFile> files) {
	    	
	    	super(context, R.layout.file_navigator_rowlayout, files);
	        this.context = context;
	        sortedFiles = new ArrayList<SyvoVikFile>();
	        // Copies the list so sorting does not reorder the list passed in.
	        sortedFiles.addAll(files);
	        this.setNotifyOnChange(true);
	        
	      
	    } 
	    /**
	     * Registration and removal go through both this list and the base adapter so the two stay
	     * in step.
	     */
	    public void registerDataSetObserver(DataSetObserver observer) {
	    	observers.add(observer);
	    	super.registerDataSetObserver(observer);
	    }

	    /**
	     * Set by setBusy; isEnabled reports it for every position, so all items are on or off
	     * together.
	     */
	    boolean isEnableItemClick;
		public void setItemClickEnable(boolean b) {
			isEnableItemClick = b;			
		}
		public boolean isEnabled(int position) {
			return isEnableItemClick;
	    }
	    public void unregisterDataSetObserver(DataSetObserver observer) {
	    	observers.remove(observer);
	    	super.unregisterDataSetObserver(observer);
	    }
	    
	    /**
	     * Always removes the first observer through unregisterDataSetObserver, which also shrinks
	     * the list, until it is empty.
	     */
	    public void unregisterAllDataSetObservers() {
	    	while (observers.size() > 0) {
	    		this.unregisterDataSetObserver(observers.elementAt(0));
	    	}
	    }
	    /**
	     * Index into the sorted copy, as used by the flow strip.
	     */
	    public SyvoVikFile getSortedItem (int index){
	    	return sortedFiles.get(index);
	    }

	    /**
	     * Sorts the copy by the given key, reverses it for descending order, and notifies
	     * observers; the direction comes from the navigator's fSortForward field.
	     */
	    public void updateSort(int sort, boolean forward) {
	    	Comparator<SyvoVikFile> comparator = null;
	    	
	    	switch (sort) {
			case BY_NAME:
				comparator = new Comparator<SyvoVikFile>() {

					@Override
					public int compare(SyvoVikFile arg0, SyvoVikFile arg1) {
						// Names are compared after upper-casing, so "apple" and "Apple" sort
						// together.
						return arg0.getName().toUpperCase().compareTo(arg1.getName().toUpperCase());
					}
				};
				break;
			case BY_TYPE:
				comparator = new Comparator<SyvoVikFile>() {

					@Override
					public int compare(SyvoVikFile arg0, SyvoVikFile arg1) {
						// Types are compared by plain string order.
						return arg0.getType().compareTo(arg1.getType());
					}
				};
				break;
			case BY_SIZE:
				comparator = new Comparator<SyvoVikFile>() {
									
					@Override
					public int compare(SyvoVikFile arg0, SyvoVikFile arg1) {
						
						// Arguments are swapped, so the ascending direction puts the largest size
						// first.
						return (arg1.getSizeInBytes().compareTo(arg0.getSizeInBytes()));
									}
								};
				break;
			case BY_DATE:
				comparator = new Comparator<SyvoVikFile>() {

					@Override
					public int compare(SyvoVikFile arg0, SyvoVikFile arg1) {
						// Null dates sort before any date, and two null dates compare equal; dates
						// otherwise use their own compareTo.
						return arg0.getDate() == null ? (arg1.getDate() == null ? 0 : -1) : arg1.getDate() == null ? 1 : arg0.getDate().compareTo(arg1.getDate());
					}
				};
				break;
			}
	    	
			// Collections.sort is stable, so equal files keep their previous relative order.
			Collections.sort(sortedFiles, comparator);
			
			if (!((FileNavigator)context).fSortForward) {
	    		Collections.reverse(sortedFiles);
	    	}
			notifyDataSetChanged();
			
	    }
	    
	    /**
	     * Builds or reuses a row for icon or list format and wires click, long-click and touch
	     * handling to the file at this position in the sorted copy.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	View rowView= convertView;
	    	final SyvoVikApplication app = (SyvoVikApplication)getApplication();
	        LayoutInflater inflater = context.getLayoutInflater();
	        // Type and icon are read from the sorted copy, the same order the rows are shown in.
	        String type = sortedFiles.get(position).getTypeDisplayName();
	    	String icon_id = sortedFiles.get(position).getIconName();
            // A reused grid cell keeps its fonts from first inflation; only background, icon and
            // text are set again.
            if (getViewFormat() == FileListAdapter.ICONS)
	        {
		        if (rowView==null)
		        {
			        rowView = inflater.inflate(R.layout.file_navigator_griditem, null, true);
	
				    ((TextView)rowView.findViewById(R.id.name)).setTypeface(app.getTypeface());
				    ((TextView)rowView.findViewById(R.id.name)).setTextSize(14);
					((TextView)rowView.findViewById(R.id.name2)).setTypeface(app.getTypeface());
					((TextView)rowView.findViewById(R.id.name2)).setTextSize(14);
					((TextView)rowView.findViewById(R.id.name)).setLines(2);
					((TextView)rowView.findViewById(R.id.name)).setGravity(Gravity.TOP);
					
		        }
		        rowView.setBackgroundColor(Color.TRANSPARENT);
			   
		        final ImageView iconView= (ImageView) rowView.findViewById(R.id.icon); 
		         
		        // The 64 px icon is loaded into the cell's icon view.
		        app.getImageBank().GetImage(FileNavigator.this, icon_id, 64, iconView, new ImageRequestRunnable()
                {
					@Override
					public void ImageReady(String URI, Drawable img) {
						iconView.setImageDrawable(img);
					}
                });	     
				 
		        
			    ((TextView)rowView.findViewById(R.id.name)).setText(app.stripExtensionIfKnown(sortedFiles.get(position).getName()));
	        }
            else if (getViewFormat() == FileListAdapter.LIST)
	        {
            	// A reused list row keeps its fonts; the alternating background is always set
            	// again since the row can move to another position.
            	if (rowView==null)
    	        {
    		        rowView = inflater.inflate(R.layout.file_navigator_rowlayout, null, true);
    		        
    		        ((TextView)rowView.findViewById(R.id.name)).setTypeface(app.getTypeface());
    		        ((TextView)rowView.findViewById(R.id.name)).setTextSize(14);
    		        ((TextView)rowView.findViewById(R.id.size)).setTypeface(app.getTypeface());
    		        ((TextView)rowView.findViewById(R.id.size)).setTextSize(14);
    		        ((TextView)rowView.findViewById(R.id.date)).setTypeface(app.getTypeface());
    		        ((TextView)rowView.findViewById(R.id.date)).setTextSize(14);
    		        ((TextView)rowView.findViewById(R.id.type)).setTypeface(app.getTypeface());
    		        ((TextView)rowView.findViewById(R.id.type)).setTextSize(14);
    		 
    	        }
            	rowView.setBackgroundColor((position % 2 == 0) ? ODD_BG_COLOR : EVEN_BG_COLOR);
	        }

            final View row = rowView;
	        
            // Ignores clicks while busy; otherwise flashes the row for 200 ms, shows the row
            // spinner and disables the menu for plain files, remembers file rows for the next
            // refresh, and passes the file on.
            rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// While busy the row is made unclickable; the listener only sets this and does
					// not turn it back on.
					if (isBusy()) {
						row.setClickable(false);
						row.setFocusable(false);					
					}	
					else {
						final View finalView = v;
						v.postDelayed(new Runnable() {
							@Override
							public void run() { 
								setListBackgroundColor(finalView, MotionEvent.ACTION_UP, position); 
							} 
						}, 200);
						// The pressed colour is applied at once and the delayed runnable puts back
						// the normal colour 200 ms later.
						setListBackgroundColor(v, MotionEvent.ACTION_DOWN, position); 
						
						if (getViewFormat() == FileListAdapter.ICONS | getViewFormat() == FileListAdapter.LIST){
							SyvoVikFile file = sortedFiles.get(position);
							// Folders and storage providers navigate rather than load, so only
							// plain files show the spinner.
							if (!file.isDirectory()&&!file.isStorageProvider()){
		                		fileLoadingProgress =(ProgressBar) row.findViewById(R.id.loadingText);
		        				fileLoadingProgress.setVisibility(View.VISIBLE);  
		        				setMenuButtonEnable(false);
							}
						}
						if (sortedFiles.get(position).isFile()) {
							mListSelectedRowIndex = position;
						}
						handleFileTouched(sortedFiles.get(position));
					}	
				}
			});
	        // Opens the per-file popup, under the touch point in list format or on the cell in
	        // icon format; returns true so no click follows.
	        rowView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!isBusy()) {
						setListBackgroundColor(v, MotionEvent.ACTION_DOWN, position);  
						final SyvoVikFile file = sortedFiles.get(position);
						mPopupAction = new PopUpAction(FileNavigator.this, mOnActionItemClickListener,clipboardOperation, file);
						if (getViewFormat() == FileListAdapter.LIST) {
							mPopupAction.showListViewPopup(v, mTouchXPos, file);
						} 
						else if (getViewFormat() == FileListAdapter.ICONS) {
							mPopupAction.showGridViewPopup(v, file);
						}
					}
					return true;
				}	
			}); 
	        // Records touch x for the list popup and restores the normal row colours when the
	        // finger lifts or is cancelled; returning false lets the click and long-click
	        // listeners still run.
	        rowView.setOnTouchListener(new OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!isBusy()) {
						int x = (int) event.getX();
						mTouchXPos = x;
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							setListBackgroundColor(v, event.getAction(), position);
						}
					}
					return false;
				}
			});
	        
	        // Name display is trimmed per format from here.
	        final SyvoVikFile file = sortedFiles.get(position);

				
		    String name = app.stripExtensionIfKnown(file.getName());
			
			// Truncate long names to fit the current view
			if (getViewFormat() == FileListAdapter.ICONS){
				// Icon names use two lines; for example "Presentation_final" (18 characters) gives
				// "Presenta" and "tion_final", and the second part, longer than 9, becomes
				// "tion_fi...".
				String firstLine;
			    
				// A name of exactly 9 characters stays on one line.
				if (name.length() > 9)
		        	firstLine = name.substring(0,8);
		        else
		        	firstLine = name;
		        String secondLine;
		        if (name.length() > 9)
		        	secondLine = name.substring(8);
		        else
		        	secondLine = "";
				if (secondLine.length() > 9)
					secondLine = secondLine.substring(0,7) + "...";
				
				((TextView)rowView.findViewById(R.id.name)).setLines(1);  
				((TextView)rowView.findViewById(R.id.name2)).setLines(1);  
				((TextView)rowView.findViewById(R.id.name)).setText(firstLine);
				((TextView)rowView.findViewById(R.id.name2)).setText(secondLine);
				
				// The icon request is repeated with the whole cell as target; the callback finds
				// the icon view inside it.
				final View finaView = rowView;
				 
				app.getImageBank().GetImage(FileNavigator.this, icon_id, 64, finaView, new ImageRequestRunnable()
                {
					@Override
					public void ImageReady(String URI, Drawable img) {
						((ImageView)finaView.findViewById(R.id.icon)).setImageDrawable(img);
					}
                });	
			} 
			else if (getViewFormat() == FileListAdapter.LIST) {
				// Storage providers with extra text show it in brackets and are not truncated;
				// other names over 30 characters are cut to 30 plus "...".
				if (file.isStorageProvider() && !file.getExtra().isEmpty())
				{
					name += " (" + file.getExtra() + ")";
				}
        		else if (name.length() > 30) {
					name = name.substring(0, 30) + "...";
				}

				((TextView)rowView.findViewById(R.id.name)).setText(name);
	        	final ImageView iconView= (ImageView) rowView.findViewById(R.id.icon); 
		         
		        app.getImageBank().GetImage(FileNavigator.this, icon_id, 32, iconView, new ImageRequestRunnable()
                {
					@Override
					public void ImageReady(String URI, Drawable img) {
						iconView.setImageDrawable(img);
					}
                });
	        	((TextView)rowView.findViewById(R.id.date)).setText(sortedFiles.get(position).getDateString());
			    ((TextView)rowView.findViewById(R.id.size)).setText(sortedFiles.get(position).getSize());
			    // The type column shows "folder" where the type's display name is "directory".
			    if ("directory".equals(type)) {
			    	type = "folder";
			    }
	        	((TextView)rowView.findViewById(R.id.type)).setText(type);
			}
	        return rowView;
	    }

		/**
		 * Applies or clears the pressed look: pressed rows get the selection colour and black
		 * text; lifted or cancelled rows return to their alternating colour (list) or transparent
		 * (icons) with white text.
		 */
		private void setListBackgroundColor(View v, int action, int position) {
			if (getViewFormat() ==FileListAdapter.LIST) {
				final TextView tv = ((TextView)v.findViewById(R.id.name));
				final TextView type = ((TextView)v.findViewById(R.id.type));
				final TextView size = ((TextView)v.findViewById(R.id.size));
				final TextView date = ((TextView)v.findViewById(R.id.date));
				if (action == MotionEvent.ACTION_DOWN) {
					tv.setTextColor(Color.BLACK);
					type.setTextColor(Color.BLACK);
					size.setTextColor(Color.BLACK);
					date.setTextColor(Color.BLACK);
					v.setBackgroundColor(SELECTION_COLOR);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor((position % 2 == 0) ? ODD_BG_COLOR : EVEN_BG_COLOR);
					tv.setTextColor(Color.WHITE);
					type.setTextColor(Color.WHITE);
					size.setTextColor(Color.WHITE);
					date.setTextColor(Color.WHITE);
				}
			} else if (getViewFormat() == FileListAdapter.ICONS) {
				final TextView tv = ((TextView)v.findViewById(R.id.name));
				final TextView tv2 = ((TextView)v.findViewById(R.id.name2));
				if (action == MotionEvent.ACTION_DOWN) {
					tv.setTextColor(Color.BLACK);
					tv2.setTextColor(Color.BLACK);
					v.setBackgroundColor(SELECTION_COLOR);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(Color.WHITE);
					tv2.setTextColor(Color.WHITE);
				}
			}
		}
	}
	
	/**
	 * Width of each flow item in px; with 10 px margins on both sides an item takes 180 px, the
	 * step used by the scroll and centring formulas.
	 */
	private static final int FLOW_ITEM_WIDTH = 160;

	/**
	 * Large preview of the flow item at the scroll position: a tap on the icon opens it, a double
	 * tap on the preview opens it, and a long press on the icon shows its file popup.
	 */
	class FlowBig extends FrameLayout {

		/**
		 * Null until the first setSyvoVikFile; BLANK_FILE is set when no item is under the scroll
		 * position.
		 */
		SyvoVikFile file = null;
		ImageView imageView;
		TextView editFilename;
		TextView editType;
		TextView editDate;
		TextView editSize;
		
		public FlowBig(Context context) {
			super(context);
			final View view = mInflater.inflate(R.layout.flow_service_item, null);
			addView(view);
			// A long press on the preview's background opens the general popup, a double tap opens
			// the shown file unless busy.
			GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public void onLongPress(MotionEvent e) {
					
					PopUpAction action = new PopUpAction(FileNavigator.this, mOnPopActionItemClickListener,clipboardOperation, null);
					action.showPopUpLongClick(view, (int)e.getY(), (int)e.getX(), sessionData.isRoot());
					super.onLongPress(e);
				}
 
				final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if (isBusy()) {
						return false;
					}
					else {
						handleFileTouched(file);	
						return true;
					}
				}
			};
			
			final GestureDetector gestureDetector = new GestureDetector(context, gestureListener);
			
			// The preview's own view passes every touch to the gesture detector and reports it
			// handled.
			view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					gestureDetector.onTouchEvent(arg1);
					return true;
				}
			
			});		

			
			imageView = (ImageView) view.findViewById(R.id.icon);
			 
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final SyvoVikApplication application = (SyvoVikApplication)getApplication();
					// file is null until the first setSyvoVikFile. Plain files show the spinner
					// before opening.
					if (!isBusy() && file != null) {
						// Only plain files get the spinner; folders and providers navigate
						// instead.
						if (!file.getType().equals("directory") && 
							!file.getType().equals("storageProvider")) {
							fileLoadingProgress =(ProgressBar) view.findViewById(R.id.fileLoader);
							if (fileLoadingProgress != null) {
								fileLoadingProgress.setVisibility(View.VISIBLE);
							}
						}
						handleFileTouched(file);
					}
				}
			});
			// Long-pressing the icon shows the per-file popup, and true keeps a click from
			// following.
			imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (file != null) {
						PopUpAction action = new PopUpAction(FileNavigator.this, mOnActionItemClickListener,clipboardOperation, file);

						action.showFlowViewFilePopup(v, file);
					}
					return true;
				}
			});
			
			final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			editFilename =(TextView)view.findViewById(R.id.fileName);
			editFilename.setTypeface(app.getTypeface());
			editType =(TextView)view.findViewById(R.id.fileType);
			editType.setTypeface(app.getTypeface());
			editDate =(TextView)view.findViewById(R.id.fileDate);
			editDate.setTypeface(app.getTypeface());
			editSize =(TextView)view.findViewById(R.id.fileSize);
			editSize.setTypeface(app.getTypeface());
		}
		
		/**
		 * Shows a file in the preview: a 256 px icon, the name cut to 30 characters plus "...",
		 * and type, size and date; storage providers show their extra in the type field and type
		 * name in the size field.
		 */
		public void setSyvoVikFile(SyvoVikFile file) {
			this.file = file;
			final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			
			// An empty type clears the icon without asking the image bank.
			if (file.getType().length() == 0) {
				imageView.setImageDrawable(null);
			}
			else {
			
				app.getImageBank().GetImage(FileNavigator.this, file.getIconName(), 256, imageView, new ImageRequestRunnable()
                {
					@Override
					public void ImageReady(String URI, Drawable img) {
						imageView.setImageDrawable(img);
					}
                });
			}
			 
			String name = app.stripExtensionIfKnown(file.getName());
			if (name.length() > 30) {
				name = name.substring(0, 30) + "...";
			}
			
			editFilename.setText(name);
			
			editFilename.setLongClickable(false);
			editType.setLongClickable(false);
			
			if (file.isStorageProvider() || file.isDisabledStorageProvider())
			{
				if (file.isStorageProvider()) {
					editType.setText(file.getExtra());
				}
				else {
					editType.setText("");
				}

				// For providers the size field holds the type name and the date field is cleared.
				editSize.setText(file.getTypeDisplayName());
			    editDate.setText("");
			}
			else {
				editType.setText(file.getTypeDisplayName());
			    editSize.setText(file.getSize());
			    editDate.setText(file.getDateString());
			}
			editSize.setLongClickable(false);
			editDate.setLongClickable(false);
		}
	}

	/**
	 * One tile of the flow strip; its first tap centres it, and a tap on an already centred tile
	 * opens its file.
	 */
	class FlowItem extends RelativeLayout {
		public FileListAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(FileListAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Set by setSyvoVikFile after construction, read by the gesture handlers.
		 */
		SyvoVikFile file;
		
		public FlowItem(Context context) {
			super(context);
			
			// Inflates the tile layout and keeps its icon and name views for setSyvoVikFile.
			final View fileLayout = mInflater.inflate(R.layout.flow_item, null);
			imageView = (ImageView)fileLayout.findViewById(R.id.icon);
			
			filename = (TextView)fileLayout.findViewById(R.id.file_name);
			
			GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
			{
 
				final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			
				// When not busy the tap is reported handled whether it opened the file or only
				// centred the tile.
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					boolean handled = false;
					if (!isBusy()) {
						// isFlowItemInCenterForceIfNot scrolls the tile to the centre and returns
						// true only if it was already there.
						if ( isFlowItemInCenterForceIfNot(FlowItem.this)) {
							// Type is compared ignoring case here but exactly in the next test.
							if (!file.getType().equalsIgnoreCase("directory") &&
								!file.getType().equalsIgnoreCase("storageProvider")) {
								if (fileLoadingProgress != null) {
									fileLoadingProgress.setVisibility(View.VISIBLE);
								}
								setMenuButtonEnable(false);
							}
							// Plain files are remembered in mSelectedFlowItem until a refresh in
							// flow format clears it.
							if ((file.getType().equals("directory") || 
								file.getType().equals("storageProvider")) == false)
							{
								mSelectedFlowItem = FlowItem.this; 
							}
							handleFileTouched( file);
						}
						
						handled = true;
					}
					return handled;
				}
				
				// A long press highlights the tile and shows the per-file popup on it.
				@Override
				public void onLongPress(MotionEvent e) {
					super.onLongPress(e);
					FlowItem.this.setBackgroundColor(SELECTION_COLOR);
					filename.setTextColor(Color.BLACK);
					mPopupAction = new PopUpAction(FileNavigator.this, mOnActionItemClickListener,clipboardOperation, file);
					mPopupAction.showFlowViewPopup(FlowItem.this, file);
				}
				// A tap flashes the selection colour for 200 ms before the normal look returns.
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					FlowItem.this.setBackgroundColor(SELECTION_COLOR);
					filename.setTextColor(Color.BLACK);
					FlowItem.this.postDelayed(new Runnable() {
						@Override
						public void run() {
							FlowItem.this.setBackgroundColor(Color.TRANSPARENT);
							filename.setTextColor(Color.WHITE);
						}
					}, 200);
					
					return super.onSingleTapUp(e);
				}
			};
			
			final GestureDetector gestureDetector = new GestureDetector(context, gestureListener);
			
			// Every touch stores this tile's spinner in fileLoadingProgress, so the single-tap
			// handler shows the spinner of the tile actually touched.
			this.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					fileLoadingProgress = (ProgressBar) view.findViewById(R.id.loading);
						if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						view.setBackgroundColor(Color.TRANSPARENT);
						filename.setTextColor(Color.WHITE);
					}
					// All events go to the gesture detector and the touch is always reported
					// handled.
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});		
			
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
			final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			filename.setTypeface(app.getTypeface());
			filename.setTextSize(14);
			addView(fileLayout);
		}
		private ImageView imageView;
		private TextView filename;
		String type;
		public FileListAdapter adapter;
	
		
		public SyvoVikFile getFile() {
			return file;
		}
		
		/**
		 * Sets the tile's file, loads its 128 px icon and shows its name cut to 30 characters plus
		 * "...".
		 */
		public void setSyvoVikFile(SyvoVikFile file) {
			this.file = file;
			final SyvoVikApplication app = (SyvoVikApplication)getApplication();
			
			app.getImageBank().GetImage(FileNavigator.this, file.getIconName(), 128, imageView, new ImageRequestRunnable()
            {
				@Override
				public void ImageReady(String URI, Drawable img) {
					imageView.setImageDrawable(img);
				}
            });
			 
			String name = app.stripExtensionIfKnown(file.getName());
			if (name.length() > 30) {
				name = name.substring(0, 30) + "...";
			}
			
			filename.setText(name);
			
			// The type is kept in its own field next to the file.
			type = file.getType();
		}
	}
		
	/**
	 * Horizontal strip of flow tiles, rebuilt from the adapter whenever its data changes.
	 */
	class FlowViewList extends LinearLayout implements OnLongClickListener, OnTouchListener {

		FileListAdapter fileListAdapter;
		FlowBig flowBig;
		
		public FlowViewList(Context context, FlowBig flowBig) {
			super(context);
			this.flowBig = flowBig;
			
			setOnLongClickListener(this);
			setOnTouchListener(this);
		}

		public FileListAdapter getFileListAdapter() {
			return fileListAdapter;
		}
		
		/**
		 * Each adapter set here gets an observer that rebuilds the tiles and updates the preview
		 * at the current scroll position, so a re-sort reorders the strip.
		 */
		public void setFileListAdapter(FileListAdapter fileListAdapter) {
			this.fileListAdapter = fileListAdapter;
			fileListAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					createUI();
					updateFlow((HorizontalScrollView)getParent(), flowBig, ((HorizontalScrollView)getParent()).getScrollX());
				}
			});
			createUI();
		}
 
		/**
		 * Replaces all tiles with one per file in sorted order; outer margins on the first and
		 * last tiles let both ends scroll to the middle of the screen.
		 */
		public void createUI() {
			removeAllViews();
			int fileCount = fileListAdapter.getCount(); 
			for (int i=0; i < fileCount; i++)
			{
				SyvoVikFile file = fileListAdapter.getSortedItem(i); 
				FlowItem flowItem = new FlowItem(FileNavigator.this);
				flowItem.setAdapter(this.fileListAdapter);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FLOW_ITEM_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
				flowItem.setGravity(Gravity.TOP);

				if (i==0)
				{
					// A single tile is centred by its left margin alone; for example with a 800 px
					// display it is 400 - 78 = 322, putting the 160 px tile's centre at 402.
					if (fileCount == 1) {
						layoutParams.setMargins((FileNavigator.this.getWindowManager().getDefaultDisplay().getWidth()/2) - 78, 10, 10, 70);
					} 
					else {
						// With several tiles the first one starts at half the display width plus
						// 24 px.
						layoutParams.setMargins( (FileNavigator.this.getWindowManager().getDefaultDisplay().getWidth()/2) + 24, 10, 10, 70);
					}				
				}
				else if (i == fileListAdapter.getCount()-1) {
					// The last tile gets a right margin of half the display width so it too can
					// reach the centre.
					layoutParams.setMargins(10, 10, (FileNavigator.this.getWindowManager().getDefaultDisplay().getWidth()/2), 70);
				}
				else {
					// Inner tiles use 10 px side margins, the spacing assumed by the scroll
					// formulas.
					layoutParams.setMargins(10, 10, 10, 70);
				}
					 
	
				flowItem.setLayoutParams(layoutParams);
				flowItem.setSyvoVikFile(file);
				this.addView(flowItem); 
			}
		}
		private int mTouchX;
		private int mTouchY;
		
		/**
		 * Opens the general popup at the position recorded by onTouch; returning false leaves the
		 * long click unconsumed.
		 */
		public boolean onLongClick(View v) {
			PopUpAction action = new PopUpAction(FileNavigator.this, mOnPopActionItemClickListener,clipboardOperation,  null);
			action.showPopUpLongClick(v, mTouchY, mTouchX, sessionData.isRoot());
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final Rect r=new Rect();
			v.getGlobalVisibleRect(r);
			int left=r.left;
			int top=r.top;
			// The popup is placed at the raw touch x and the top of the strip's visible area, not
			// the touch y.
			mTouchX=(int)event.getRawX();
			mTouchY=top;
			return false;
		}
		
	}

	/**
	 * Receives native reports for loading and viewing and turns them into UI updates on this
	 * navigator.
	 */
	class NativeNotifications extends InformationObserver {
		/**
		 * Keeps a second error dialog from opening while one is shown; it is cleared when that
		 * dialog is dismissed.
		 */
		private boolean mErrorDialogShown = false;

		/**
		 * Native playback has started: the path bar is re-enabled, SyvoVikActivity is launched and
		 * the loading state returns to idle.
		 */
		@Override
		public void VideoStarted(int nVideoWidth, int nVideoHeight) {
			SyvoVikApplication app = (SyvoVikApplication)FileNavigator.this.getApplication();
			pathView.setEnable(true);
			FileNavigator.this.onStartVideo(nVideoWidth, nVideoHeight);
			app.SetLoadingState(AppViewLoadingState.IDLE);
		}

		@Override
		public void ProgressNotify(int dwCurrent, int dwTotal) {
			// Turns a current and total count into a percent, for example 50 of 200 gives 25; a
			// total of 0 gives Integer.MAX_VALUE for a positive count and 0 for a zero count,
			// following Java's double-to-int rules.
			FileNavigator.this.onVideoProgress((int)((double)dwCurrent / dwTotal * 100.0));
		}

		@Override
		public void ErrorReport(int dwCode, String szErrorString) {
			SyvoVikApplication app = (SyvoVikApplication)FileNavigator.this.getApplication();
			app.logMsg(FileNavigator.this, szErrorString, dwCode, "error", null);
			pathView.setEnable(true);
			Log.e("SyvoVik", "Native Error @FileNavigator " + szErrorString);
			app.SetLoadingState(AppViewLoadingState.IDLE);
			FileNavigator.this.setBusy(false);
			if (!mErrorDialogShown && FileNavigator.this.hasWindowFocus()) {
				NativeInterface.Pause(FileNavigator.this);
				mErrorDialogShown = true;
				app.showError(szErrorString, FileNavigator.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mErrorDialogShown = false;
						FileNavigator.this.resetLoading();
					}
				}, FileNavigator.this.getRootView());
			}
		}

		@Override
		public void DisconnectedStatus(final int phase) {
			FileNavigator.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			FileNavigator.this.setBusy(false);
			SyvoVikApplication app = (SyvoVikApplication)FileNavigator.this.getApplication();
			Log.i("SyvoVik", "DisconnectedStatus @FileNavigator " + phase);
			// The busy flag is cleared for every phase, but the state is reset and a dialog shown
			// only when the phase is not 5 and no dialog is already open.
			if (phase != 5 && !mErrorDialogShown) {
				app.SetLoadingState(AppViewLoadingState.IDLE);
				if (FileNavigator.this.hasWindowFocus()) {
					String reason;
					switch (phase) {
					case 2:
						reason = "Cannot establish a connection, network might be blocked";
						break;
					case 3:
						reason = "Cannot establish a connection, verification failed";
						break;
					default:
						reason = "Unknown error";
						break;
					}
					// The native side is paused before the dialog appears, and the dialog's
					// dismissal resets loading through resetLoading.
					NativeInterface.Pause(FileNavigator.this);
					mErrorDialogShown = true;
					app.showError(reason, FileNavigator.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mErrorDialogShown = false;
							FileNavigator.this.resetLoading();
						}
					}, FileNavigator.this.getRootView());
					// The progress bar is hidden only when the dialog is shown.
					mProgressBar.setVisibility(View.GONE);
				}
			}
				}
			});
		}
	}
    
	/**
	 * Stop-or-continue popup from showStopDialog; null when none has been shown or after a stop.
	 */
	private PopupWindow mLoadingPopup;
	
	/**
	 * Handles the general popup opened by long-pressing empty space, which has no selected file:
	 * New Folder, Paste into the current directory, or Settings.
	 */
	private PopUpAction.OnActionItemClickListener mOnPopActionItemClickListener=new PopUpAction.OnActionItemClickListener()
    {
    	@Override 
 		public void onActionItemClick(int actionId, SyvoVikFile selectedFile) {  
            switch (actionId) 
            {   
                case R.string.new_folder: 
                	createNewFolderDialog();
                    break;
                case R.string.paste: 
                	pasteFile(sessionData.getDirectoryUri());                    
                    break; 
                case R.string.setting: 
                	SyvoVikApplication app = (SyvoVikApplication) getApplication();
                    app.showSettings(FileNavigator.this,FileNavigator.this);   
                    break;
            } 
 		}   
     };
	/**
	 * Handles the per-file popup: rename, cut, copy, paste, settings, send and delete for
	 * selectedFile.
	 */
	PopUpAction.OnActionItemClickListener mOnActionItemClickListener=new PopUpAction.OnActionItemClickListener() {
        @Override 
        public void onActionItemClick(int actionId, final SyvoVikFile selectedFile) {
            final SyvoVikApplication app = (SyvoVikApplication) getApplication();
            switch (actionId) 
            { 
                // Rename opens a dialog filled with the name without extension and moves the file
                // to the new name.
                case R.string.rename: 
                	{
                		final String uri = selectedFile.getURI();
                		
                		final ViewGroup rootView = (ViewGroup) findViewById(R.id.frameLayout);
                		SyvoVikDialog dialog = SyvoVikDialog.showDialog(rootView, "Rename", "", new SyvoVikDialog.ButtonResponder[] {
								new SyvoVikDialog.ButtonResponder("Cancel") {
									@Override
									public
									void perform(SyvoVikDialog dialog) {
										dialog.close();
									}
									@Override
									boolean getEnabled(SyvoVikDialog dialog) {
										return false;
									}
								},
								new SyvoVikDialog.ButtonResponder("Rename") {
									@Override
									public
									void perform(final SyvoVikDialog dialog) {
										String newName = dialog.getInputText().trim();
										// The original extension is added unless the new name
										// already ends with it, ignoring case; it is appended
										// exactly as getExtension returns it, with no separator
										// added.
										if (!newName.toUpperCase().endsWith(selectedFile.getExtension().toUpperCase())) {
											newName += selectedFile.getExtension();
										}
										// The buttons stay disabled while the request runs; a
										// failure turns them on again and shows the server
										// message.
										dialog.disableButtons(true);
										renameFile(uri, newName, new RunnableWithException() {
											@Override
											public void run() {
												dialog.close();
											}
											@Override
											public void run(Exception e) {
												dialog.disableButtons(false);
												dialog.setError(e.getMessage());
											}
										});
									}
									@Override
									boolean getEnabled(SyvoVikDialog dialog) {
										return false;
									}
								} }, 1);
                		
                		// Prefills the input after the dialog is created, so the user edits the
                		// current name.
                		dialog.setInputText(selectedFile.getNameWithoutExtension());
                	}
                    break;
                // Cut and copy only record the source; nothing is sent until Paste.
                case R.string.cut: 
                	clipboardSrcUri = selectedFile.getURI();
                	clipboardSrcFileName = selectedFile.getName();
                	clipboardSrcParentUri = selectedFile.getParentUri();
                	clipboardOperation = CLIPBOARD_CUT;
                    break;
                case R.string.copy: 
                	clipboardSrcUri = selectedFile.getURI();
                	clipboardSrcFileName = selectedFile.getName();
                	clipboardSrcParentUri = selectedFile.getParentUri();
                	clipboardOperation = CLIPBOARD_COPY;

                	break;
                case R.string.paste: 
                	pasteFile(sessionData.getDirectoryUri());
                    break; 
                case R.string.setting: 
                    app.showSettings(FileNavigator.this, FileNavigator.this);
                    break; 
                // Sending a file is done entirely by SendFilePopup, which gets the window manager,
                // this Activity and the file.
                case R.string.send_file: 
                	final String finalLocalPathName = sessionData.getDirectory() +"/" +selectedFile.getName();
                	final String sendFileName = selectedFile.getName(); 

		        	final String sendfileIcon = selectedFile.getIconName();
		        	
		        	final  SendFilePopup sendFilePopup = new SendFilePopup(getWindowManager(), FileNavigator.this, selectedFile,FileNavigator.this);
		        	sendFilePopup.showSendFile();
                    break;  
                // Folders and plain files each get a confirmation dialog with their own header;
                // any other entry, such as a storage provider, gets none.
                case R.string.delete: 
                	if (selectedFile.isDirectory())
                	{
	           			String header = getResources().getString(R.string.deletefolder_header);
                    	SyvoVikDialog.showDialog((ViewGroup)findViewById(R.id.frameLayout), header, selectedFile.getName(), new SyvoVikDialog.ButtonResponder[] {
										new SyvoVikDialog.ButtonResponder("Cancel") {
											@Override
											public
											void perform(SyvoVikDialog dialog) {
												dialog.close();
											}
											@Override
											boolean getEnabled(SyvoVikDialog dialog) {
												return true;
											}
										},
										new SyvoVikDialog.ButtonResponder("Delete") {
											@Override
											public
											void perform(final SyvoVikDialog dialog) {
												// Both buttons are disabled while the delete request
												// runs; success closes the dialog and failure shows
												// the error and re-enables them.
												dialog.disableButtons(true);
												delete(selectedFile, new RunnableWithException() {
													@Override
													public void run() {
														dialog.close();
													}
													@Override
													public void run(Exception e) {
														dialog.disableButtons(false);
														dialog.setError(e.getMessage());
													}
												});
											}
											@Override
											boolean getEnabled(SyvoVikDialog dialog) {
												return true;
											}
										} }, 2);
						} 
                	else if (selectedFile.isFile()) {
	           			// Same confirmation flow as for folders, with the file header.
	           			String header = getResources().getString(R.string.deletefile_header);
                    	SyvoVikDialog.showDialog((ViewGroup)findViewById(R.id.frameLayout), header, selectedFile.getName(), new SyvoVikDialog.ButtonResponder[] {
										new SyvoVikDialog.ButtonResponder("Cancel") {
											@Override
											public
											void perform(SyvoVikDialog dialog) {
												dialog.close();
											}
											@Override
											boolean getEnabled(SyvoVikDialog dialog) {
												return true;
											}
										},
										new SyvoVikDialog.ButtonResponder("Delete") {
											@Override
											public
											void perform(final SyvoVikDialog dialog) {
												dialog.disableButtons(true); 
												delete(selectedFile, new RunnableWithException() {
													@Override
													public void run() {
														dialog.close();
													}
													@Override
													public void run(Exception e) {
														dialog.disableButtons(false);
														dialog.setError(e.getMessage());
													}
												});
											} 
											@Override
											boolean getEnabled(SyvoVikDialog dialog) {
												return true;
											}
										} }, 2);

                   }
                	
                    break;
            } 
        } 
    };
}
