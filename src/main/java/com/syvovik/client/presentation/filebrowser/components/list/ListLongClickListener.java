package com.syvovik.client.presentation.filebrowser.components.list;

import android.view.View;

/**
 * Listen to long click on an item.
 */
public interface ListLongClickListener {

  /**
   * Called when an list item was long clicked.
   * 
   * @param pos the click position
   * @param v the view for the item clicked
   */
  void onLongItemClick(int pos, View v);
}
