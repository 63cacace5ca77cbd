/*
 * Top-level storage account in the item tree. It is a Directory, with its cache and listing, whose
 * type code is STORAGE_PROVIDER. It adds an id, an account name, registration and account-creation
 * flags, and a maximum file name length.
 */
package com.syvovik.logic.filesystem.model;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

public class StorageProvider extends Directory {

	private static final long serialVersionUID = -6998707461508278826L;
	private String id;
	private String accountName;
	private boolean canCreateAccount;
	private boolean isRegistered;
	/**
	 * Stays 0 until setmaxFilenameSize is called.
	 */
	private int maxFilenameSize;
	
	/**
	 * Uses a fresh PermissionsDto, which ContainerItem's constructor marks as not shareable.
	 */
	public StorageProvider() {
		this(new PermissionsDto());
	}
	
	public StorageProvider(PermissionsDto permissions) {
		super(permissions);
		// Runs after Directory's constructor has set DIRECTORY, so this assignment is what leaves
		// the provider typed STORAGE_PROVIDER.
		this.type = STORAGE_PROVIDER;
	}
	
	public boolean canCreateAccount() {
		return canCreateAccount;
	}

	public void setCanCreateAccount(boolean canCreateAccount) {
		this.canCreateAccount = canCreateAccount;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public String getId() {
		return id;
	}

	public int getmaxFilenameSize() {
		return maxFilenameSize = maxFilenameSize;
	}

	public void setmaxFilenameSize(int maxFilenameSize) {
		this.maxFilenameSize = maxFilenameSize;
	}

	@Override
	public String toString() {
		// Reads parent.getUri() when a parent is set. The cached content prints every child.
		return "StorageProvider [id=" + id + ", accountName=" + accountName
				+ ", canCreateAccount=" + canCreateAccount + ", isRegistered="
				+ isRegistered + ", lastUpdate=" + lastUpdate
				+ ", cachedContent=" + cachedContent + ", name=" + name
				+ ", iconName=" + iconName + ", uri=" + uri + ", parentUri="
				+ (parent == null ? null : parent.getUri()) + ", typeName=" + typeName + ", type=" + type
				+ ", permissions=" + permissions + ", maxFilenameSize=" + maxFilenameSize + "]";
	}

	
}
