/*
 * Drives the file browser screen. onCreate builds the toolbar, the sort header and three content
 * layouts. Each onResume then starts in one of three ways: it opens a file passed in by an intent,
 * runs the Box sign-in and open sequence, or reopens a file whose opening stopped less than six
 * minutes earlier. Directory listings and file opens run as background tasks on the network queue,
 * and their callbacks report back through the NavigatorListener methods here. One NavigatorState
 * is shared by the layouts, the edit bar and the lifecycle methods; it holds the sort choice, view
 * mode, touch point, open latch and open task. onStop saves an open that is still running and
 * cancels it, so the next onResume can restart it.
 */
package com.syvovik.client.viewmodel.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.AppSettings;
import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.SyvoVikMenu;
import com.syvovik.client.DialogManager;
import com.syvovik.client.DisplayUtils;
import com.syvovik.client.FontManager;
import com.syvovik.client.PathView;
import com.syvovik.client.ProviderLoginHelper;
import com.syvovik.client.R;
import com.syvovik.client.pubnub.PubnubBroadcastReceiver;
import com.syvovik.client.viewmodel.BaseActivity;
import com.syvovik.client.viewmodel.BoxFlowManager;
import com.syvovik.client.viewmodel.navigator.ComparatorFactory.SortCriteria;
import com.syvovik.client.widget.AnchoredPopupMenu;
import com.syvovik.client.widget.SyvoVikDialog;
import com.syvovik.client.widget.StateListener;
import com.syvovik.client.widget.dialog.BasicDialog;
import com.syvovik.logic.application.ApplicationsManager;
import com.syvovik.logic.application.OpenLatchState;
import com.syvovik.logic.filesystem.ContentListing;
import com.syvovik.logic.filesystem.FileSystemManager;
import com.syvovik.logic.filesystem.model.Directory;
import com.syvovik.logic.filesystem.model.File;
import com.syvovik.logic.filesystem.model.RecentFile;
import com.syvovik.logic.filesystem.model.StorageProvider;
import com.syvovik.logic.user.UserSession;
import com.syvovik.logic.vab.VabApplication;

import callback.RequestCallback;
import imaging.ImageLoader;
import logging.Logger;
import analytics.Analytics;
import context.AppContext;
import tasks.BackgroundTask;
import tasks.ListStorageProvidersRequest;
import tasks.NetworkQueue;
import tasks.OpenFileTask;
import tasks.OpenRecentFileTask;
import tasks.RecentFilesTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the long-click and touch listener of the content container, and registers itself in
 * onCreate as the listener that NavigatorState reports loading, navigation and edit-bar changes
 * to.
 */
public class FileNavigatorActivity extends BaseActivity implements View.OnLongClickListener, View.OnTouchListener, NavigatorListener {

	static final Logger logger = Logger.getLogger(FileNavigatorActivity.class);

	/**
	 * Created in onCreate, then released and set to null in onDestroy. The three layouts and the
	 * edit bar controller receive this same instance, so its fields carry the sort order, view
	 * mode, touch point, open latch and open task between them.
	 */
	public NavigatorState navigatorState;

	PathView pathView;
	/**
	 * Holds the stop-loading popup while it is shown. cancelFileOpening dismisses it and clears
	 * the field, and onStop dismisses it.
	 */
	PopupWindow popupWindow;
	Button buttonDirBrowser;
	Button buttonSyvoVik;
	Button buttonApps;
	Button buttonRefresh;
	Button buttonLeft;
	Button buttonRight;
	Button buttonOptions;
	private Button buttonOpen;
	private Button buttonHome;
	/**
	 * Last dialog built by the new-file or new-folder flow. onPause and onStop dismiss it, so it
	 * does not outlive the visible screen.
	 */
	SyvoVikDialog dialog;
	/**
	 * Set in the Box flow only when the registered Box provider's account matches the incoming
	 * user name. Together with boxFlowActive, it lets onResume open the Box file at once instead
	 * of signing in first.
	 */
	protected boolean boxSelected;
	/**
	 * Set by onActivityResult for request codes 111 and 222. The next onResume clears it and
	 * switches view mode without animation.
	 */
	private boolean returnedFromActivity;

	/**
	 * Registered for the "pubnub" action in onResume and unregistered in onPause, so it only
	 * receives broadcasts between those two calls.
	 */
	private PubnubBroadcastReceiver pubnubReceiver = new PubnubBroadcastReceiver(this);
	/**
	 * Kept so onPause can cancel a listing that is still running when the screen leaves the
	 * foreground.
	 */
	private BackgroundTask<ContentListing, Void, RequestCallback<ContentListing>> listTask;

	/**
	 * Hidden in onPause, onStop and onBackPressed whenever it exists.
	 */
	RecentFilesPopup recentFilesPopup;
	/**
	 * Header background that currently marks the sort column. moveSelectionTo moves it from column
	 * to column and, in list mode, animates the move from its old column.
	 */
	View selectedView;
	/**
	 * One of the three layouts below, chosen by switchViewMode. Sort changes go to its adapter,
	 * and the edit bar controller follows it.
	 */
	NavigatorLayout currentLayout;
	private ListViewLayout listLayout;
	private GridViewLayout gridLayout;
	private FlowViewLayout flowLayout;

	/**
	 * Holds the current layout's primary and secondary views, so that a new listing can slide in
	 * over the old one in animateFlip.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * Has a single page, the flipper, which setupPager wraps in a new adapter each time the view
	 * mode changes.
	 */
	private ViewPager viewPager;
	private PagerViewAdapter pagerAdapter;

	private EditBarController editBarController;

	private View toolbarView;

	private ImageView highlightView;

	/**
	 * Becomes true in onResume when the Box provider is already registered. Only then can the
	 * direct open of the Box file happen.
	 */
	private boolean boxFlowActive;

	/**
	 * Per-column highlight backgrounds that moveSelectionTo shows, hides or animates to match the
	 * sort column.
	 */
	private View nameBackground;
	private View sizeBackground;
	private View dateBackground;
	private View typeBackground;
	long lastUpdateTime;

	/**
	 * Direction passed to animateFlip. FORWARD shows the next flipper child and BACK shows the
	 * previous one.
	 */
	public enum AnimType {
		FORWARD, BACK
	}

	/**
	 * Disables the tapped view while the recent-files request runs on the network queue. The
	 * callback is given both the activity and the view.
	 */
	void showRecentFiles(View view) {
		view.setEnabled(false);
		BackgroundTask task = new RecentFilesTask();
		task.setCallback(new RecentFilesCallback(this, this, view));
		NetworkQueue.getInstance().execute(task, this);
	}

