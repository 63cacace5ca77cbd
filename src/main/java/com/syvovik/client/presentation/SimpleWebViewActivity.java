/*
 * Shows one web page in a zoomable WebView, with a progress bar visible from page start to page
 * finish. The URL comes from URL_EXTRA_KEY, or else from the "uri" query parameter of a VIEW
 * intent with the syvovik-welcome scheme; with neither, the activity finishes. Success or failure
 * of the terms page is logged to analytics, and a load error shows a dialog whose OK closes the
 * activity. When the first URL is a channel link, certain navigations clear shared GlobalContext
 * state. Back always resets GlobalContext before deciding where to go.
 */
package com.syvovik.client.presentation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;

public class SimpleWebViewActivity extends PhoneBaseActivity {

	@Override
	protected boolean isNotificationAllowed() {
		// Notifications are not allowed over this screen.
		return false;
	}

	/**
	 * Only the presence of this extra is checked in onBackPressed; its value is ignored.
	 */
	public static final String DO_NOT_OVERRIDE_BACK = "do_not_override_back_extra";
	public static final String URL_EXTRA_KEY = "url_extra";

	/**
	 * Compared by exact string equality with the finished and failing URLs, so a URL differing
	 * only by a trailing slash is not matched.
	 */
	public static final String TOS_LINK = "http://site.example/terms-of-services/";

	private WebView webWiew;
	private String urlToLoad;
	private ProgressBar loadingProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_web_view_layout);

		loadingProgressBar = (ProgressBar) findViewById(R.id.web_view_progress_bar);

		webWiew = (WebView) findViewById(R.id.web_view);
		webWiew.getSettings().setBuiltInZoomControls(true);
		webWiew.getSettings().setSupportZoom(true);
		webWiew.getSettings().setUseWideViewPort(true);
		webWiew.getSettings().setLoadWithOverviewMode(true);
		// The initial scale is in percent; 1 together with the wide viewport and overview mode
		// makes the page open zoomed out to fit the screen width.
		webWiew.setInitialScale(1);

		webWiew.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingProgressBar.setVisibility(View.INVISIBLE);
				loadingProgressBar.clearAnimation();
				// Only the terms page logs a result; other pages just hide the progress bar.
				if (TOS_LINK.equals(url)) {
					Tracker.get().add("Result", Tracker.Result.Success.toString()).logEventWithParams("Terms Of Service Result");
				}
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingProgressBar.setVisibility(View.VISIBLE);
				loadingProgressBar.animate();
			};

			// Hides the progress bar and shows an error dialog whose OK button finishes the
			// activity; a failure event is logged only when the failing URL is the terms page.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				loadingProgressBar.setVisibility(View.INVISIBLE);
				loadingProgressBar.clearAnimation();
				new DialogProvider(SimpleWebViewActivity.this).showErrorDialog(getResources().getString(
				                R.string.error_loading_web_page), new ButtonDialog.DialogListener() {
					@Override
					public void onPositiveClick(ButtonDialog dialog) {
						super.onPositiveClick(dialog);
						SimpleWebViewActivity.this.finish();
					}
				});

				if (TOS_LINK.equals(failingUrl)) {
					Tracker.get().add("Result", Tracker.Result.Failure.toString()).logEventWithParams("Terms Of Service Result");
				}
			};

			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//Channel flow
				if (urlToLoad != null && urlToLoad.contains("channel.docsapp.example")) {
					// On the share-link page the stored web view URL is cleared and the activity
					// closes, and returning true stops the WebView from loading that page.
					if (url.contains("shareLink.html")) {
						LOGGER.v("ShareLing flow. opening file in streaming.");

						GlobalContext.getInstance().setShareFlowWebViewUrl(null);
						finish();
						return true;
					} else if (url.contains("ExpiredLink.html")) {
						GlobalContext.getInstance().setSharedFileUri(null);
						GlobalContext.getInstance().setShareFlowWebViewUrl(null);
					}
				}


				// The default returns false, so the WebView loads the URL itself.
				return super.shouldOverrideUrlLoading(view, url);

            }
		});

		urlToLoad = getIntent().getStringExtra(URL_EXTRA_KEY);

		// Without the extra, only a VIEW intent with the syvovik-welcome scheme, compared ignoring
		// case, is accepted.
		if (urlToLoad == null) {
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)
							&& "syvovik-welcome".equalsIgnoreCase(getIntent().getScheme())) {
				webWiew.loadUrl(getIntent().getData().getQueryParameter("uri"));
			}
			else {
				finish();
			}
		} else {
			webWiew.loadUrl(urlToLoad);
		}
	}

	@Override
	public void onBackPressed() {
		// Runs on every back press, before either branch.
		GlobalContext.getInstance().reset();

		Intent existingIntent = getIntent();
		if (existingIntent != null && existingIntent.hasExtra(DO_NOT_OVERRIDE_BACK)) {
			super.onBackPressed();
		} else {
			finish();
			Intent intent = new Intent(this, IntroAnimationActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an intro activity already in the task and removes
			// those above it, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
