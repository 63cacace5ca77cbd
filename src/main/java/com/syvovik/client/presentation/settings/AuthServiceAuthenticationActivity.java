/*
 * Runs a sign-in with an external auth service inside a WebView and reports the outcome to the
 * caller through the activity result. onCreate sets a cancelled result, attaches a WebViewClient
 * and calls startAuthProcess. That method asks the server in a background task for a start URL, a
 * stop domain and a payload, keeps the response in startOAuthResult, and loads the URL. Each
 * navigation passes through shouldOverrideUrlLoading to handleLoadedUrl and authenticationEnded. A
 * URL that reaches the stop domain is intercepted and handed to finalizeOAuthProcess, which sends
 * it back with the payload and finishes with RESULT_OK on success.
 */
package com.syvovik.client.presentation.settings;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.FinalizeOAuthProcessTask;
import com.syvovik.client.business.task.StartAuthProcessTask;
import com.syvovik.client.business.webclient.model.dto.StartOAuthProcessDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.widget.ProgressHud;

/**
 * Activity for authenticating with auth services via a WebView
 */
public class AuthServiceAuthenticationActivity extends PhoneBaseActivity {

	private static final Logger LOGGER = Logger.getInstance(AuthServiceAuthenticationActivity.class);

	private WebView webView;

	/** The intent extra key for auth type - {@value} */
	public static final String AUTH_TYPE = "authType";

	/** The intent extra key for service id - {@value} */
	public static final String SERVICE_ID = "serviceId";

	/** Request code for auth service activity {@value} */
	public static final int REQ_CODE_AUTH_SERVICE = 101;

	/**
	 * Response of the start call, stored before the WebView is given its first URL;
	 * authenticationEnded reads its stopDomain and finalizeOAuthProcess reads its payload.
	 */
	private StartOAuthProcessDto startOAuthResult;

	/**
	 * Read from the intent extras in startAuthProcess and sent again unchanged with the finalize
	 * request.
	 */
	private String authType;
	private String serviceId;

	@Override
	protected boolean isNotificationAllowed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_authentication_layout);
		// Every exit starts out cancelled: back, a null start URL, a page load error and a
		// finalize error all leave RESULT_CANCELED. Only finalize success switches the result to
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		webView = (WebView) findViewById(R.id.web_view);

		setWebViewSettings();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean authEnded = false;

				// Returning true keeps the WebView from loading the stop-domain page itself. The
				// hud is shown again here because no onPageFinished follows for that page, so it
				// stays up while the finalize call runs.
				if (handleLoadedUrl(url)) {

					// It's the final redirect of authentication
					authEnded = true;

					ProgressHud.instance().showProgressHud(2131624000,
							AuthServiceAuthenticationActivity.this);
				}

				return authEnded;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ProgressHud.instance().hideProgressHud(AuthServiceAuthenticationActivity.this);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ProgressHud.instance().showProgressHud(2131624000, AuthServiceAuthenticationActivity.this);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// The hud is hidden before the dialog, and confirming the dialog closes the
				// activity with the cancelled result.
				ProgressHud.instance().hideProgressHud(AuthServiceAuthenticationActivity.this);

				DialogProvider dialogProvider = new DialogProvider(AuthServiceAuthenticationActivity.this);

				dialogProvider.showErrorDialog(getResources().getString(R.string.error_loading_web_page),
						new ButtonDialog.DialogListener() {

							@Override
							public void onPositiveClick(ButtonDialog dialog) {
								super.onPositiveClick(dialog);
								finish();
							}

						});

			}

		});

		startAuthProcess();
	}

	/**
	 * Calls the server to start the authentication process, and starts the web
	 * view.
	 */
	private void startAuthProcess() {
		// A missing extra gives null, which is passed to the task as it is.
		this.authType = getIntent().getStringExtra(AUTH_TYPE);
		this.serviceId = getIntent().getStringExtra(SERVICE_ID);

		StartAuthProcessTask task = new StartAuthProcessTask(authType, serviceId);
		GenericResponseHandler<StartOAuthProcessDto> responseHandler = new GenericResponseHandler<StartOAuthProcessDto>(
				this) {
			@Override
			public void onSuccess(StartOAuthProcessDto result) {
				startOAuthResult = result;

				// Without a start URL there is nothing to show, so the activity closes with the
				// cancelled result.
				if (result.oauthURL != null) {
					webView.loadUrl(result.oauthURL);
				} else {
					finish();
				}
			}
		};

		task.setResponseHandler(responseHandler);

		BackgroundTaskExecutor.getInstance().executeBackgroundTask(task, this);

	}

	/**
	 * Checks if the authentication process ends at the currently loaded web
	 * page.
	 * 
	 * @param url The url currently loaded.
	 * @return True, if the authentication ends here, false otherwise.
	 */
	private boolean authenticationEnded(String url) {
		// Because && binds tighter than ||, a match needs the URL to start with the stop domain,
		// or to contain it before the first "?". With stop domain D, "p/D/r?k=v" matches because D
		// comes before "?". "p/r?next=D" does not match. A URL that contains D but has no "?" only
		// matches if it starts with D, since indexOf("?") is then -1.
		return url.startsWith(startOAuthResult.stopDomain)
				|| url.contains(startOAuthResult.stopDomain)
				&& (url.indexOf(startOAuthResult.stopDomain) < url.indexOf("?"));
	}

	/**
	 * Returns whether the URL ended the flow, and starts the finalize call as a side effect when
	 * it did.
	 */
	private boolean handleLoadedUrl(String url) {
		boolean handled = false;
		if (authenticationEnded(url)) {
			LOGGER.d("handleLoadedUrl");
			finalizeOAuthProcess(url);
			handled = true;
		}
		return handled;
	}

	/**
	 * Calls the server to finalize the authentication process.
	 * 
	 * @param redirectUrl The redirected URL loaded by the web view.
	 */
	private void finalizeOAuthProcess(final String redirectUrl) {

		// The payload from the start response is sent back together with the full redirect URL,
		// query string included.
		FinalizeOAuthProcessTask task = new FinalizeOAuthProcessTask(authType, serviceId, startOAuthResult.payload,
				redirectUrl);

		GenericResponseHandler<Void> responseHandler = new GenericResponseHandler<Void>(this) {

			@Override
			public void onSuccess(Void result) {
				// The result must be set before finish() so the caller receives RESULT_OK.
				setResult(RESULT_OK);

				Tracker.get()
				.add("provider", serviceId.toString())
				.logEventWithParams("Account Profile - Provider Authorized");

				finish();
			}

			@Override
			public void onError(SyvoVikException errorCause) {
				// Shows the server's user message, and confirming it closes the activity with the
				// cancelled result.
				new DialogProvider(AuthServiceAuthenticationActivity.this).showErrorDialog(errorCause.getUserMessage(),
						new ButtonDialog.DialogListener() {

					@Override
					public void onPositiveClick(ButtonDialog dialog) {
						super.onPositiveClick(dialog);
						finish();
					}

				});
			}
		};

		task.setResponseHandler(responseHandler);

		BackgroundTaskExecutor.getInstance().executeBackgroundTask(task, this);
	}

	@Override
	public void onPause() {
		// Stops any page still loading when the activity leaves the foreground.
		webView.stopLoading();
		super.onPause();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewSettings() {
		// JavaScript is switched on for the sign-in pages; the annotation only silences the lint
		// warning about it.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
	}

}
