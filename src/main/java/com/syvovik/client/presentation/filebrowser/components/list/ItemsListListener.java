package com.syvovik.client.presentation.filebrowser.components.list;

import com.syvovik.client.business.service.filesystem.model.GenericItem;

/**
 * Listener for an items list.
 */
public interface ItemsListListener <T extends GenericItem> {
  
  /**
   * React to an item selection in the listed items list.
   * @param selectedItem item selected
   */
  void onItemSelected(T selectedItem);
  
  /**
   * Notifies the previous page.
   */
  void onSwipeBack();
  
  /**
   * Notifies the next page.
   */
  void onSwipeNext();
  
}
