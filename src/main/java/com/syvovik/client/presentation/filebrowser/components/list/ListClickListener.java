package com.syvovik.client.presentation.filebrowser.components.list;

import android.view.View;

/**
 * Listen to single item click.
 */
public interface ListClickListener {
  
  /**
   * Called when a list item was clicked.
   * 
   * @param position the click position in the list
   * @param v the view for the item clicked
   */
  void onItemClick(int position, View v);
}
