/*
 * Describes an application by id, name, a create flag and its list of file extensions, which is
 * used to pick a default extension and to match file extensions.
 */
package com.syvovik.logic.vab;

import java.io.Serializable;
import java.util.List;

public class VabApplication implements Serializable{
	private static final long serialVersionUID = 2932632195683593598L;
	
	private String mName;
	private String mId;
	private boolean mCanCreate;
	private List<String> mExtensions;

	public VabApplication(String id, String name, boolean canCreate, List<String> extensions){
		this.mName = name;
		this.mId = id;
		this.mCanCreate = canCreate;
		this.mExtensions = extensions;
	}
	
	public boolean canCreate() {
		return mCanCreate;
	}

	public String getId(){
		return mId;
	}
	
	public String getIconName(){
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the extension list is empty.
	 */
	public String getDefaultExtension() {
		// the first extension is the default one
		return mExtensions.get(0);
	}
		
	public boolean supportsExtension(String ext) {
		// Only the argument is lowercased, so "DOC" matches a stored "doc" but nothing matches a
		// stored "DOC".
		return mExtensions.contains(ext.toLowerCase());
	}

	@Override
	public String toString() {
		return "VabApplication [mCanCreate=" + mCanCreate + ", mId=" + mId
				+ ", mExtensions=" + mExtensions + ", mName=" + mName + "]";
	}
	
	
}
