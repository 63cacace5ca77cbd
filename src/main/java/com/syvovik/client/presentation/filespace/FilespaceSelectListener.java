package com.syvovik.client.presentation.filespace;

import com.syvovik.client.business.service.filesystem.model.GenericItem;

/**
 * Informs about an item selection.
 *
 */
public interface FilespaceSelectListener {

  /**
   * Stores the selected item.
   * 
   * @param item selected file
   */
  void onItemSelected(GenericItem item);

}
