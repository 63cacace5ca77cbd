package com.syvovik.client.presentation.recentfiles;

/**
 * Generic contract listener for events from a recent files list.
 */
public interface RecentFilesCellListener {

	/**
	 * Notifies the listener that the user selected to remove a recent file.
	 * 
	 * @param position
	 *            The position of the file in the list.
	 */
	void onRecentRemoveRecentFile(int position);

}
