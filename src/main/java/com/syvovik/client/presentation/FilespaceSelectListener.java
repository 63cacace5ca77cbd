package com.syvovik.client.presentation;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;

/**
 * Simple callback class for selecting item in filespace
 */
public interface FilespaceSelectListener {

	/**
	 * Called with the item the user picked. Implementations decide how to open it.
	 */
	public void onItemSelected(ViewableItem item);

}
