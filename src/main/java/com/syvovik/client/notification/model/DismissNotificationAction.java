/*
 * Action subtype that carries the item a dismissal refers to; its toString prints only that item.
 */
package com.syvovik.client.notification.model;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;

public class DismissNotificationAction extends Action {
	
	private ViewableItem fileResource;

	public ViewableItem getFileResource() {
		return fileResource;
	}

	public void setFileResource(ViewableItem fileResource) {
		this.fileResource = fileResource;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DismissNotificationAction{");
		sb.append("fileResource=");
		sb.append(fileResource);
		sb.append('}');
		return sb.toString();
	}

}
