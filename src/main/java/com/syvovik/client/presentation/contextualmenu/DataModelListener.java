package com.syvovik.client.presentation.contextualmenu;

import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener.ContextualMenuItem;

/**
 * A listener for updates of a data model.
 */
public interface DataModelListener {

	/**
	 * Implement this to listen on the updates coming from the model.
	 * 
	 * @param event
	 *            - the model update that happened
	 * @param restResult
	 *            - the model item upon which the update was executed
	 */
	void onModelUpdated (ContextualMenuItem event, GenericItem restResult);

}
