/*
 * A creator callback that ignores the generic success; the outcome arrives as OnFileLaunchSuccess
 * with a factory, or as OnPasswordNeeded for a resource.
 */
package com.syvovik.appview.callbacks;

import com.syvovik.appview.AppViewFactory;

public abstract class AppViewCreatorCallbackReceiver extends CallbackReceiver {
	@Override
	public void OnSuccess() { /* wait until OnFileLaunchSuccess */ }
	public abstract void OnFileLaunchSuccess(AppViewFactory factory);
	public abstract void OnPasswordNeeded(String resource_id);
}
