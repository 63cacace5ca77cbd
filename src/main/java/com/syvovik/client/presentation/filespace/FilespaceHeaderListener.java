package com.syvovik.client.presentation.filespace;

/**
 * Defines the control events coming for the header component.
 *
 */
public interface FilespaceHeaderListener {
	
  /**
   * Called when the drawer becomes visible - this can happen when someone swipes while
   * in the filespace or the user started editing a shared email list for the current file
   * and swiped right.
   */
	void onDrawerShown();
	
	/**
	 * Called when the filespace should be hidden.
	 */
	void onHideFilespace();
}
