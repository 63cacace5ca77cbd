/*
 * Callbacks telling a listener that the file browser content for a directory changed, or that the
 * change failed.
 */
package com.syvovik.client.presentation;

import com.syvovik.client.business.service.filesystem.model.Directory;

public interface ContentChangedListener {
	
	public void onFileBrowserContentChanged(Directory currentDirectory);
	public void onFileBrowserContentChangedFailed(Directory currentDirectory);

}
