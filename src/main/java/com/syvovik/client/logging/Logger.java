/*
 * Per-class logger whose output rules come from two static settings shared by every instance: the
 * build type and the minimum log level. Each message gets a thread-name prefix, and the formatting
 * overloads build the string first and then call the plain variant.
 */
package com.syvovik.client.logging;

import android.content.res.Configuration;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Uses android's log mechanism if build type is DEBUG
 * Uses crashlytics log mechanism if build type is RELEASE
 */
public class Logger {

	public static enum BuildType {
		DEBUG,
		RELEASE
	}

	/**
	 * Levels rise from 0 to 4. Outside release builds a message is printed when its level is at
	 * least LOG_LEVEL, so the default INFO (2) drops VERBOSE (0) and DEBUG (1) but prints INFO,
	 * WARNING and ERROR.
	 */
	public static final int VERBOSE = 0;
	public static final int DEBUG = VERBOSE+1;
	public static final int INFO = DEBUG+1;
	public static final int WARNING = INFO+1;
	public static final int ERROR = WARNING+1;
	
	/**
	 * Static and mutable, so setDefaultLogLevel changes filtering for every Logger at once.
	 */
	private static int LOG_LEVEL = INFO;
	/**
	 * Stays DEBUG until setBuildType is called.
	 */
	private static BuildType BUILD_TYPE = BuildType.DEBUG;

	private String className;
	private Configuration configuration;


	Logger(Class<?> clazz) {
		// Only its locale is read, as the locale for the formatting overloads.
		configuration = new Configuration();
		className = clazz.getSimpleName();

	}

	public void v(String msg) {
		// In release builds verbose messages are dropped entirely, while the other levels go to
		// Crashlytics.
		if ( BUILD_TYPE == BuildType.RELEASE ) return;
		if(LOG_LEVEL <= VERBOSE) {
			Log.v(className, appendThreadInfo(msg));
		}
	}

	public void v(String msg, Object... formatArgs) {
		// The string is formatted before the build type and level checks, so a filtered message
		// still pays the formatting cost.
		v(String.format(configuration.locale, msg, formatArgs));
	}

	public void d(String msg) {
		// In release builds LOG_LEVEL is not consulted, so every d, i, w and e message reaches
		// Crashlytics.log with a level word and the class name.
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			Crashlytics.log("debug [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(DEBUG >= LOG_LEVEL) {
				Log.d(className, appendThreadInfo(msg));
			}
		}
	}

	public void d(String msg, Object... formatArgs) {
		d(String.format(configuration.locale, msg, formatArgs));
	}

	public void d(String msg, Throwable throwable) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			// The throwable is not passed on in release builds; the same holds in w(msg,
			// throwable).
			Crashlytics.log("debug [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(DEBUG >= LOG_LEVEL) {
				Log.d(className, appendThreadInfo(msg), throwable);
			}
		}
	}

	public void i(String msg) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			Crashlytics.log("info [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(INFO >= LOG_LEVEL) {
				Log.i(className, appendThreadInfo(msg));
			}
		}
	}

	public void i(String msg, Object... formatArgs) {
		i(String.format(configuration.locale, msg, formatArgs));
	}

	public void w(String msg) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			Crashlytics.log("warning [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(WARNING >= LOG_LEVEL) {
				Log.w(className, appendThreadInfo(msg));
			}
		}
	}

	public void w(String msg, Throwable throwable) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			Crashlytics.log("warning [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(WARNING >= LOG_LEVEL) {
				Log.w(className, appendThreadInfo(msg), throwable);
			}
		}
	}

	public void w(String msg, Object... formatArgs) {
		w(String.format(configuration.locale, msg, formatArgs));
	}

	public void e(String msg) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			Crashlytics.log("error [" + className + "] " + appendThreadInfo(msg));
		} else {
			if(ERROR >= LOG_LEVEL) {
				Log.e(className, appendThreadInfo(msg));
			}
		}
	}

	public void e(String msg, Throwable throwable) {
		if ( BUILD_TYPE == BuildType.RELEASE ) {
			// Only this release path keeps the throwable, appended as its toString text, so no
			// stack trace is included.
			Crashlytics.log("error [" + className + "] " + appendThreadInfo(msg) + " " + throwable);
		} else {
			if(ERROR >= LOG_LEVEL) {
				Log.e(className, appendThreadInfo(msg), throwable);
			}
		}
	}

	public void e(String msg, Object... formatArgs) {
		e(String.format(configuration.locale, msg, formatArgs));
	}

	public static int getDefaultLogLevel() {
		return LOG_LEVEL;
	}

	public static void setDefaultLogLevel(int level) {
		LOG_LEVEL = level;
	}

	public static void setBuildType(BuildType buildType) {
		BUILD_TYPE = buildType;
	}

	public static Logger getInstance(Class<?> clazz) {
		// Creates a new instance on each call with no caching, so two loggers for the same class
		// share nothing but the static settings.
		return new Logger(clazz);
	}

	private String appendThreadInfo(String msg){
		// Produces text like "[main] connected" when called on a thread named main.
		return "[" + Thread.currentThread().getName() + "] " + msg;
	}

}