	/**
	 * Tapping the column already in use only flips the direction and re-sorts the adapter. Tapping
	 * another column resets the order to ascending and goes through applySortCriteria, which also
	 * recolours the header text. For example, NAME ascending becomes NAME descending when NAME is
	 * tapped again, and becomes DATE ascending when DATE is tapped.
	 */
	void onSortHeaderClicked(SortCriteria criteria) {
		if (navigatorState.sortCriteria == criteria) {
			navigatorState.sortAscending = !navigatorState.sortAscending;
			updateSortIndicators();
			currentLayout.getAdapter().setSortCriteria(navigatorState.sortCriteria);
			currentLayout.getAdapter().notifyDataSetChanged();
		} else {
			navigatorState.sortAscending = true;
			applySortCriteria(criteria);
		}
	}

	/**
	 * Disables the view while the open request runs, then hands the request to the network queue
	 * with a callback that is given the view back.
	 */
	void openRecentFile(RecentFile file, View view) {
		view.setEnabled(false);
		BackgroundTask task = new OpenRecentFileTask(file.getVabId(), file.getUri());
		task.setCallback(new OpenRecentFileCallback(this, this, view));
		networkQueue.execute(task, this);
	}

	/**
	 * Builds the name prompt for a new file of the chosen application. The target directory is
	 * fixed at the moment the dialog opens, and the create callback receives that same directory.
	 */
	void showNewFileDialog(VabApplication application) {
		Directory directory = getCurrentDirectory();
		CancelNewFileCallback cancelCallback = new CancelNewFileCallback(this);
		CreateNewFileCallback createCallback = new CreateNewFileCallback(this, application, directory);
		dialog = BasicDialog.create("New " + application.getName() + " File",
				"File to be saved in > " + directory.getName(), 1, "Cancel", cancelCallback, "New", createCallback);
		// The limit comes from the root storage provider. A limit of 255 and a four-character
		// default extension leave 255 − 4 − 1 = 250 characters. Without a root the limit is 250.
		Directory root = AppContext.getInstance().getFileSystem().getRoot();
		// leave room for the default extension and its dot
		int maxLength = root != null
				? ((StorageProvider) root).getmaxFilenameSize() - application.getDefaultExtension().length() - 1
				: 250;
		dialog.setMaxLength(maxLength);
		DialogManager.getInstance().show(dialog, true, this);
	}

	/**
	 * Builds a vertical popup with one row per installed application. A one-pixel grey padding
	 * around the rows forms a border. Each row's click listener holds the menu and the
	 * application, and the highlight moves under the Apps button first.
	 */
	void showAppsMenu() {
		moveHighlightTo(buttonApps);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = new LinearLayout(this);
		AnchoredPopupMenu menu = new AnchoredPopupMenu(this, layout);
		menu.setListener(new AppsMenuDismissListener(this));
		int padding = DisplayUtils.dpToPx(1);
		layout.setPadding(padding, 0, padding, padding);
		layout.setBackgroundColor(Color.GRAY);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Each row shows the application icon, loaded asynchronously at the configured icon size,
		// and the bold name. The description line stays hidden.
		for (VabApplication application : AppContext.getInstance().getApplicationsManager().getApplications()) {
			View item = inflater.inflate(R.layout.syvovik_menu_item, null);
			ImageView icon = (ImageView) item.findViewById(R.id.itemImage);
			ImageLoader.getInstance().loadImage(application.getIconName(),
					getResources().getInteger(R.integer.icon_size), this, icon, new IconLoadedListener(this, icon));
			TextView heading = (TextView) item.findViewById(R.id.heading);
			heading.setText(application.getName());
			heading.setTypeface(FontManager.getBoldTypeface());
			heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			TextView description = (TextView) item.findViewById(R.id.description);
			description.setVisibility(View.GONE);
			description.setTypeface(FontManager.getRegularTypeface());
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			item.setOnClickListener(new AppItemClickListener(this, menu, application));
			layout.addView(item);
		}
		menu.show(buttonApps);
	}

	/**
	 * Moves the toolbar highlight under its button before the menu opens, in the same way as the
	 * Apps and view-mode buttons.
	 */
	void showSyvoVikMenu() {
		moveHighlightTo(buttonSyvoVik);
		new SyvoVikMenu().show(this, new SyvoVikMenuListener(this), buttonSyvoVik);
	}

	/**
	 * While an open is in progress (a latch exists and has not been cancelled), the stop-loading
	 * dialog appears instead of a view change. Otherwise the mode advances to the next one, the
	 * sort indicators refresh for the new mode, and the layouts rebuild without animation.
	 */
	void switchToNextViewMode() {
		if (navigatorState.openLatch != null && !navigatorState.openLatch.isCancelled()) {
			showStopLoadingDialog(null);
		} else {
			moveHighlightTo(buttonDirBrowser);
			ViewMode nextViewMode = ViewMode.getNextViewMode(navigatorState.getViewMode());
			navigatorState.setViewMode(nextViewMode);
			updateSortIndicators();
			switchViewMode(nextViewMode, false);
		}
	}

