/*
 * Base for asynchronous callbacks: progress is optional, while success and error must be
 * implemented.
 */
package com.syvovik.appview.callbacks;

public abstract class CallbackReceiver {
		public void OnProgress(int percent){}
		public abstract void OnSuccess();
		public abstract void OnError(int code, String msg);
}
