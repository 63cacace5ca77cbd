/*
 * Base of every item in the file tree. It holds the name, icon, uri, type name, numeric type code,
 * permissions and a parent ContainerItem. Identity for equals and hashCode is built from the name,
 * icon name, uri, type name and the parent's uri, with null read as the empty string. As a result,
 * two separately built items for the same entry compare equal, and type and permissions are
 * ignored.
 */
package com.syvovik.logic.filesystem.model;

import android.text.TextUtils;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

import java.io.Serializable;

public abstract class GenericItem implements Serializable {

	private static final long serialVersionUID = -4883527611129142304L;

	/**
	 * Type codes stored in type. A new item stays NO_TYPE until a subclass constructor or setType
	 * assigns one.
	 */
	public final static int NO_TYPE = 100;
	public final static int STORAGE_PROVIDER = 101;
	public static final int DIRECTORY = 102;
	public static final int FILE = 103;
	public static final int EMPTY_FOLDER = 104;
	
	public final static String NO_TYPE_STR = "Unsupported file";
	
	protected String name;
	protected String iconName;
	protected String uri;
	/**
	 * Only the parent's uri takes part in equals and hashCode. Moving an item under a container
	 * with another uri changes its hash, so it must not be done while the item sits in a
	 * hash-based collection.
	 */
	protected ContainerItem parent;
	protected String typeName = "";
	protected int type = NO_TYPE;
	protected PermissionsDto permissions;
	
	public GenericItem(PermissionsDto permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * @return the permissions of this item
	 */
	public PermissionsDto getPermissions(){
		return permissions;
	}


	public void setPermissions(PermissionsDto permissions) {
		this.permissions = permissions;
	}


	/**
	 * @return the type name
	 */
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Set appropriate type, depending on typeName.
	 * @param typeName
	 */
	public void setType(String typeName) {
		this.typeName = typeName;
		// A null or empty type name maps to EMPTY_FOLDER, as with EmptyItem's setType(""), and
		// NO_TYPE_STR maps to FILE. Any other name only updates typeName and leaves type as it
		// was.
		if (TextUtils.isEmpty(typeName)) {
			type = EMPTY_FOLDER;
		} else if (NO_TYPE_STR.equals(typeName)) {
			type = FILE;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the parent
	 */
	public ContainerItem getParent() {
		return parent;
	}

	/**
	 * @param mParent the parent to set
	 */
	public void setParent(ContainerItem mParent) {
		this.parent = mParent;
	}

	
	@Override
	public int hashCode() {
		int result = nullToEmpty(name).hashCode();
		result = 31 * result + nullToEmpty(iconName).hashCode();
		result = 31 * result + nullToEmpty(uri).hashCode();
		result = 31 * result + nullToEmpty(typeName).hashCode();
		result = 31 * result + parentUri(this).hashCode();
		return result;
	}

	private static String nullToEmpty(String s) {
		return (null == s) ? "" : s;
	}

	private static String parentUri(GenericItem item) {
		return (null == item.parent) ? "" : nullToEmpty(item.parent.uri);
	}

	@Override
	public boolean equals(Object other) {
		// An EmptyItem argument never compares equal, so placeholders do not match real entries.
		if ( !(other instanceof GenericItem)
				|| other instanceof EmptyItem ){
			return false;
		}
		GenericItem another = (GenericItem) other;
	    // Null fields on either item are read as "".
	    String tempName = nullToEmpty(another.name);
	    String tempIconName = nullToEmpty(another.iconName);
	    String tempUri = nullToEmpty(another.uri);
	    String tempTypeName = nullToEmpty(another.typeName);
	    // A missing parent is read as a parent uri of "".
	    String tempParentUri = parentUri(another);

		return tempName.equals(nullToEmpty(this.name))
				&& tempIconName.equals(nullToEmpty(this.iconName))
				&& tempUri.equals(nullToEmpty(this.uri))
				&& tempTypeName.equals(nullToEmpty(this.typeName))
				&& tempParentUri.equals(parentUri(this));
		
	}
	
}
