/*
 * Holds a class logger and a static Log method that takes a numeric level and a message.
 */
package com.syvovik.appview.callbacks;

import com.syvovik.client.logging.Logger;

public class AppViewSDKLogger {
	
	private static final Logger LOGGER = Logger.getInstance(AppViewSDKLogger.class);
	
	public static void Log(int level, String message) {
		switch(level) {
		case 3:
			break;
		}
	}
	
}
