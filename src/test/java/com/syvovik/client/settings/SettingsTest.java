/*
 * Covers the Settings page, the tutorial and the feedback page, each test logging in a fresh
 * account through LoggedInTestCase. The PostingWebView shadow is registered through @Config for
 * every test here. It records what the feedback page posts, so the URL and form body can be
 * checked.
 */
package com.syvovik.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.SimpleWebViewActivity;
import com.syvovik.client.presentation.feedback.FeedbackPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.settings.SettingsPage;
import com.syvovik.client.presentation.tutorial.TutorialActivity;

/** Settings page, tutorial from settings, feedback. */
@Config(shadows = SettingsTest.PostingWebView.class)
public class SettingsTest extends LoggedInTestCase {

    @Test
    public void settingsShowsUserAndSubscriptionTogglesRememberMeAndOpensTerms() {
        SyvoVikSlidingActivity home = loginAndOpen("Settings", SettingsPage.class);
        // The subscription rows fill in after the page loads, so the test waits for the name
        // before reading any of them.
        waitUntil("subscription rows", () -> !text(home, R.id.subscriptions_name).isEmpty());
        assertEquals(email, text(home, R.id.settings_username));
        assertEquals("Free plan", text(home, R.id.subscriptions_name));
        assertEquals("No active subscription", text(home, R.id.subscription_metadata));

        CheckedTextView rememberMe = (CheckedTextView) home.findViewById(R.id.settings_remember_me_cb);
        // The toggle is checked relative to the starting state, so the test passes whichever
        // default the configuration holds.
        boolean before = rememberMe.isChecked();
        home.findViewById(R.id.settings_remember_me_btn).performClick();
        assertEquals(!before, rememberMe.isChecked());
        // One tap must flip both the visible checkbox and the stored configuration flag.
        assertEquals(!before, PhoneApplication.getInstance().getConfiguration().isCheckedRememberMe());

        home.findViewById(R.id.settings_tos_button).performClick();
        SimpleWebViewActivity tos = follow(home, SimpleWebViewActivity.class);
        assertEquals(home.getString(R.string.terms_of_service_url),
                shadowOf((WebView) tos.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void tutorialOpensOnFirstRunAndFromSettingsAndCloses() {
        // login() leaves the first-run tutorial start queued, so follow picks it up here.
        SyvoVikSlidingActivity home = login();
        TutorialActivity first = follow(home, TutorialActivity.class);
        ViewPager pager = (ViewPager) first.findViewById(R.id.tutorial_viewpager);
        assertEquals(9, pager.getAdapter().getCount());
        assertTrue(texts(pager).contains("[Welcome]"));
        // Showing the tutorial once clears the first-run flag.
        assertFalse(PhoneApplication.getInstance().getConfiguration().isFirstRun());
        first.findViewById(R.id.close_tutorial_button).performClick();
        assertTrue(first.isFinishing());

        openFromMenu(home, "Settings", SettingsPage.class);
        home.findViewById(R.id.settings_tutorial_button).performClick();
        TutorialActivity again = follow(home, TutorialActivity.class);
        ViewPager againPager = (ViewPager) again.findViewById(R.id.tutorial_viewpager);
        // Item 8 is the last of the 9 pages, reached without animation.
        againPager.setCurrentItem(8, false);
        idleFor(500);
        assertTrue(texts(againPager).contains("[You are ready]"));
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void feedbackPostsItsTypeAndVersionToTheFeedbackUrl() throws Exception {
        // From Settings: opened from HomePage, its onPause cancels the page's config task.
        SyvoVikSlidingActivity home = loginAndOpen("Settings", SettingsPage.class);
        openFromMenu(home, "Got an idea", FeedbackPage.class);
        WebView webView = (WebView) home.findViewById(R.id.webview);
        // The cast works only because the @Config shadow replaces the default WebView shadow.
        PostingWebView shadow = (PostingWebView) shadowOf(webView);
        waitUntil("feedback post", () -> shadow.postedUrl != null);
        assertEquals(home.getString(R.string.feedback_url), shadow.postedUrl);
        assertEquals("Got an Idea", home.getPageTitle());
        // The body is the string data= followed by URL-encoded JSON, decoded below.
        String body = new String(shadow.postedData, "UTF-8");
        assertTrue(body, body.startsWith("data="));
        JSONObject data = new JSONObject(URLDecoder.decode(body.substring("data=".length()), "UTF-8"));
        assertEquals("newidea", data.getString("Target"));
        assertEquals(email, data.getString("Email"));
        // The version sent is the installed package's versionName.
        assertEquals(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName,
                data.getString("SyvoVik_Version"));
    }

    /** Robolectric's WebView has no postUrl; this one keeps what was posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Package-private so the test reads the values straight from the shadow; null until a post
         * happens.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Stands in for WebView.postUrl, keeping only the latest URL and body.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }
}
