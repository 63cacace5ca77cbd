/*
 * Shows the supported storage providers in a grid and opens the authentication activity for the
 * provider the user taps. When the global context reports the box flow, it instead opens the
 * provider named "box" right away. The provider list is loaded once in onActivityCreated and is
 * read both by handleBoxFlow and by the grid adapter. Every launch of the authentication activity
 * uses one request code, so onActivityResult chooses its path from the result code and the box
 * flow flag. On success it moves to the home screen, and in the box flow it first fetches the root
 * contents from the server. A separate button opens the same activity with an extra that asks for
 * a new account on the provider named "dropbox".
 */
package com.syvovik.client.presentation.storageprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.intro.IntroBasePage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.Collection;
import java.util.List;

/**
 * This page permits the user to register an external Storage Provider from
 * a list of supported Storage Providers.
 */

public class InitialStorageProviderPage extends IntroBasePage {

  /**
   * Request code for both launches of the authentication activity; onActivityResult reacts only to
   * this code.
   */
  private static final int REQ_CODE_REGISTER_PROV = 101;

  private List<StorageProvider> storageProviders;

  private GridViewStorageProvidersAdapter providerAdapter;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    SyvoVikLogic syvoVikInstance = SyvoVikLogic.getInstance();
    // Must be loaded before handleBoxFlow and the adapter run, because both read this list;
    // handleBoxFlow casts each entry to StorageProvider.
    this.storageProviders = syvoVikInstance.getProviderManager().getSupportedStorageProviders();

    TextView tv = (TextView) findViewById(R.id.username);
    tv.setText(PhoneApplication.getInstance().getConfiguration().getCredentials().getUsername());

    // In the box flow the authentication screen is started at once, before the grid exists; the
    // grid below is still built as usual.
    if (GlobalContext.getInstance().isBoxFlow()) {
      handleBoxFlow();
    }

    // In this class we put the list of Storage Provider inside a grid view
    GridView gridView = (GridView) findViewById(R.id.providers_grid_view);
    providerAdapter = new GridViewStorageProvidersAdapter();
    gridView.setAdapter(providerAdapter);

