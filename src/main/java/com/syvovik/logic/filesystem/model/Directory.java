/*
 * Directory node in the item tree. It is a ContainerItem typed DIRECTORY that carries a hash and a
 * root flag, and it can return its cached children as a ContentListing without looking beyond the
 * cache.
 */
package com.syvovik.logic.filesystem.model;

import com.syvovik.logic.filesystem.ContentListing;
import com.syvovik.logic.remote.json.dto.PermissionsDto;

public class Directory extends ContainerItem {

	private static final long serialVersionUID = 6303214307731315028L;
	private String hash;
	private boolean isRoot = false;
	
	/**
	 * Subclasses such as StorageProvider pass their own permissions here and may then overwrite
	 * the DIRECTORY type that this constructor sets.
	 */
	protected Directory(PermissionsDto permissions) {
		super(permissions);
		this.type = DIRECTORY;
	}
	
	public Directory() {
		this(new PermissionsDto());
	}
	
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public void setRoot(boolean mIsRoot) {
		this.isRoot = mIsRoot;
	}
	
	public boolean isRoot(){
		return isRoot;
	}
	
	/**
	 * Returns null only when cachedContent is null. Otherwise the listing pairs this directory
	 * with the cached list, which stays empty until recreateCache or addItemToCache fills it.
	 */
	public ContentListing listContentCacheOnly(){
		ContentListing cl = new ContentListing();
		if (cachedContent == null) {
			cl = null;
		} else {
			cl.setDirectory(this);
			cl.setItems(cachedContent);
		}
		return cl;
	}

	@Override
	public String toString() {
		// Reads parent.getUri() when a parent is set. Child directories print their own cached
		// content, so the output grows with the subtree.
		return "Directory [hash=" + hash + ", isRoot=" + isRoot
				+ ", lastUpdate=" + lastUpdate + ", cachedContent="
				+ cachedContent + ", name=" + name + ", iconName=" + iconName
				+ ", uri=" + uri + ", parentUri=" 
				+ (parent == null ? null : parent.getUri()) + ", typeName=" + typeName + ", type=" 
				+ type + ", permissions=" + permissions + "]";
	}
	
	
}
