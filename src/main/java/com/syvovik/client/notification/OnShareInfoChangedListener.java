package com.syvovik.client.notification;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;

/**
 * Listeners are told per item, so a change that touches several items produces one call for each.
 */
public interface OnShareInfoChangedListener {

	/**
	 * This function is invoked when share information has been changed for
	 * some item
	 * @param item Item of which share information was changed
	 */
	public void onShareInfoChanged(ViewableItem item);

}
