/*
 * Action subtype that holds the file a view or file-not-exist action refers to; ActionDeserializer
 * fills it from params.fileResource.
 */
package com.syvovik.client.notification.model;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;

public class ViewFileAction extends Action {
	
	/**
	 * Protected, unlike the field in DismissNotificationAction, so subclasses can reach it
	 * directly.
	 */
	protected ViewableItem fileResource;

	public ViewableItem getFileResource() {
		return fileResource;
	}

	public void setFileResource(ViewableItem fileResource) {
		this.fileResource = fileResource;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ViewFileAction{");
		sb.append("fileResource=");
		sb.append(fileResource);
		sb.append('}');
		return sb.toString();
	}

}