	/**
	 * Wires views and listeners only. Content loading and any file opening wait until onResume,
	 * which calls switchViewMode and so setupPager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// The state object is created and given its listener before any view or layout refers to
		// it. Opening starts out false, so back and view switching work at once.
		navigatorState = new NavigatorState();
		navigatorState.setListener(this);
		navigatorState.setOpening(false);

		RelativeLayout cloudOnbuttons = (RelativeLayout) findViewById(R.id.syvoVikButtons);
		cloudOnbuttons.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));

		PageChangeListener simpleOnPageChangeListener = new PageChangeListener(this);

		viewPager = new NavigatorViewPager(this, simpleOnPageChangeListener);
		viewFlipper = new ViewFlipper(this);

		pathView = (PathView) findViewById(R.id.editTextPath);

		toolbarView = findViewById(R.id.linearLayout3);
		LinearLayout linearLayoutContainer = (LinearLayout) findViewById(R.id.linearLayoutContainer);
		linearLayoutContainer.setBackgroundColor(getResources().getColor(R.color.grean_syvovik));
		linearLayoutContainer.setOnLongClickListener(this);
		linearLayoutContainer.setOnTouchListener(this);

		// The progress bar is kept on the shared state, so that task callbacks and
		// cancelFileOpening can show or hide it.
		navigatorState.progressBar = (ProgressBar) findViewById(R.id.progressBar);
		navigatorState.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.file_navigator_refresh_bg));

		buttonDirBrowser = (Button) findViewById(R.id.buttonDirBrowser);
		buttonSyvoVik = (Button) findViewById(R.id.buttonSyvoVik);
		buttonApps = (Button) findViewById(R.id.buttonApps);
		highlightView = (ImageView) findViewById(R.id.green_highlight);

		// Restores the sort column from the ordinal that onStop saves, and the direction from the
		// saved flag.
		AppSettings settings = SyvoVikApplication.getInstance().getCache();
		navigatorState.sortCriteria = ComparatorFactory.SortCriteria.getByValue(settings.getSortCriteria());
		navigatorState.sortAscending = settings.isSortAscending();

		moveHighlightTo(buttonDirBrowser);

		pathView.setActivity(this);
		pathView.setListener(new PathViewListener(this));

		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new RefreshClickListener(this));

		buttonHome = (Button) findViewById(R.id.buttonHome);
		buttonHome.setOnClickListener(new HomeClickListener(this));

		buttonOpen = (Button) findViewById(R.id.buttonOpen);
		buttonOpen.setOnClickListener(new OpenClickListener(this));

		buttonLeft = (Button) findViewById(R.id.buttonLeft);
		buttonLeft.setOnClickListener(new LeftClickListener(this));

		buttonRight = (Button) findViewById(R.id.buttonRight);
		buttonRight.setOnClickListener(new RightClickListener(this));

		buttonOptions = (Button) findViewById(R.id.buttonOptions);
		buttonOptions.setOnClickListener(new OptionsClickListener(this));

		buttonApps.setOnClickListener(new AppsClickListener(this));

		buttonSyvoVik.setOnClickListener(new SyvoVikClickListener(this));

		buttonDirBrowser.setOnClickListener(new DirBrowserClickListener(this));

		View header = findViewById(R.id.headerView);
		View background = findViewById(R.id.background);
		nameBackground = background.findViewById(R.id.nameBG);
		sizeBackground = background.findViewById(R.id.sizeBG);
		dateBackground = background.findViewById(R.id.dateBG);
		typeBackground = background.findViewById(R.id.typeBG);

		((TextView) header.findViewById(R.id.name)).setTypeface(FontManager.getRegularTypeface());
		((TextView) header.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		((TextView) header.findViewById(R.id.size)).setTypeface(FontManager.getRegularTypeface());
		((TextView) header.findViewById(R.id.size)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		((TextView) header.findViewById(R.id.date)).setTypeface(FontManager.getRegularTypeface());
		((TextView) header.findViewById(R.id.date)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		((TextView) header.findViewById(R.id.type)).setTypeface(FontManager.getRegularTypeface());
		((TextView) header.findViewById(R.id.type)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		// Each column cell is tagged with its SortCriteria, and all four share
		// headerClickListener. That listener is a field initializer, so it is already set when
		// onCreate runs even though its declaration comes further down the class.
		View nameView = header.findViewById(R.id.nameLayout);
		nameView.setTag(SortCriteria.NAME);
		nameView.setOnClickListener(headerClickListener);

		View sizeView = header.findViewById(R.id.sizeLayout);
		sizeView.setTag(SortCriteria.SIZE);
		sizeView.setOnClickListener(headerClickListener);

		View dateView = header.findViewById(R.id.dateLayout);
		dateView.setTag(SortCriteria.DATE);
		dateView.setOnClickListener(headerClickListener);

		View typeView = header.findViewById(R.id.typeLayout);
		typeView.setTag(SortCriteria.TYPE);
		typeView.setOnClickListener(headerClickListener);

		// Runs before the layouts exist. It only touches header views and the column backgrounds.
		updateSortIndicators();

		navigatorState.setActivity(this);

		// The three layouts share the same state and stateListener, each with its own
		// NavigationCallback. stateListener is also a field initializer and is set before onCreate
		// runs.
		listLayout = new ListViewLayout(navigatorState, new NavigationCallback(this), stateListener );

		gridLayout = new GridViewLayout(navigatorState, new NavigationCallback(this), stateListener );

		flowLayout = new FlowViewLayout(navigatorState, new NavigationCallback(this), stateListener );

		// List is the starting layout. onResume then switches to the mode saved in the cache.
		currentLayout = listLayout;

		editBarController = new EditBarController(currentLayout, stateListener, navigatorState, findViewById(R.id.editBar) );
	}

	/**
	 * Looked up on every call. Its alpha is set to 0 to hide the listing while a file opens, and
	 * back to 1 once the open is abandoned or fails.
	 */
	final ViewGroup getContentContainer() {
		return (ViewGroup) findViewById(R.id.contentContainer);
	}

	@Override
	public final boolean shouldRunOnResume() {
		return true;
	}

	/**
	 * Cleaning up during activity life cycle
	 */
	@Override
	public void onPause() {

		// Cancelling here keeps a late listing result from arriving while the screen is in the
		// background.
		if (listTask != null) {
			listTask.cancel();
		}

		if (recentFilesPopup != null) {
			recentFilesPopup.hide();
		}

		if (dialog != null)
			dialog.dismiss();

		// Balances the registration in onResume, which happens before that method's early return,
		// so there is always a receiver to remove.
		unregisterReceiver(pubnubReceiver);

		super.onPause();
	}

	/**
	 * Cleaning up during activity life cycle
	 */
	@Override
	public void onDestroy() {

		navigatorState.release();
		navigatorState = null;

		// Clearing the intent, the Box flow, the network queue and the image cache keeps none of
		// them pointing back to this screen after it is destroyed.
		this.setIntent(null);
		BoxFlowManager.getInstance().reset();
		NetworkQueue.getInstance().clear();
		ImageLoader.getInstance().clear();
		System.gc();

		super.onDestroy();
	}