    Button getDropBoxAccountButton = (Button) findViewById(R.id.get_dropbox_account_button);
    getDropBoxAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToCreateNewDropBoxAccount();
      }
    });

  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The container is made focusable and given focus so that key events, and with them the back
    // key, reach the listener below.
    container.setFocusableInTouchMode(true);
    container.requestFocus();
    container.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On back, login is skipped and the global context is reset. Returning false leaves the
        // key unconsumed, so normal back handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          activity.setAvoidLogin(true);
          GlobalContext.getInstance().reset();
        }
        return false;
      }
    });
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.storage_provider_registration_layout;
  }

  /**
   * Opens the authentication screen for the first provider whose name equals "box" ignoring case;
   * if no provider matches, nothing happens.
   */
  private void handleBoxFlow() {
    // show Box registration page
    for (GenericItem item : storageProviders) {
      StorageProvider storageProvider = (StorageProvider) item;
      if (storageProvider.getName().equalsIgnoreCase("box")) {
        showAuthenticationScreenForProvider(storageProvider);
        break;
      }
    }
  }

  /**
   * This class permits to populate the Grid View of Storage Provider, which
   * contains a list of all supported Storage Providers
   * 
   */
  private class GridViewStorageProvidersAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // The count follows the shared list directly, so the grid shows the supported providers in
      // list order.
      return storageProviders.size();
    }

    @Override
    public StorageProvider getItem(int position) {
      return storageProviders.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final StorageProvider storageProvider = storageProviders.get(position);

      // Rows are recycled: a new row gets its holder and click listener only once, while a reused
      // row keeps both and is only refreshed below.
      if (convertView == null) {

        convertView = View.inflate(activity, R.layout.storage_provider_layout, null);

        ViewHolder holder = new ViewHolder();
        holder.imageView = (NetworkImageView) convertView.findViewById(R.id.storage_provider_icon);
        holder.labelView = (TextView) convertView.findViewById(R.id.storage_provider_name);
        holder.positionInAdapter = position;

        convertView.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // The position is read from the holder when the click happens, not captured when the
            // row is created, because a recycled row may show another provider; a row inflated for
            // position 0 and later bound to position 5 opens provider 5.
            int position = ((ViewHolder) view.getTag()).positionInAdapter;

            StorageProvider storageProvider = InitialStorageProviderPage.this.providerAdapter.getItem(position);
            InitialStorageProviderPage.this.showAuthenticationScreenForProvider(storageProvider);
          }
        });

        convertView.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      // Updated on every bind, which keeps the click listener above pointing at the provider the
      // row shows now.
      holder.positionInAdapter = position;
      // The icon is requested by the provider's id and the label shows its name.
      holder.imageView.setNetworkBitmap(storageProvider.getId());
      holder.labelView.setText(storageProvider.getName());

      return convertView;
    }

    private class ViewHolder {
      NetworkImageView imageView;
      TextView labelView;
      int positionInAdapter;
    }
  }

  /**
   * The provider object itself is the extra; the authentication activity reads it back under the
   * same key and finishes at once if it is missing.
   */
  private void showAuthenticationScreenForProvider(StorageProvider storageProvider) {

    Intent regProvider = new Intent(activity, StorageProviderAuthenticationActivity.class);
    regProvider.putExtra(StorageProviderAuthenticationActivity.STORAGE_PROVIDER_EXTRA_KEY, storageProvider);
    startActivityForResult(regProvider, REQ_CODE_REGISTER_PROV);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for any other request code are ignored.
    switch (requestCode) {
    case REQ_CODE_REGISTER_PROV:
      if (resultCode == Activity.RESULT_OK) {
        // In the box flow a successful registration first refreshes the root contents from the
        // server; boxGoToNextStep then checks the registered account and opens home.
        if (GlobalContext.getInstance().isBoxFlow()) {
          FileSystemManager.get().getContents(SyvoVikLogic.getInstance().getFileSystemTasks().getRoot(),
              FileSystemManager.ContentOrigin.SERVER, activity,
              new GenericResponseHandler<ContentHolder>(activity) {
                @Override
                public void onSuccess(ContentHolder result) {
                  boxGoToNextStep();
                }

                @Override
                public void onError(SyvoVikException errorCause) {
                  // If the refresh fails, the box flow is cleared, the host is closed and the user
                  // still goes home.
                  super.onError(errorCause);

                  GlobalContext.getInstance().resetBoxFlow();
                  InitialStorageProviderPage.this.activity.finish();
                  goToNextStep();
                }

              });
        } else {
          // Outside the box flow the home screen opens straight away and the host activity is
          // closed.
          goToNextStep();
          activity.finish();
        }
      } else {
        // A cancelled registration ends things only in the box flow, where the context is reset
        // and the host closes; otherwise the grid stays on screen for another choice.
        if (GlobalContext.getInstance().isBoxFlow()) {
          GlobalContext.getInstance().reset();
          activity.finish();
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Finishes the host first. A registered box provider whose account name differs from the
   * OneCloud username, or a NoSuchMethodException during the check, resets the box flow; with no
   * box provider registered the flow is kept. In every case home opens.
   */
  private void boxGoToNextStep() {
    activity.finish();

    FileSystemRequests fileSystemRequests = SyvoVikLogic.getInstance().getFileSystemTasks();

    final OneCloudData cloudData = GlobalContext.getInstance().getOneCloudData();

    try {
      if (fileSystemRequests.isBoxProviderRegistered()) {
        if (!fileSystemRequests.getBoxProvider().getAccountName().equals(cloudData.getUsername())) {
          GlobalContext.getInstance().resetBoxFlow();
        }
      }
    } catch (NoSuchMethodException e) {
      GlobalContext.getInstance().resetBoxFlow();
    }

    goToNextStep();
  }

  private void goToNextStep() {
    Intent showHomeIntent = new Intent(activity, SyvoVikSlidingActivity.class);
    // NEW_TASK together with CLEAR_TASK starts home as the root of a fresh task, so this page and
    // its host leave the back stack.
    showHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(showHomeIntent);
  }

  @Override
  public void onResume() {
    super.onResume();

    activity.setTitle(activity.getString(R.string.reg_storage_account_title));
  }

  private void goToCreateNewDropBoxAccount() {

    // Looks for the provider in the root directory's cached content rather than in the supported
    // list, matching "dropbox" ignoring case; a null or empty cache, or no match, makes the button
    // do nothing.
    Directory root = SyvoVikLogic.getInstance().getFileSystemTasks().getRoot();

    Collection<GenericItem> items = root.getCachedContent();

    StorageProvider dropBoxStorageProvider = null;

    if (items != null && items.size() > 0) {
      for (GenericItem gi : items) {
        if (gi.getName().equalsIgnoreCase("dropbox")) {
          dropBoxStorageProvider = (StorageProvider) gi;
          break;
        }
      }

      if (dropBoxStorageProvider != null) {

        Intent regProvider = new Intent(activity, StorageProviderAuthenticationActivity.class);
        regProvider.putExtra(StorageProviderAuthenticationActivity.STORAGE_PROVIDER_EXTRA_KEY,
            dropBoxStorageProvider);
        // The authentication activity forwards this flag into its auth-link request and uses it to
        // pick the analytics event it logs on failure.
        regProvider.putExtra(StorageProviderAuthenticationActivity.GET_DROP_BOX_ACCOUNT_EXTRA_KEY, true);
        // Same request code as the grid, so the result goes through the same branch of
        // onActivityResult.
        startActivityForResult(regProvider, REQ_CODE_REGISTER_PROV);

      }
    }

  }

}
