/*
 * Shows a full-screen dialog whose JavaScript-enabled WebView either loads the URL from its
 * arguments or, for the support address, clears cookies and caching and posts account and device
 * details as a form. newFeedbackDialog builds on newInstance and adds a target name and the app
 * version to the arguments, which onCreateDialog reads back. Listener objects created with this
 * dialog handle the close button, page loading and key presses. Each onCreateDialog inflates a new
 * root view, so the view fields always point at the latest one.
 */
package com.syvovik.client.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import logging.Logger;
import analytics.Analytics;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;
import com.syvovik.client.widget.SyvoVikDialog;
import com.google.gson.JsonObject;

import org.apache.http.util.EncodingUtils;

public class WebDialog extends SyvoVikDialog {
    ProgressBar progressBar;

    final Logger logger = Logger.getLogger(WebClient2.class);
    WebView webView;
    /**
     * Set only through newInstance and never stored in the arguments bundle.
     */
    WebDialogListener listener;
    private String url;
    private View rootView;
    private String feedbackTarget;
    private String appVersion;

    /**
     * Maps the type to a target name: 702 gives newidea, 703 gives newticket, and anything else
     * gives home. The extras go into the same Bundle that newInstance already attached.
     */
    public static WebDialog newFeedbackDialog(final int type, final String appVersion) {
        String target;
        switch (type) {
            case 702: target = "newidea"; break;
            case 703: target = "newticket"; break;
            default: target = "home"; break;
        }
        WebDialog dialog = newInstance("http://support.docs-app.example/", null);
        dialog.getArguments().putString("feedback_target", target);
        dialog.getArguments().putString("app_version", appVersion);
        return dialog;
    }

    public static WebDialog newInstance(String url) {
        return newInstance(url, null);
    }

    /**
     * Every call initialises analytics and logs one event before the dialog is built.
     */
    public static WebDialog newInstance(String url, WebDialogListener listener) {
        Analytics.init();
        Analytics.logEvent("Enter WebView Event");

        WebDialog dialog = new WebDialog();
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        url = getArguments().getString("web_url");

        rootView = View.inflate(getActivity(), R.layout.ouath_webview, null);
        Button closeBtn = (Button)rootView.findViewById(R.id.oauth_closeBtn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new CloseClickListener(this));
        }

        // Views are looked up in the root view, which is inflated anew on each call.
        progressBar = (ProgressBar)rootView.findViewById(R.id.loading);
        webView = (WebView)rootView.findViewById(R.id.oauth_webView);
        webView.setTag(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebClient2(this));

        // With a null or empty URL nothing is loaded, but the dialog is still built.
        if (!TextUtils.isEmpty(url)) {
            // Only an exact match with the support address takes the POST path; every other URL
            // goes to loadUrl.
            if (url.equals("http://support.docs-app.example/")) {
                url = getArguments().getString("web_url");
                feedbackTarget = getArguments().getString("feedback_target");
                appVersion = getArguments().getString("app_version");

                // Caching is turned off and all cookies are removed before the post is sent.
                clearWebState();

                String feedbackTarget = this.feedbackTarget;
                String appVersion = this.appVersion;
                WebView webView = this.webView;

                // The POST goes to the HTTPS address, not to the HTTP one matched above.
                final String targetUrl = "https://support.docs-app.example/";

                String androidUserAgent = "Android";
                webView.getSettings().setUserAgentString(androidUserAgent);

                final String email = SyvoVikApplication.getInstance().getCache().getAccount().getEmail();
                final String deviceType = Build.MANUFACTURER + " " + Build.PRODUCT;
                // For example, SDK level 19 gives "Android v19".
                final String deviceOS = "Android v" + Build.VERSION.SDK_INT;

                JsonObject json = new JsonObject();
                json.addProperty("Target", feedbackTarget);
                json.addProperty("Email", email);
                json.addProperty("Device_Type", deviceType);
                json.addProperty("Device_OS", deviceOS);
                json.addProperty("SyvoVik_Version", appVersion);

                // The body is "data=" followed by the URL-encoded JSON text, sent as UTF-8 bytes, for
                // example data=%7B%22Target%22%3A%22home%22...
                String postData = "data=" + Uri.encode(json.toString());

                // postUrl sends these bytes as a POST body to the target.
                webView.postUrl(targetUrl, EncodingUtils.getBytes(postData, "UTF-8"));
            } else {
                loadUrl(url);
            }
        }
        // This string is set after the load call on both paths, and it replaces the Android string
        // set in the feedback branch.
        String iPhoneUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) " +
                            "AppleWebKit/534.46 (KHTML, like Gecko) " +
                            "Version/5.1 Mobile/9A334 Safari/7534.48.3";
        webView.getSettings().setUserAgentString(iPhoneUserAgent);

        /*
         * Zoom support, plus a wide viewport with overview mode.
         */
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        Dialog dialog = new Dialog(getActivity(), 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Copies the current window attributes and then stretches the width and height to match
        // the parent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setOnKeyListener(new DismissKeyListener(this));
        return dialog;
    }

    public final void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Turns off app cache, form data and password saving on this WebView and forces LOAD_NO_CACHE.
     * It then removes every cookie from the process-wide CookieManager, which affects all WebViews
     * in the app.
     */
    public final void clearWebState() {
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    public final String getDialogTag() {
        return "web_dialog";
    }

    @Override
    protected final View getInputView() {
        // Returns the current WebView, which is null before onCreateDialog runs.
        return webView;
    }

}
