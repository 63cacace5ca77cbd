/*
 * Lists the kinds of notification action, each paired with its wire string, and maps a wire string
 * back to a constant.
 */
package com.syvovik.client.notification.model;

public enum ActionType {

	OPEN_URL("openUrl"),
	SHARE_INFO_CHANGED("shareInfoChanged"),
	VIEW_FILE("viewFile"),
	DISMISS_VISIBLE_NOTIFICATION("dismissVisibleNotification"),
	FILE_NOT_EXISTS("fileNotExist"),
	UNKNOWN("unknown");
		
	private String type;
	
	private ActionType(String type) {
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
	
	/**
	 * Matching is exact and case-sensitive and covers only openUrl, shareInfoChanged and viewFile;
	 * any other input, including null, dismissVisibleNotification or fileNotExist, yields UNKNOWN.
	 */
	public static ActionType fromString(String string) {
		String result = "unknown";
		if ("openUrl".equals(string)) {
			result = "openUrl";
		}else if ("shareInfoChanged".equals(string)) {
			result = "shareInfoChanged";
		} else if ("viewFile".equals(string)){
			result = "viewFile";
		}
		ActionType type;
		if (result.equals("openUrl")) {
			type = OPEN_URL;
		} else if (result.equals("shareInfoChanged")) {
			type = SHARE_INFO_CHANGED;
		} else if (result.equals("unknown")) {
			type = UNKNOWN;
		} else if (result.equals("viewFile")) {
			type = VIEW_FILE;
		} else {
			type = UNKNOWN;
		}
		return type;
	}
}
