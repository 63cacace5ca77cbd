/*
 * Placeholder item named "Folder is empty."; its empty type name makes setType give it the
 * EMPTY_FOLDER type.
 */
package com.syvovik.logic.filesystem.model;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

public class EmptyItem extends GenericItem {

	private static final long serialVersionUID = -6067964601257595635L;
	public static final String NO_FILES = "Folder is empty.";
	
	public EmptyItem() {
		super(new PermissionsDto());
		this.name = NO_FILES;
		setType("");
	}


}