	/**
	 * Resets the toolbar and layout, then picks one start-up path. An ACTION_VIEW-style intent
	 * that was not relaunched from history opens the given local file. An active Box flow signs in
	 * to Box or attaches it, then opens the Box file. Otherwise a file saved by onStop is reopened
	 * if it is under six minutes old. Finally, the current user is added to the cached user list.
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Registered before the screen-state check, so the unregister in onPause always has a
		// matching registration.
		registerReceiver(pubnubReceiver, new IntentFilter("pubnub"));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// With the screen off or state being restored, nothing is reloaded and no intent is
		// consumed. The intent stays set for a later resume.
		if (!pm.isScreenOn() || isRestoringState()) {
			return;
		}

		logger.debug("FileNavigatorFragment refresh method.");

		SyvoVikApplication app = (SyvoVikApplication) getApplication();

		// Enables the navigation buttons and shows the content. The intent and Box branches below
		// may hide them again while a file opens.
		updateNavigationButtons(true);
		getContentContainer().setAlpha(1f);

		ViewMode mode = app.getCache().getViewMode();
		boolean animate = true;
		if (returnedFromActivity) {
			returnedFromActivity = false;
			animate = false;
		}

		switchViewMode(mode, animate);

		// Clears the back and forward links of the current history entry, so history navigation
		// restarts from here.
		PathHistory pathHistory = navigatorState.pathHistory;
		pathHistory.current.backEntry = null;
		pathHistory.current.forwardEntry = null;

		pathView.refresh();
		updateButtonStates();
		applySortCriteria(navigatorState.sortCriteria);

		// hiding refresh bar
		OpenFileTask fileListTask = navigatorState.openFileTask;
		// The progress bar stays visible only while an open task is still running.
		if (fileListTask == null || fileListTask.isCancelled() || fileListTask.isFinished()) {
			navigatorState.progressBar.setVisibility(View.GONE);
		}

		Intent data = this.getIntent();
		UserSession sess = AppContext.getInstance().getUserSession();

		// Only an intent flagged "ActionView" counts. The history check stops a relaunch from the
		// recents list from opening the same file a second time.
		if (data != null && data.getBooleanExtra("ActionView", false)
				&& ((data.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {
			logger.info("Entering sdcard flow.");
			getContentContainer().setAlpha(0f);
			String localFileUri = getIntent().getStringExtra("FilePath");
			String fileName = getIntent().getStringExtra("FileTitle");
			if (localFileUri != null) {
				logger.info("local file :" + localFileUri);
				ApplicationsManager appManager = AppContext.getInstance().getApplicationsManager();
				// The application is chosen by file name. No match shows the unsupported-file
				// error and restores the listing.
				VabApplication app2 = appManager.getApplicationForFile(fileName);

				if (app2 != null) {

					// Any file already open is invalidated before a new open starts.
					if (AppContext.getInstance().getApplicationsManager().getOpenFile() != null) {
						logger.info("Opening file from SDcard. Invalidating previous opened file.");
						AppContext.getInstance().getApplicationsManager().invalidateOpenFile();
					}
					// The same order is used for every open: a new latch, a task tied to that
					// latch, prepareOpening on the state, the callback, and then execution on the
					// queue.
					navigatorState.openLatch = new OpenLatchState();
					navigatorState.openFileTask = new OpenFileTask(app2, localFileUri, fileName, navigatorState.openLatch);
					navigatorState.prepareOpening();
					navigatorState.openFileTask.setCallback(new NavigationCallback(FileNavigatorActivity.this));

					// executing actual task
					NetworkQueue.getInstance().execute(navigatorState.openFileTask, this);
				} else {
					ErrorDialog.show(getResources().getString(R.string.unsupported_file_error), null, this);
					getContentContainer().setAlpha(1f);
				}
			}

			// every intent is consumed only once
			this.setIntent(null);
		}

		else if (boxFlow.isActive()) {
			// The container is hidden, navigation is disabled and the path is hidden until the Box
			// file opens or the flow is abandoned.
			logger.info("Entering Box flow.");
			getContentContainer().setAlpha(0f);
			updateNavigationButtons(false);
			pathView.setVisible(false);
			OneCloudData data2 = this.getIntent().getParcelableExtra("one_cloud_data");
			try {
				String username = data2.getUsername();

				StorageProvider box = findBoxProvider();
				if (box != null) {
					logger.debug("Box found: " + box);
					Runnable openFileRunnable = new BoxLoginRunnable(this, box, username, data2);

					// A registered provider whose account matches the user name (case-insensitive)
					// is attached directly. A different account, or an unregistered provider, goes
					// through login with a runnable that carries the Box data.
					if (box.isRegistered()) {
						boxFlowActive = true;
						// Provider already added, check associated account
						if (box.getAccountName().equalsIgnoreCase(username)) {
							attachProvider(box);
							boxSelected = true;
						} else {
							connectProvider(box, openFileRunnable);
						}
					} else {
						connectProvider(box, openFileRunnable);
					}
				} else {
					// With no Box provider present, the flow ends and the normal listing loads
					// with the cache cleared.
					BoxFlowManager.setActive(false);
					loadFileList(true, null);
					getContentContainer().setAlpha(1f);
					updateNavigationButtons(true);
				}

				// True only on the registered, matching-account path. The login path relies on its
				// runnable instead.
				if (boxFlowActive && boxSelected) {
					this.openBoxFile(data2);
				}

			} catch (NoSuchMethodException e) {
				// Any NoSuchMethodException from the Box data ends the flow, restores the screen
				// and shows the exception message as a toast.
				logger.error("Caught exception. Abandoning Box flow");
				BoxFlowManager.setActive(false);
				getContentContainer().setAlpha(1f);
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				updateNavigationButtons(true);
			}
			// every intent is consumed only once
			this.setIntent(null);
		}

		else {
			// Reached when neither an intent nor the Box flow applies. The file that onStop saved
			// while its open was in progress is restarted here.
			logger.debug("Checking for persisted file metadata.");

			AppSettings cache2 = SyvoVikApplication.getInstance().getCache();
			File previouslyOpenFile = cache2.getOpenFile();

			if (previouslyOpenFile != null) {
				logger.debug("Previous file metadata was found. Checking for expiry.");
				long curTime = System.currentTimeMillis();
				long filetime = cache2.getOpenFileTime();
				// A stored time of -1 counts as now, so the difference is 0 minutes and the file
				// reopens.
				if (filetime == -1) {
					filetime = curTime;
				}

				// The age is in whole minutes, truncated. A file saved 5 minutes 50 seconds ago
				// gives 5 and reopens; one saved 6 minutes ago gives 6 and is skipped.
				long dif = TimeUnit.MILLISECONDS.toMinutes(curTime - filetime);

				if (dif < 6) {
					logger.debug("Openning previous file: " + previouslyOpenFile);
					getContentContainer().setAlpha(0f);

					navigatorState.openLatch = new OpenLatchState();

					// If the stop dialog was showing when the screen was left, it appears again.
					// This also pauses the new latch.
					if (SyvoVikApplication.getInstance().getCache().isStopDialogShown()) {
						this.showStopLoadingDialog(null);
					}

					// Files from the SD card are reopened by application, URI and name. Other
					// files are reopened from the stored file object.
					if (previouslyOpenFile.isFromSDCard()) {
						navigatorState.openFileTask = new OpenFileTask(previouslyOpenFile
								.getApplication(), previouslyOpenFile
								.getUri(), previouslyOpenFile.getName(), navigatorState.openLatch);
						navigatorState.prepareOpening();

					} else {
						navigatorState.openFileTask = new OpenFileTask(previouslyOpenFile,
								navigatorState.openLatch);
						navigatorState.prepareOpening();
					}

					navigatorState.openFileTask.setCallback(new NavigationCallback(FileNavigatorActivity.this));

					// executing as part of network queue
					networkQueue.execute(navigatorState.openFileTask, this);

				}

			}

		}

		// The user name is appended with a ";|;" separator only when the cached text does not
		// already contain it.
		AppSettings cache = SyvoVikApplication.getInstance().getCache();
		String users = cache.getUsers();

		String uid = sess.getUserName();
		if (!users.contains(uid)) {
			cache.setUsers(users + ";" + "|" + ";" + uid);

			// The follow-up work runs 100 ms later on the container's message queue, after the
			// current resume has finished.
			getContentContainer().postDelayed(new PostResumeRunnable(this), 100);
		}

	}

	/**
	 * Cleaning up during activity life cycle
	 */
	@Override
	public void onStop() {
		// Saves the sort column as an ordinal and the direction, which onCreate reads back.
		AppSettings cache = SyvoVikApplication.getInstance().getCache();
		cache.setSortCriteria(navigatorState.sortCriteria.ordinal());
		cache.setSortAscending(navigatorState.sortAscending);

		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		// An open that is still running (a latch exists, the state is opening and the latch is not
		// cancelled) is stored in the cache and then cancelled. onResume uses the stored file to
		// restart it within six minutes.
		if (navigatorState.openLatch != null && navigatorState.isFileOpening()
				&& !navigatorState.openLatch.isCancelled()) {
			OpenFileTask fileTask = navigatorState.openFileTask;
			SyvoVikApplication.getInstance().getCache().setOpenFile(fileTask.getFile());
			this.cancelFileOpening(null);
		}

		DialogManager manager = DialogManager.getInstance();
		manager.dismiss(dialog);

		if (recentFilesPopup != null) {
			recentFilesPopup.hide();
		}

		super.onStop();
	}

