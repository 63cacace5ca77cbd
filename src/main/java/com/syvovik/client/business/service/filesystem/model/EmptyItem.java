/*
 * Placeholder entry shown in place of children, with the fixed empty-folder text as its name and
 * the EMPTY_FOLDER type.
 */
package com.syvovik.client.business.service.filesystem.model;

import com.syvovik.client.business.webclient.model.dto.PermissionsDto;

public class EmptyItem extends GenericItem {

    private static final long serialVersionUID = -6067964601257595635L;

    public static final String NO_FILES = "Folder is empty.";

    public EmptyItem() {
        super(new PermissionsDto());
        name = NO_FILES;
        setType(ItemType.EMPTY_FOLDER);
    }

}
