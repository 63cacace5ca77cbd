/*
 * File leaf in the item tree, typed FILE. Its display path comes from a string set with
 * setPathString. Failing that, it is built by walking the parent chain of ContainerItems up to the
 * first ancestor without a name. Its parent uri is read from the current parent on each call.
 */
package com.syvovik.logic.filesystem.model;

import android.text.TextUtils;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

import java.util.ArrayList;
import java.util.List;

public class File extends SimpleItem {
	
	private static final long serialVersionUID = 3487780317824511291L;
	private boolean isFromSDCard;
	private StringBuilder pathString;
	
	public File(PermissionsDto permissions) {
		super(permissions);
		this.type = FILE;
	}
	
	public void setPathString(String path) {
		// The path must not be null. For "docs/a.txt" the stored text is "docs / a.txt", which
		// uses the same separator that getPathString puts between ancestor names.
		pathString = new StringBuilder(path.replace("/"," / ")); //TODO: a "/" inside a file name is treated as a path separator here
	}
	
	/**
	 * @return the path string
	 */
	public StringBuilder getPathString() {
		StringBuilder fileCompletePath;
		if (!TextUtils.isEmpty(this.pathString)) {
			// Returns the stored builder itself, so any change the caller makes shows up in later
			// calls.
			fileCompletePath = this.pathString;
		}
		else {
			if (this.getParentUri() == null) {
				fileCompletePath = null;
			}
			else {
				// Names are gathered from the nearest parent outward and then appended in reverse.
				// For a file in B, whose parent is A and whose grandparent has no name, the result
				// is "A / B".
				List<String> pathParts = new ArrayList<String>();
				fileCompletePath = new StringBuilder();
				ContainerItem currentDir = this.parent;
				while (currentDir != null && currentDir.getName() != null) {
					pathParts.add(currentDir.getName());
					currentDir = currentDir.getParent();
				}
				
				for (int cont = pathParts.size() - 1; cont >= 0; cont--) {
					fileCompletePath.append(pathParts.get(cont));
					if (cont != 0)
						fileCompletePath.append(" / ");
				}
			}
		}
		
		return fileCompletePath;
			
	}
	
	@Override
	public String getParentUri() {
		return this.parent == null ? null : this.parent.getUri();
	}

	/**
	 * @return whether this file is from the device's SD card or not
	 */
	public boolean isFromSDCard() {
		return isFromSDCard;
	}

	public void setFromSDCard(boolean b) {
		isFromSDCard = b;

	}

	@Override
	public String toString() {
		return "File [isFromSDCard=" + isFromSDCard + ", pathString="
				+ pathString + ", size=" + size + ", date=" + date
				+ ", cachedDateString=" + cachedDateString
				+ ", cachedSizeString=" + cachedSizeString + ", unitFormatter="
				+ unitFormatter + ", registeredApp=" + registeredApp
				+ ", name=" + name + ", iconName=" + iconName + ", uri=" + uri
				+ ", parentUri=" + (this.parent == null ? "" : this.parent.getUri()) + ", typeName="
				+ typeName + ", type=" + type + ", permissions=" + permissions
				+ "]";
	}

}
