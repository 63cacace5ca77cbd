/*
 * Contract an activity offers to other code: error dialogs, an in-app web view, and whether it is
 * in the background.
 */
package com.syvovik.client.presentation;

import com.syvovik.client.business.exception.SyvoVikException;

public interface ActivityStateAware {

	void showErrorDialog(SyvoVikException exception);
	
	void showErrorDialog(SyvoVikException exception,
			Runnable onPositive);
	
	void showWebView(final String url);
	
	boolean isInBackground();
}
