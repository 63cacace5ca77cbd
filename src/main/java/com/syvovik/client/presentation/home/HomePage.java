/*
 * Home screen page that shows a header and a list of home items and routes a tap on a storage
 * provider. A registered provider is put into the navigation history and the activity switches to
 * the file browser, while an unregistered one opens the authentication activity. The page builds
 * its components once the activity exists, refreshes the list from cache on each resume, and on
 * pause tells the list the page changed and may clear the activity's running background tasks.
 */
package com.syvovik.client.presentation.home;

import android.content.Intent;
import android.os.Bundle;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.filebrowser.components.list.HomeItemsListListener;
import com.syvovik.client.presentation.home.components.HomeHeaderComponent;
import com.syvovik.client.presentation.home.components.HomeListComponent;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.storageprovider.StorageProviderAuthenticationActivity;

public class HomePage  extends SlidingBasePage {
	
	private final Logger LOGGER = Logger.getInstance(HomePage.class);
	/**
	 * Created in buildLayout from onActivityCreated, which runs before onResume and onPause use
	 * it.
	 */
	private HomeListComponent listComponent;
	
	
	@Override
	public int getLayoutResId() {
		return R.layout.home_layout;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		buildLayout();
	}
	
	@Override
	public void onStart() {		
		// The notification context is set before the base onStart runs.
		EventController.getInstance().setNotificationContext(NotificationContext.FILE_BROWSER);
		super.onStart();
	}
	
	/**
	 * Builds the header and the list of home items; the list's listener sends a provider tap
	 * either to authentication or into the file browser, and the swipe callbacks do nothing.
	 */
	public void buildLayout() {
		
		LOGGER.d("buildLayout()");
		
		// header
		final HomeHeaderComponent headerComponent = new HomeHeaderComponent();
		// List
		listComponent = new HomeListComponent(getActivity(), navigationHistory.getRoot(), new HomeItemsListListener() {		
										
			@Override
			public void onSwipeNext() {
			}

			@Override
			public void onSwipeBack() {
			}

			
			/**
			 * To handle a storage provider selection
			 */
			@Override
			public void onItemSelected(GenericItem item) {
				
				GenericItem.ItemType type = item.getItemType();
				// Items other than storage providers are ignored, and this type check is what
				// guards the cast below.
				if (type == GenericItem.ItemType.STORAGE_PROVIDER) {					
					StorageProvider storageProvider = (StorageProvider) item;	
					// An unregistered provider goes to authentication through the same callback
					// the list can call directly.
					if (!storageProvider.isRegistered()) {
						onAuthProviderRequested(storageProvider);
					} 
					else {
						// navigation history: new begin history root
						navigationHistory.clearHistoryIfNewDirectory(storageProvider);
						// Appending after the conditional clear leaves the provider as the latest
						// entry in the history the file browser navigates from.
						navigationHistory.appendDirectory(storageProvider);

						activity.switchContent(FileBrowser.class);
					}
				}
			}

			@Override
			public void onAuthProviderRequested(StorageProvider storageProvider) {
				showProviderAuth(storageProvider);						
			}
		});
		
		headerComponent.buildLayout(activity);
		listComponent.buildLayout(activity); 
	}
	
	// start the authentication activity for the given provider
	private void showProviderAuth(StorageProvider provider) {
		
		LOGGER.d("showProviderAuth()");
		
		final Intent registerProvider = new Intent(activity, StorageProviderAuthenticationActivity.class);
		// The provider travels as an extra under the key storageProviderKey with request code 101;
		// onActivityResult here only passes the result on to the base class.
		registerProvider.putExtra("storageProviderKey", provider);
		startActivityForResult(registerProvider, 101);
		
	}

	
	@Override
	public void onResume() {		
		super.onResume();
		activity.setPageTitle(getString(R.string.home));
		// The list is refreshed from its cached data each time the page comes back to the
		// foreground.
		listComponent.refreshDataWithCachedList(activity);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String getTitleEdit() {
		return PhoneApplication.getInstance().getString(R.string.home); 
	}
	
	@Override
	public void onPause() {
	
		super.onPause();
		// The list is told of the page change before any running tasks are cleared.
		listComponent.onPageChanged();
		// Running background tasks for the activity are cleared when this page pauses, except while
		// it is being switched away: the next page has resumed by then and its tasks are running.
		if (!isRemoving()) {
			BackgroundTaskExecutor.getInstance().clearRunningTasks(getActivity());
		}
	}

	@Override
	public void goBack() {
		// Back on the home page finishes the hosting activity instead of navigating within it.
		activity.finish();		
	}	
	
}