	/**
	 * Undoes everything prepareOpening and the stop dialog set up, and restores the normal
	 * browsing UI. If a runnable is given, it runs after the UI is back. Expects openLatch to be
	 * non-null.
	 */
	public final void cancelFileOpening(final Runnable runnable) {
		logger.debug("Cancelling file opening.");

		ApplicationsManager appManager = AppContext.getInstance().getApplicationsManager();
		// The cancelled flag is set before the countdown, so anything the latch releases can
		// already see that the open was cancelled.
		navigatorState.openLatch.setCancelled(true);
		navigatorState.openLatch.getLatch().countDown();
		// The application manager's side of the cancel runs as a separate task.
		new CancelOpenTask(this, appManager).execute();

		navigatorState.setOpening(false);
		pathView.setVisible(true);

		navigatorState.progressBar.setVisibility(View.GONE);

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		if (navigatorState.loadingOverlay != null) {
			navigatorState.loadingOverlay.setVisibility(View.GONE);
			navigatorState.loadingOverlay = null;
		}

		updateNavigationButtons(true);
		// Runs after updateNavigationButtons, so the forward button stays disabled even if the
		// file system reports that forward navigation is possible.
		findViewById(R.id.buttonRight).setEnabled(false);

		getContentContainer().setAlpha(1f);

		if (runnable != null) {
			runnable.run();
		}

		// Cancelling an open also ends any Box flow. That flow has nothing to return to.
		BoxFlowManager.setActive(false);

	}

	/**
	 * Enabling asks the file system whether back and forward are possible, and enables Options
	 * only outside the uploads view. Disabling turns all seven buttons off without asking.
	 */
	public final void updateNavigationButtons(boolean enable) {
		logger.debug("updateNavigationAndMenuButtons " + enable);
		buttonSyvoVik.setEnabled(enable);
		buttonApps.setEnabled(enable);
		buttonOpen.setEnabled(enable);
		buttonRefresh.setEnabled(enable);

		if (enable) {
			boolean canNavigateBack = AppContext.getInstance().getFileSystem().canGoBack();
			buttonLeft.setEnabled(canNavigateBack);

			boolean canNavigateForward = AppContext.getInstance().getFileSystem().canGoForward();
			buttonRight.setEnabled(canNavigateForward);

			boolean isGlobalFactory = AppContext.getInstance().getFileSystem().isUploads();
			buttonOptions.setEnabled(!isGlobalFactory);
		} else {
			buttonLeft.setEnabled(enable);
			buttonRight.setEnabled(enable);
			buttonOptions.setEnabled(enable);
		}
	}

	/**
	 * Same as loadFileList without animation. clearCache true skips the cache.
	 */
	public final void reloadFileList(boolean clearCache) {
		loadFileList(clearCache, null);
	}

	/**
	 * Hides the path and disables Refresh, then starts the listing of the current directory.
	 * ListingCallback receives the animation type, so the result can be shown with that flip. A
	 * null type means no flip.
	 */
	public final void loadFileList(boolean clearCache, AnimType animation) {

		// Any selection mode is left before the listing changes.
		navigatorState.setActionMode(false);

		// hiding path view while loading list
		pathView.setVisible(false);

		findViewById(R.id.buttonRefresh).setEnabled(false);

		FileSystemManager.CacheOption option;

		// true forces a fresh listing. false reuses a cached one while it is still valid.
		if (clearCache) {
			option = FileSystemManager.CacheOption.AvoidCache;
		} else {
			option = FileSystemManager.CacheOption.UseCacheIfValid;
		}

		navigatorState.setLoading(true);

		// loading file list
		listTask = new ListStorageProvidersRequest(AppContext.getInstance().getFileSystem().getCurrentDirectory(), option);
		listTask.setCallback(new ListingCallback(this, this, animation));

		logger.debug("Preparing to execute ListContentTask");
		networkQueue.execute(listTask, this);
	}

	/**
	 * Records where the finger is and returns false, so the touch is not consumed and a long click
	 * can still fire. onLongClick uses these coordinates to place its popup.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int x = (int) motionEvent.getX();
		int y = (int) motionEvent.getY();
		navigatorState.touchX = x;
		navigatorState.touchY = y;

		return false;
	}

	/**
	 * Pauses the open and resets its latch, then covers the whole display with a focusable popup
	 * offering Stop and Continue. The shown flag is saved in the cache, so onResume can show the
	 * dialog again for a restarted open. Expects openLatch to be non-null.
	 */
	private void showStopLoadingDialog(Runnable runnable) {
		logger.debug("Showing StopLoading dialog");

		navigatorState.openLatch.setPaused(true);
		navigatorState.openLatch.resetLatch();
		SyvoVikApplication.getInstance().getCache().setStopDialogShown(true);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.delete_account, null, false);

