/*
 * Hosts one page fragment in content_frame next to a sliding menu, and sends the app into any
 * pending external-file, Box or shared-link flow held in GlobalContext. onCreate restores the
 * saved page or starts a HomePage, and a back-stack listener keeps the content field pointing at
 * whatever fragment is in the frame. switchContent reuses a page found by tag by popping back to
 * its named entry, or creates the page and pushes it. Each page's fragment tag and back-stack name
 * are both its class simple name, which is how switchContent and goHome find them. Box flows open
 * a file view for a result, and a RESULT_OK finishes this activity and relaunches the Box app.
 */
package com.syvovik.client.presentation.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.R;
import com.syvovik.client.box.BoxIntegration;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.NavigationHistory;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.service.vab.VabApplication;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.filebrowser.components.list.FileBrowserAddPopup;
import com.syvovik.client.presentation.home.HomePage;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.tutorial.TutorialActivity;

public class SyvoVikSlidingActivity extends PhoneBaseActivity {
	
    /**
     * Created in onCreate, so onPause, toggle, showMenu, onKeyDown and showFullContent all rely on
     * onCreate having run first.
     */
    protected SyvoVikSlidingMenu slidingMenu;

	/**
	 * The page currently shown. switchContent, onCreate and the back-stack listener set it,
	 * onBackPressed delegates to it, and onSaveInstanceState saves it under CONTENT.
	 */
	private SlidingBasePage content;
	private static final String CONTENT = "content";
	
	public enum ActionBarType {
		ONLY_MENU, MENU_AND_ADD, BACK_AND_SHARE, ONLY_BACK
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.content_frame);
		
	    slidingMenu = new SyvoVikSlidingMenu(this);

		EventController.getInstance().setNotificationContext(NotificationContext.FILE_BROWSER);
		
	    if (savedInstanceState != null) {
	    	// Reads the fragment reference that onSaveInstanceState stored with putFragment under
	    	// the same key.
	    	content = (SlidingBasePage) getFragmentManager().getFragment(savedInstanceState , CONTENT);
	    }
	    
	    // Taken before the null fallback below, so it is true only when a page really came back
	    // from saved state.
	    boolean restoredContent = content != null;
	    if (content == null) {
	    	content = new HomePage();
	    }

		// Only a HomePage is put on the back stack at startup. goHome pops back to the HomePage
		// entry by name, so that entry has to exist. A page restored from state is already in the
		// frame and keeps the back stack that the fragment manager restored.
		if (!restoredContent) {
			FragmentTransaction initialTransaction = getFragmentManager().beginTransaction();
			// The tag is the class simple name, which switchContent later passes to
			// findFragmentByTag to find this page.
			initialTransaction.replace(R.id.content_frame, content , content.getClass().getSimpleName());
			if (content.getClass().getSimpleName().equals(HomePage.class.getSimpleName())) {
				initialTransaction.addToBackStack(HomePage.class.getSimpleName());
			}
			initialTransaction.commit();
		}
	    
		//if first run → display tutorial for 1st time user ! 
	    if (SyvoVikApplication.getInstance().getConfiguration().isFirstRun()) {
	    	// showTutorial clears the first-run flag, so the tutorial opens on a single launch
	    	// only.
	    	showTutorial();
	    }
	    
