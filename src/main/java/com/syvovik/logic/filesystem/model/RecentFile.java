/*
 * A File entry from a recent-files list. It adds an origin, a screen width and height, and an id
 * and state string, and its four state checks compare that state against fixed values.
 */
package com.syvovik.logic.filesystem.model;

import com.syvovik.logic.remote.json.dto.PermissionsDto;

public class RecentFile extends File {
	private static final long serialVersionUID = 8309181097419362115L;
	private String origin;
	private int screenHeight;
	private int screenWidth;
	private String vabId;
	private String vabState;
	
	private RecentFile(PermissionsDto permissions) {
		super(permissions);
	}

	/**
	 * Creates a recent file, which is never shareable.
	 */
	public RecentFile() {
		this(new PermissionsDto());
		permissions.setShareable(false);
	}

	/**
	 * vabState must be set with setVabState before this check or the other three, because equals
	 * is called on it. The comparison is exact and case-sensitive.
	 */
	public boolean isStarting(){
		return vabState.equals("STARTING"); 
	}
	
	public boolean isOpened() {
		return vabState.equals("CONNECTED"); 
	}

	public boolean isPaused() {
		return vabState.equals("PAUSED"); 
	}

	public boolean isClosed() {
		return vabState.equals("CLOSED"); 
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	public int getScreenWidth() {
 		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void setScreenWidth(int width) {
		screenWidth = width;
	}
	
	public void setScreenHeight(int height) {
		screenHeight = height;
	}

	public String getVabId() {
		return vabId;
	}

	public void setVabState(String vabState) {
		this.vabState = vabState;
	}

	public void setVabId(String vabId) {
		this.vabId = vabId;
	}
	
}
