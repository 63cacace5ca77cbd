/*
 * Shows a feedback web page whose title, target and analytics event come from the FEEDBACK_TYPE in
 * the page's data bundle. The WebView is set up with caching off, and a form-encoded JSON
 * description of the user and device is POSTed to the feedback URL. Before posting, the user's
 * country display name is looked up: it maps the session's country code through the cached client
 * config, or through a config fetched in the background. If the fetch fails, the post goes out
 * without refreshing the country. onDataChanged always refreshes the fields, but it starts a load
 * only once onActivityCreated has found the WebView.
 */
package com.syvovik.client.presentation.feedback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.user.OnSessionAvailableListener;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ClientConfigTask;
import com.syvovik.client.business.webclient.model.dto.ClientConfigDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.widget.ProgressHud;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class FeedbackPage extends SlidingBasePage {

    private final Logger LOGGER = Logger.getInstance(FeedbackPage.class);

    public static final String FEEDBACK_TYPE_KEY = "feedback_type";
    public static final String APP_VERSION = "app_version";

    private static final String HOME_TARGET = "home";
    private static final String NEW_IDEA_TARGET = "newidea";
    private static final String NEW_TICKET_TARGET = "newticket";

    private String pageTarget;
    private String pageName = "";
    private WebView webView;
    private String appVersion;
    /**
     * Set only in postFeedbackUrlWithCountry; otherwise it keeps its earlier value or stays null.
     */
    private String countryDisplayName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WebView must be found before onDataChanged runs below, because that call starts the
        // load only when webView is set.
        webView = (WebView) findViewById(R.id.webview);
        setWebViewSettings();
        onDataChanged(data);
    }

    private void initData(){
        // The bundle must hold a FEEDBACK_TYPE under FEEDBACK_TYPE_KEY, because switching on null
        // throws NullPointerException.
        FEEDBACK_TYPE feedType = (FEEDBACK_TYPE) data.getSerializable(FEEDBACK_TYPE_KEY);
        appVersion = data.getString(APP_VERSION);
        switch (feedType){
            case HATE:
                pageName = "Hate it";
                pageTarget = NEW_TICKET_TARGET;
                Tracker.get().logEventWithParams("Support - Hate it");
                break;
            case IDEA:
                pageName = "Got an Idea";
                pageTarget = NEW_IDEA_TARGET;
                Tracker.get().logEventWithParams("Support - Send Feedback");
                break;
            case HELP:
                pageName = "Help";
                pageTarget = HOME_TARGET;
                Tracker.get().logEventWithParams("Support - Ask a Question");
                break;
            // Any other value falls back to the Help page, with no analytics event.
            default:
                pageName = "Help";
                pageTarget = HOME_TARGET;
                break;
        }
    }

    @Override
    public void onDataChanged(Bundle data){
        super.onDataChanged(data);
        initData();
        // When data arrives before the view exists, only the fields are filled, and
        // onActivityCreated starts the load later.
        if (webView != null){
            startFeedbackPageLoad();
        }
    }

    private void setWebViewSettings(){
        webView.setWebViewClient(new FeedbackWebClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Caching is off for every page load. Clearing cookies goes through the process-wide
        // CookieManager, so it affects every WebView in the app, not only this one.
        setCacheEnabled(false);
    }

    private void setCacheEnabled(boolean cacheEnabled) {
        webView.getSettings().setAppCacheEnabled(cacheEnabled);
        webView.getSettings().setSaveFormData(cacheEnabled);
        webView.getSettings().setSavePassword(cacheEnabled);

        if (!cacheEnabled) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            CookieManager.getInstance().removeAllCookie();
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * The body is "data=" followed by URL-encoded JSON, sent as UTF-8. For example, before encoding,
     * data={"Target":"newidea","Device_OS":"Android v19",...}.
     */
    private void postFeedbackUrl(String target, String appVersion ) {
        LOGGER.d("postFeedbackUrl(target=%s, appVersion=%s", target, appVersion);
        String username = PhoneApplication.getInstance().getConfiguration().getCredentials().getUsername();

        JsonObject params = new JsonObject();
        params.addProperty("Target", target);
        params.addProperty("Email", username);
        // Manufacturer and product joined by a space.
        params.addProperty("Device_Type", Build.MANUFACTURER + " " + Build.PRODUCT);
        params.addProperty("Device_OS", "Android v" + Build.VERSION.SDK_INT);
        params.addProperty("SyvoVik_Version", appVersion);
        params.addProperty("User_Location", countryDisplayName);
        // Uri.encode percent-encodes the JSON so that characters such as '&' and '=' inside values
        // cannot break the single data field.
        webView.postUrl(activity.getString(R.string.feedback_url), EncodingUtils.getBytes("data=" + Uri.encode(params.toString()), "UTF-8"));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.feedback_layout;
    }

    @Override
    public String getTitleEdit() {
        return pageName;
    }

    private class FeedbackWebClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LOGGER.v("Page started: " + url);
            // Clears a stale title while loading; onPageFinished sets pageName again.
            if (!activity.getPageTitle().equals(pageName))
                activity.setPageTitle("");
            ProgressHud.instance().showProgressHud(2131624000, activity);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOGGER.v("Page finished: " + url);
            super.onPageFinished(view, url);
            activity.setPageTitle(pageName);
            ProgressHud.instance().hideProgressHud(activity);
        }
    }

    @Override
    public void goBack() {
        LOGGER.d("goBack()");
        // Back always returns to the home page and never steps back through the WebView's history.
        activity.goHome();
    }

    public enum FEEDBACK_TYPE{
        HATE,
        IDEA,
        HELP
    }

    private void startFeedbackPageLoad(){
        LOGGER.d("startFeedbackPageLoad()");
        // The cached config avoids a network round trip; otherwise a background task fetches it
        // before posting.
        ClientConfigDto clientConfig = SyvoVikLogic.getInstance().getUserRequests().getCachedClientConfig();
        if (clientConfig != null ){
            postFeedbackUrlWithCountry(clientConfig);
        }
        else {
            ClientConfigTask configTask = new ClientConfigTask("accountProfile");
            configTask.setResponseHandler(new GenericResponseHandler<ClientConfigDto>(activity) {
                @Override
                public void onSuccess(ClientConfigDto result) {
                    postFeedbackUrlWithCountry(result);
                }

                @Override
                public void onError(SyvoVikException errorCause) {
                    // Posts anyway, leaving countryDisplayName as it was.
                    postFeedbackUrl(pageTarget, appVersion);
                }
            });
            BackgroundTaskExecutor.getInstance().executeBackgroundTask(configTask, activity);
        }
    }

    private void postFeedbackUrlWithCountry(ClientConfigDto clientConfig){
        final Map<String, String> countryMap = new HashMap<String, String>();
        for(ClientConfigDto.Country country : clientConfig.countries)
        {
            // A repeated country code keeps the last display name.
            countryMap.put(country.code, country.displayName);
        }

        UserSession.getCurrentSession(activity, new OnSessionAvailableListener() {
            @Override
            public void onSessionAvailable(UserSession userSession) {
                String countryCode = userSession.getCountry();
                // An unknown or null code gives a null display name.
                countryDisplayName = countryMap.get(countryCode);
                postFeedbackUrl(pageTarget, appVersion);
            }
        });
    }
}
