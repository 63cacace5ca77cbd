package com.syvovik.client.presentation.contextualmenu;

/**
 * A listener for contextual menu item clicks that is also told when the
 * menu has been shown or hidden.
 */
public interface ContextualMenuListener<T> extends ContextualMenuItemsListener<T> {

	/**
	 * This method is called to execute any cleanup or UI effects required after
	 * the contextual menu has been hidden.
	 */
	void onMenuHidden ();

	/**
	 * After the menu was properly shown, this method will be invoked back.
	 */
	void onMenuShown ();

}