		((TextView) layout.findViewById(R.id.deleteDialog_Title)).setText(R.string.busy_title);
		((TextView) layout.findViewById(R.id.deleteDialog_Msg)).setText(R.string.busy_message);

		// The popup is sized to the full display and is focusable, so it takes input until one of
		// its buttons is pressed.
		popupWindow = new PopupWindow(layout, width, height, true);

		Button button = (Button) layout.findViewById(R.id.deleteDialog_CancelButton);
		button.setText(R.string.stop_loading);
		// Stop receives the optional runnable; Continue does not.
		button.setOnClickListener(new StopLoadingClickListener(this, runnable));

		button = (Button) layout.findViewById(R.id.deleteDialog_deleteButton);
		button.setText(R.string.continue_text);
		button.setOnClickListener(new ContinueLoadingClickListener(this));

		popupWindow.showAtLocation(findViewById(R.id.linearLayout3), Gravity.CENTER,
				0, 0);

		// The dismiss listener is attached after showAtLocation.
		popupWindow.setOnDismissListener(new PopupDismissListener(this));
	}

	/**
	 * A RelativeLayout keeps one anchor per rule, so adding both rules again replaces the previous
	 * button's anchors and the highlight lines up with the left and bottom of the new button.
	 */
	private void moveHighlightTo(Button button) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highlightView.getLayoutParams();

		params.addRule(RelativeLayout.ALIGN_LEFT, button.getId());
		params.addRule(RelativeLayout.ALIGN_BOTTOM, button.getId());

		highlightView.setLayoutParams(params);

	}

	/**
	 * Like the enabled branch of updateNavigationButtons, but it also drives Home from the same
	 * back check and leaves the other toolbar buttons unchanged.
	 */
	final void updateButtonStates() {
		boolean canAscendTree = AppContext.getInstance().getFileSystem().canGoBack();
		buttonLeft.setEnabled(canAscendTree);
		buttonHome.setEnabled(canAscendTree);

		boolean canDescendTree = AppContext.getInstance().getFileSystem().canGoForward();
		buttonRight.setEnabled(canDescendTree);

		boolean isGlobalFactory = AppContext.getInstance().getFileSystem().isUploads();
		buttonOptions.setEnabled(!isGlobalFactory);
	}

	/**
	 * Rebuilds the content area for the current layout. The container and flipper are emptied, the
	 * layout's two views go into the flipper, and the flipper becomes the single page of a new
	 * pager adapter. A listing with the cache cleared then starts, with a forward flip when
	 * animation is true.
	 */
	private void setupPager(boolean animation) {
		LinearLayout layout = ((LinearLayout) findViewById(R.id.linearLayoutContainer));

		layout.removeAllViews();
		viewFlipper.removeAllViews();

		viewFlipper.addView(currentLayout.getPrimaryView());
		viewFlipper.addView(currentLayout.getSecondaryView());

		LinkedList<View> viewList = new LinkedList<View>();
		viewList.add(viewFlipper);
		pagerAdapter = new PagerViewAdapter(viewList);
		viewPager.setAdapter(pagerAdapter);
		layout.addView(viewPager);

		viewFlipper.setInAnimation(this, R.anim.push_right_in);
		viewFlipper.setOutAnimation(this, R.anim.push_left_out);
		findViewById(R.id.linearLayout1).invalidate();

		// Also refresh
		if (animation) {
			loadFileList(true, AnimType.FORWARD);
		} else {
			this.loadFileList(true, null);
		}

	}

	/**
	 * When the file system is in the uploads view, the returned directory has its name set to
	 * "Uploads". Otherwise the directory's own name is set again on the same object.
	 */
	static Directory getCurrentDirectory() {
		String dirName = AppContext.getInstance().getFileSystem().isUploads() ? "Uploads"
				: AppContext.getInstance().getFileSystem().getCurrentDirectory().getName();

		Directory dir = AppContext.getInstance().getFileSystem().getCurrentDirectory();
		dir.setName(dirName);
		return dir;
	}

	/**
	 * Creates and opens a new file through the same latch, prepareOpening, callback and queue
	 * sequence as the other opens, using the name and directory chosen in the dialog.
	 */
	final void createNewFile(String name, VabApplication app, Directory dir) {
		logger.debug("Creating new file: " + name);

		navigatorState.openLatch = new OpenLatchState();
		navigatorState.openFileTask = new OpenFileTask(app, name, navigatorState.openLatch, dir);

		navigatorState.prepareOpening();
		navigatorState.openFileTask.setCallback(new NavigationCallback(this));

		// executing as part of network queue
		networkQueue.execute(navigatorState.openFileTask, this);
	}

	/**
	 * Stores the criterion, refreshes the arrows, shows the active column in white and the others
	 * in grey, then re-sorts the adapter if the layout has one yet. The direction is left
	 * unchanged.
	 */
	private void applySortCriteria(SortCriteria newCriteria) {
		navigatorState.sortCriteria = newCriteria;
		updateSortIndicators();

		View header = findViewById(R.id.headerView);

		((TextView) header.findViewById(R.id.name)).setTextColor(newCriteria == SortCriteria.NAME ? Color.WHITE : Color.GRAY);
		((TextView) header.findViewById(R.id.date)).setTextColor(newCriteria == SortCriteria.DATE ? Color.WHITE : Color.GRAY);
		((TextView) header.findViewById(R.id.size)).setTextColor(newCriteria == SortCriteria.SIZE ? Color.WHITE : Color.GRAY);
		((TextView) header.findViewById(R.id.type)).setTextColor(newCriteria == SortCriteria.TYPE ? Color.WHITE : Color.GRAY);

		FileListAdapter adapter = currentLayout.getAdapter();

		if (adapter != null) {
			adapter.setSortCriteria(navigatorState.sortCriteria);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears all four arrows, then draws an ascending or descending arrow only on the active
	 * column and moves the column highlight there.
	 */
	final void updateSortIndicators() {
		View header = findViewById(R.id.headerView);

		header.findViewById(R.id.nameImage).setBackgroundDrawable(null);
		header.findViewById(R.id.sizeImage).setBackgroundDrawable(null);
		header.findViewById(R.id.dateImage).setBackgroundDrawable(null);
		header.findViewById(R.id.typeImage).setBackgroundDrawable(null);

		if (navigatorState.sortCriteria == SortCriteria.NAME) {
			this.moveSelectionTo(nameBackground);
			if (navigatorState.sortAscending) {
				header.findViewById(R.id.nameImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_asc);
			} else {
				header.findViewById(R.id.nameImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_desc);
			}
		} else if (navigatorState.sortCriteria == SortCriteria.DATE) {
			this.moveSelectionTo(dateBackground);
			if (navigatorState.sortAscending) {
				header.findViewById(R.id.dateImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_asc);
			} else {
				header.findViewById(R.id.dateImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_desc);
			}
		} else if (navigatorState.sortCriteria == SortCriteria.SIZE) {
			this.moveSelectionTo(sizeBackground);
			if (navigatorState.sortAscending) {
				header.findViewById(R.id.sizeImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_asc);
			} else {
				header.findViewById(R.id.sizeImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_desc);
			}
		}

		else if (navigatorState.sortCriteria == SortCriteria.TYPE) {
			this.moveSelectionTo(typeBackground);
			if (navigatorState.sortAscending) {
				header.findViewById(R.id.typeImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_asc);
			} else {
				header.findViewById(R.id.typeImage).setBackgroundResource(
						R.drawable.sort_bar_arrow_desc);
			}
		}
	}

	/**
	 * Outside list mode, the highlight is only recorded and made invisible. In list mode, the
	 * first selection or a repeat of the same column is shown directly. A change of column
	 * animates the old highlight across to the new one, and AnimationEndListener completes the
	 * switch when it ends.
	 */
	private void moveSelectionTo(View view) {
		if (navigatorState.getViewMode() != ViewMode.LIST) {
			selectedView = view;
			selectedView.setVisibility(View.INVISIBLE);
		}

		else if (selectedView == null || selectedView == view) {
			selectedView = view;
			view.setVisibility(View.VISIBLE);
		} else {
			int[] i = new int[2];
			int[] e = new int[2];

			// Width ratio of the new column to the old one. For example, moving from a 100-pixel
			// column to a 150-pixel one scales by 1.5.
			float scalePercentageWidthDomText = (view.getWidth() * 1.0f / selectedView
					.getWidth());

			selectedView.getLocationOnScreen(i);
			int initPos = i[0];

			view.getLocationOnScreen(e);
			int endPos = e[0];

			AnimationSet set = new AnimationSet(true);

			// Horizontal shift between the two columns' screen positions. For example, from x = 40
			// to x = 200 the highlight moves by 160.
			Animation mMoveAnimation = new TranslateAnimation(0, (endPos - initPos), 0, 0);
			mMoveAnimation.setAnimationListener(new AnimationEndListener(this, view));

			float fromDeltaW = 1.0f;
			float toDeltaW = scalePercentageWidthDomText;
			float fromDeltaH = 1.0f;
			float toDeltaH = 1.0f;
			float pivotX = 0;
			float pivotY = 0;

			// Scaling from the left edge (pivot 0) keeps the left side in line with the
			// translation. Height stays unchanged, and both parts last 200 ms.
			Animation scale = new ScaleAnimation(fromDeltaW, toDeltaW, fromDeltaH, toDeltaH,
					pivotX, pivotY);

			scale.setDuration(200);
			mMoveAnimation.setDuration(200);
			set.addAnimation(scale);
			set.addAnimation(mMoveAnimation);

			selectedView.startAnimation(set);
		}
	}

	/**
	 * Stores the new intent, so the next onResume treats it like a launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		this.setIntent(intent);
	}

	/**
	 * Returns the first provider named "box" (case-insensitive), or null if there is none.
	 */
	static StorageProvider findBoxProvider() {

		StorageProvider ret = null;
		for (StorageProvider provider : AppContext.getInstance().getProvidersManager().getProviders()) {
			if (provider.getName().equalsIgnoreCase("box")) {
				ret = provider;
				break;
			}
		}

		return ret;
	}

	/**
	 * Clears the file system and then sets the Box provider, so the refresh lists from the Box
	 * root.
	 */
	private void attachProvider(final StorageProvider provider) {
		AppContext.getInstance().getFileSystem().clear();
		AppContext.getInstance().getFileSystem().setProvider(provider);

		navigatorState.refresh(true);

	}

	/**
	 * Starts provider login. The runnable that opens the Box file is passed along to the helper.
	 */
	private void connectProvider(StorageProvider box, Runnable openFileRunnable) {
		ProviderLoginHelper helper = new ProviderLoginHelper();
		helper.login(box, this, new ProviderConnectCallback(this), openFileRunnable);
	}

	/**
	 * Opens the Box file named in the OneCloud data, using the application matched by file name.
	 * An unknown type shows the unsupported-file error. A NoSuchMethodException ends the Box flow
	 * and restores the screen, as in onResume.
	 */
	private void openBoxFile(OneCloudData data2) {
		try {

			String fileName = data2.getFileName();
			long fileId = data2.getFileId();
			logger.info("Box file :" + fileId);

			VabApplication app = AppContext.getInstance().getApplicationsManager().getApplicationForFile(fileName);

			if (app != null) {
				if (AppContext.getInstance().getApplicationsManager().getOpenFile() != null) {
					logger.info("Opening file from Box app. Invalidating previous opened file.");
					AppContext.getInstance().getApplicationsManager().invalidateOpenFile();
				}
				navigatorState.openLatch = new OpenLatchState();
				// Folder and file ids are passed as strings, together with the folder path and
				// file name.
				navigatorState.openFileTask = new OpenFileTask(app, data2.getFolderPath(), String.valueOf(data2.getFolderId()),
						String.valueOf(fileId), fileName, navigatorState.openLatch);

				navigatorState.prepareOpening();
				navigatorState.openFileTask.setCallback(new NavigationCallback(this));

				// executing as part of network queue
				NetworkQueue.getInstance().execute(navigatorState.openFileTask, this);

			} else {
				ErrorDialog.show(getResources().getString(R.string.unsupported_file_error), null, this);
				getContentContainer().setAlpha(1f);
			}

		} catch (NoSuchMethodException e) {

			BoxFlowManager.setActive(false);
			logger.error("Caught exception. Abandoning Box flow.");
			getContentContainer().setAlpha(1f);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			updateNavigationButtons(true);
		}
	}

	// HEADER CLICK LISTENER
	private View.OnClickListener headerClickListener = new HeaderClickListener(this);

	/**
	 * Points currentLayout at the chosen mode's layout, rebuilds the pager around it, and shows
	 * that mode's icon on the view-mode button. The edit bar then follows the new layout, and the
	 * change is logged with the mode's name.
	 */
	private void switchViewMode(ViewMode mode, boolean animation) {
		switch (mode) {
		case LIST:

			currentLayout = listLayout;
			setupPager(animation);
			buttonDirBrowser.setBackgroundResource(R.drawable.android_menubar_button_listview_xml);

			break;
		case GRID:
			currentLayout = gridLayout;
			setupPager(animation);

			buttonDirBrowser.setBackgroundResource(R.drawable.android_menubar_button_iconview_xml);

			break;
		case FLOW:

			currentLayout = flowLayout;
			setupPager(animation);

			buttonDirBrowser.setBackgroundResource(R.drawable.android_menubar_button_flowview_xml);

			break;
		}

		editBarController.setLayout(currentLayout);
		HashMap<String, String> extraData = new HashMap<String, String>();
		extraData.put("view_type", String.valueOf(mode));
		Analytics.getInstance().logEvent("Change View Type", extraData);
	}

	/**
	 * Outside edit mode, shows a context popup at the last touch point recorded by onTouch, built
	 * from the context item and the history entries. Returns false, so the long click is not
	 * consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (!navigatorState.isInEditMode()) {
			new AnchoredPopupMenu(this, navigatorState.contextItem, navigatorState.pathHistory.getEntries(), null)
					.show(view, navigatorState.touchY, navigatorState.touchX,
							AppContext.getInstance().getFileSystem().isUploads());
		}

		return false;
	}

	/**
	 * The update is posted with runOnUiThread, so it runs on the main thread. Nothing is done
	 * before a layout exists.
	 */
	@Override
	public final void onLoadingChanged(boolean loading) {

		if (currentLayout != null) {
			runOnUiThread(new LoadingStateRunnable(this, loading));
		}
	}

	@Override
	public final void setNavigationEnabled(boolean enable) {
		this.updateNavigationButtons(enable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logger.debug("FileNavigatorActivity onConfigurationChanged()");

	}

	/**
	 * reloadContent lets the caller choose whether to skip the cache and uses no flip. loadContent
	 * below always allows the cache and passes the flip direction.
	 */
	@Override
	public final void reloadContent(boolean clearCache) {
		loadFileList(clearCache, null);
	}

	@Override
	public final void loadContent(AnimType animType) {
		loadFileList(false, animType);
	}

	/**
	 * The number of selected items goes straight to the edit bar.
	 */
	@Override
	public final void updateEditBar(int col) {
		editBarController.setSelectionCount(col);

	}

	/**
	 * Builds the name prompt for a new folder in the current directory, with create and cancel
	 * callbacks.
	 */
	@Override
	public final void showNewFolderDialog() {

		CancelFolderCallback negativeCallback = new CancelFolderCallback(this);
		CreateFolderCallback positiveCallback = new CreateFolderCallback(this);

		dialog = BasicDialog.create("New Folder", "Folder to be saved in > "
				+ AppContext.getInstance().getFileSystem().getCurrentDirectory().getName(),
				1, "Cancel", negativeCallback, "New", positiveCallback);

		StorageProvider provider = (StorageProvider) AppContext.getInstance().getFileSystem().getRoot();
		// Folder names get the provider's full limit, since no extension is added; without a root
		// provider, 250.
		int max = provider != null ? provider.getmaxFilenameSize() : 250;
		dialog.setMaxLength(max);

		DialogManager.getInstance().show(dialog, true, this);
	}

	StateListener stateListener = new ActivityStateListener(this);

	@Override
	protected final int getLayoutResource() {
		return R.layout.file_navigator;
	}

	/**
	 * While a file is opening, Back shows the stop-loading dialog. Otherwise it goes up the
	 * history with a backward flip and closes the path popup, and finishes the activity when there
	 * is no history left.
	 */
	@Override
	public void onBackPressed() {
		if (recentFilesPopup != null)
			recentFilesPopup.hide();

		if (!navigatorState.isFileOpening()) {
			// Back in history stack
			if (AppContext.getInstance().getFileSystem().canGoBack()) {
				AppContext.getInstance().getFileSystem().goBack();
				loadFileList(false, AnimType.BACK);
				if (pathView != null) {
					pathView.dismissPopup();
				}
				updateButtonStates();
			} else {
				this.finish();
			}
		} else {
			this.showStopLoadingDialog(null);
		}

	}

	/**
	 * Only request codes 111 and 222 are handled, and both mark the return so the next resume does
	 * not animate. Result codes 112 and 113 finish this screen and the Box flow. 223 returns to
	 * Box. 224 creates a file from the extras. 445 and 225 finish this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		logger.info("FileNavigatorActivity onActivityResult");

		if (requestCode == 111
				|| requestCode == 222) {
			returnedFromActivity = true;
			logger.info("FileNavigatorActivity onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
			if (resultCode == 112) {
				this.finish();
				BoxFlowManager.getInstance();
				BoxFlowManager.finishFlow(this);
			}

			else if (resultCode == 113) {
				this.finish();
				BoxFlowManager.getInstance();
				BoxFlowManager.finishFlow(this);
			}

			else if (resultCode == 223) {
				BoxFlowManager.getInstance();
				BoxFlowManager.returnToBox(this);
			}

			else if (resultCode == 224) {

				// The application and title come from the result's extras and are used with the
				// directory current at this point.
				VabApplication app = (VabApplication) intent.getExtras().get("VabApplication");

				String name = (String) intent.getExtras().get("FileTitle");
				Directory dir = FileNavigatorActivity.getCurrentDirectory();
				this.createNewFile(name, app, dir);

			}

			else if (resultCode == 445) {
				this.finish();

			}

			else if (resultCode == 225) {
				this.finish();
			}
		}

	}

	@Override
	protected final boolean isNavigatorScreen() {
		return true;
	}

	/**
	 * The toolbar and the edit bar take turns: when one is shown, the other is hidden. Values
	 * other than GONE and VISIBLE change nothing.
	 */
	@Override
	public final void onEditBarVisibilityChanged(int visibility) {
		if (visibility == View.GONE) {
			toolbarView.setVisibility(View.VISIBLE);
			editBarController.hide();
		} else if (visibility == View.VISIBLE) {
			toolbarView.setVisibility(View.GONE);
			editBarController.show();
		}
	}

	/**
	 * With two children in the flipper, showNext and showPrevious both move to the other view. The
	 * direction only chooses which side the new listing slides in from.
	 */
	public final void animateFlip(AnimType animtype) {
		if (animtype == AnimType.FORWARD) {
			viewFlipper.setInAnimation(this, R.anim.push_right_in);
			viewFlipper.setOutAnimation(this, R.anim.push_left_out);
			viewFlipper.showNext();
		} else {
			viewFlipper.setInAnimation(this, R.anim.push_left_in);
			viewFlipper.setOutAnimation(this, R.anim.push_right_out);
			viewFlipper.showPrevious();
		}
	}

	/**
	 * Hides only the path. Showing it again is left to the other code that calls
	 * pathView.setVisible(true).
	 */
	@Override
	public final void hidePath() {
		pathView.setVisible(false);

	}

}