	    // Any back-stack change, whether from goHome, popBackStackImmediate or the system, resets
	    // content to the fragment now in the frame. This keeps onBackPressed and
	    // onSaveInstanceState in step with the visible page.
	    getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            
            @Override
            public void onBackStackChanged() {
                content = (SlidingBasePage) getFragmentManager().findFragmentById(R.id.content_frame);
                int noOfFrags = getFragmentManager().getBackStackEntryCount();
                LOGGER.d("Number of fragments from backStack : " + noOfFrags );
                
            }
        });
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so later getIntent calls return this newest one instead of
		// the launch intent.
		setIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flows are checked in a fixed order (external file, then Box, then shared link), and
		// only the first one that matches runs on each start.
		if (GlobalContext.getInstance().isExternalFileFlow()) {
			handleExternalFileOpening();
		}  else if (GlobalContext.getInstance().isBoxFlow()) {
		    handleBoxFlow();
		} else if (GlobalContext.getInstance().isOpenSharedFlow()) {
		    // A shared flow that carries a web-view URL shows that page instead of opening the
		    // shared file.
		    if (GlobalContext.getInstance().getShareFlowWebViewUrl() != null) {
		        showWebView(GlobalContext.getInstance().getShareFlowWebViewUrl());
		    } else {
		        handleSharedLinkFileOpening();	
		    }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes an open menu when the activity pauses, so it comes back showing the page content.
		if (slidingMenu.isMenuShowing()) { 
			slidingMenu.toggle();
		}
	}
	
	private void handleBoxFlow() {
		LOGGER.d("entered box flow");
		try {
            FileSystemRequests fileSystemRequests = SyvoVikLogic.getInstance().getFileSystemTasks();
            OneCloudData data = GlobalContext.getInstance().getOneCloudData();
    		// Goes on only when a Box provider is registered and its account name equals the Box
    		// app's username. Otherwise the user gets a toast and is sent to IntroActivity with
    		// open_provider_register set.
    		if (fileSystemRequests.isBoxProviderRegistered() && 
    		        fileSystemRequests.getBoxProvider().getAccountName().equals(data.getUsername())) {
    		    // Navigation moves to the Box root and FileBrowser is shown before the create or
    		    // edit step. Any request type other than CREATE or EDIT stops after this
    		    // navigation.
    		    handleNavigationUpdateToBox(fileSystemRequests);
    			if (GlobalContext.getInstance().getBoxRequesType() == BoxIntegration.RequestType.CREATE) {
    			    handleBoxFileCreation();
    			} else if (GlobalContext.getInstance().getBoxRequesType() == BoxIntegration.RequestType.EDIT) {
                    handleBoxFileOpening();
    			}
    		} else {
    			Toast.makeText(this,"Please enter the same credentials as in the Box application in order to open the file." , Toast.LENGTH_LONG).show();
    			Intent showInitialSPRegistrationIntent = new Intent(this , IntroActivity.class);
    			showInitialSPRegistrationIntent.putExtra("open_provider_register", true);
    			startActivity(showInitialSPRegistrationIntent);
    		}
        } catch (NoSuchMethodException e) {
            LOGGER.e("Failed to handle file using external Box application");
            // The NoSuchMethodException can come from either Box helper below. Here it is logged
            // and the GlobalContext is reset.
            GlobalContext.getInstance().reset();
        }
	}
	
	private void handleNavigationUpdateToBox(FileSystemRequests fileSystemRequests) {
		StorageProvider boxProvider = fileSystemRequests.getBoxProvider();
		NavigationHistory navigationHistory = SyvoVikLogic.getInstance().getNavigationHistory();
		// History is set back to the root before the provider is appended, so it ends up as root
		// followed by the Box provider.
		navigationHistory.setDirectoryRoot();
		navigationHistory.appendDirectory(boxProvider);
        switchContent(FileBrowser.class);
		
	}
	
	private void handleBoxFileCreation() throws NoSuchMethodException {
	    OneCloudData data = GlobalContext.getInstance().getOneCloudData();
        String mimeType = data.getMimeType();
        String shortDocType = null;
        // Only the three Office Open XML types map to a document kind. Any other MIME type leaves
        // shortDocType null, and no dialog opens.
        if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) { 
            shortDocType = getString(R.string.word); 
        } else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            shortDocType = getString(R.string.excel);
        } else if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {
            shortDocType = getString(R.string.ppt); 
        }

        if (!TextUtils.isEmpty(shortDocType)) {
            // Uses request code ACTION_BOX_FLOW, the same code as handleBoxFileOpening, which
            // onActivityResult checks.
            FileBrowserAddPopup.showNewFileDialog(this, shortDocType, SyvoVikLogic.getInstance().getApplicationsManager().getVabApplicationById(shortDocType)
                    .getDefaultExtension(), GlobalContext.ACTION_BOX_FLOW);
        } 
	}
	
	private void handleBoxFileOpening() throws NoSuchMethodException {
	    OneCloudData data = GlobalContext.getInstance().getOneCloudData();
	    String title = data.getFileName();
	    // The application is chosen from the file name alone. A null result shows the
	    // unsupported-file error and starts nothing.
	    VabApplication vabApplication = SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName(title);
	    if (vabApplication != null) {
            LOGGER.d("trying to open file [starting appview screen] from boxFlow");
            ViewableItem boxFile = FileFactory.createFileFromBox(vabApplication, data.getFolderPath(),
                    String.valueOf(data.getFolderId()), String.valueOf(data.getFileId()), title);
            startFileStreamingForResult(boxFile, GlobalContext.ACTION_BOX_FLOW);
		} else {
			new DialogProvider(this).showErrorDialog(getResources().getString(R.string.unsupported_file_error), null);
		}
	}
	
	public void startFileStreamingForResult(ViewableItem file, int requestCode) {
	    FileViewActivity.startFileStreamingForResult(this, file, false, requestCode);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a Box request that ended with RESULT_OK is handled here. Other codes and results go
        // no further than super.
        if (requestCode == GlobalContext.ACTION_BOX_FLOW && 
                resultCode == Activity.RESULT_OK){
            // finish is called before Box is launched, so this activity leaves its task whether or
            // not Box can be started.
            finish();
            try {
                // getLaunchIntentForPackage returns null when the package is not installed.
                // addFlags then throws, and the catch below absorbs it.
                Intent backToBoxIntent = getPackageManager().getLaunchIntentForPackage("com.box.android");
                // NEW_TASK together with CLEAR_TASK starts Box in a fresh task, dropping whatever
                // that task held before.
                backToBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backToBoxIntent);
            } catch (Exception e) {
                // Box application not available; nothing to return to.
            }
        }
    }
	
	private void handleSharedLinkFileOpening() {
		String fileUri = GlobalContext.getInstance().getShareFileUri();
		LOGGER.d("[starting appview screen] handleSharedLinkFileOpening");
		ViewableItem sharedLinkFile = FileFactory.createFileFromShareLink(fileUri,  GlobalContext.getInstance().getShareType());
		FileViewActivity.startFileStreaming(this,  sharedLinkFile, false);
	}
	
	private void handleExternalFileOpening() {
		String externalFileName = GlobalContext.getInstance().getExternalFileName();
		LOGGER.d("[starting appview screen] handleExternalFileOpening fileName");
		VabApplication vabApplication = SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName(externalFileName);
		ViewableItem sdcardFile = FileFactory.createFileFromSDCard(vabApplication, GlobalContext.getInstance().getExternalFilePath(), externalFileName);
		FileViewActivity.startFileStreaming(this, sdcardFile, false);
	}

	protected void showTutorial() { 
		Intent showTutorialIntent = new Intent(this , TutorialActivity.class);
		startActivity(showTutorialIntent);
		// Must follow startActivity so the slide-up animation applies to this transition.
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		Tracker.get().add("Access", Tracker.Access.FirstTime.toString()).logEventWithParams("Acquisition : Tutorial");
		PhoneApplication.getInstance().getConfiguration().clearFirstRun();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Navigation history is saved only when remember-me is checked.
		if (SyvoVikApplication.getInstance().getConfiguration().isCheckedRememberMe()) {
			SyvoVikLogic.getInstance().persistNavHistory();
		}

		if (content != null) {
			LOGGER.d("Persisting last fragment: " + content.getClass().getSimpleName());
			getFragmentManager().putFragment(outState, CONTENT , content);
		} else {
			LOGGER.w("Fragment not persisted because it's null.");
		}

	}

	/**
	 * Example: on HomePage, a first switchContent(FileBrowser.class) finds no tag, creates the
	 * page, sets content and pushes an entry named FileBrowser. A later call from another page
	 * finds FileBrowser by tag and pops back to that entry, so the pages above it are removed.
	 */
	public void switchContent(Class<? extends SlidingBasePage> fragmentClass, Bundle data) {
		LOGGER.d("[" + ((content == null) ? "_" : content.getClass().getSimpleName() + " -> " + fragmentClass.getSimpleName()) + "]");
		try {

			boolean shouldPopFromBackStack = false;
			SlidingBasePage fragment = (SlidingBasePage) getFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());

			if (fragment == null) {
				LOGGER.d("Creating fragment: " + fragmentClass.getSimpleName());
				// newInstance needs a public no-argument constructor. If it fails, the catches
				// below log the error and content stays as it was.
				fragment = fragmentClass.newInstance();
			} else {
				LOGGER.d("Fragment " + fragmentClass.getSimpleName() + " already in memory. Creation skipped.");
				shouldPopFromBackStack = true;
			}
			
			// Runs before the same-page check, so an already visible page still gets the data,
			// which is null through the one-argument overload.
			fragment.onDataChanged(data);

			// Asking for the page already shown only closes the menu. No transaction is made.
			if (fragment.equals(content)) {
				showFullContent();				
			} else {

				content = fragment;				

				if (!shouldPopFromBackStack) {					

					// Fragment is not in the backstack.
					addFragmentToBackStack(fragment);
					
				} else {

					// Flags of 0 keep the named entry itself and pop only the entries above it. If
					// no entry has that name, the page is pushed again.
					boolean popSuccess = getFragmentManager().popBackStackImmediate(fragmentClass.getSimpleName(), 0);
					if (!popSuccess) {
						LOGGER.d("Fragment " + fragmentClass.getSimpleName() + " not present in backstack. Adding it to the backstack.");
						addFragmentToBackStack(fragment);

					} else {
						LOGGER.d("Fragment " + fragmentClass.getSimpleName() + " popped successfully.");
					}

				}

				// Posted so the menu closes on a later main-thread pass, not inside this call.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						showFullContent();
					}
				});

			}

		} catch (InstantiationException e) {
			LOGGER.e("Instantiation error", e);
		} catch (IllegalAccessException e) {
			LOGGER.e("Illegal access error", e);
		}
	}

	private void addFragmentToBackStack(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// The four animators cover enter and exit when pushing, then enter and exit when this
		// entry is popped.
		transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit,R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit);
		transaction.addToBackStack(fragment.getClass().getSimpleName());
		// commit is asynchronous. The caller has already set content, and the back-stack listener
		// sets it again once the change applies.
		transaction.replace(R.id.content_frame, fragment , fragment.getClass().getSimpleName()).commit();
	}

	private void showFullContent() {
		slidingMenu.showContent();
	}

	public void switchContent(Class<? extends SlidingBasePage> fragmentClass) {
		switchContent(fragmentClass, null);
	}

	
	@Override
	public void onBackPressed() {
		LOGGER.d("back button pressed.");
		if (content != null) {
			// Back is left to the current page's goBack. The activity finishes here only when no
			// page is set.
			content.goBack();
		} else {
			LOGGER.w("content is null. finishing activity.");
			finish();
		}

	}

	public void goHome() {
		LOGGER.d("goHome()");
		// Pops everything above the HomePage entry made in onCreate and leaves that entry showing.
		getFragmentManager().popBackStack(HomePage.class.getSimpleName() , 0);
		
		showFullContent();
	}
	
	/** Sets the page title in the action bar. */
	public void setPageTitle(String title) {
		// The layout must contain ab_title_text_view, or the cast result is null and setText
		// throws.
		TextView textTitle = (TextView) findViewById(R.id.ab_title_text_view);
		textTitle.setText(title);
	}

	/** Returns the page title from the action bar. */
	public String getPageTitle() {
		TextView textTitle = (TextView) findViewById(R.id.ab_title_text_view);
		return textTitle.getText().toString();
	}

	@Override
	public void setContentView(View v) {
        // The one-argument form always fills the parent in both width and height.
        setContentView(v,  new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
	
    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    public void toggle() {
        slidingMenu.toggle();
    }

    
    /**
     * Show the SlidingMenu and allow the user to interact with it.
     */
	public void showMenu() {
		slidingMenu.showMenu();
	}
	
    /**
     * Toggles the SlidingMenu when the menu key is pressed.
     * 
     * @param keyCode the key code
     * @param event   the event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key toggles the sliding menu and is consumed. Every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	slidingMenu.toggle();
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
