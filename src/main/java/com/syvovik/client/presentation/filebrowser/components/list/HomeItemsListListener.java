package com.syvovik.client.presentation.filebrowser.components.list;

import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;

/**
 * Listener for the home items list.
 */
public interface HomeItemsListListener extends ItemsListListener<GenericItem> {

  /**
   * React to a provider selection in the listed items list.
   * 
   * @param storageProvider provider selected
   */
  void onAuthProviderRequested(StorageProvider storageProvider);
}
