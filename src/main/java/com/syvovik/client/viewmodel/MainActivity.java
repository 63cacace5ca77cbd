/*
 * Launch screen. onCreate starts a session check once per cache. If the intro was shown before, it
 * launches the BoxFlowManager flow straight away; otherwise it prepares an intro animation on a
 * resized image. When analytics is enabled it records an App Start event with the device ID and
 * model. onResume starts the intro through a posted runnable or launches the flow, onStop clears
 * the intro flag and resets the loading overlay, and onDestroy releases the application cache.
 */
package com.syvovik.client.viewmodel;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;
import com.syvovik.client.widget.AnimationView;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
    private ImageView introImage;
    AnimationView introAnimation;
    /**
     * True only in an instance that set up the intro, and cleared in onStop, so a later resume in
     * that instance can launch the flow.
     */
    private boolean introActive;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session check runs only until the cache marks it done; RegisterAutoTask handles its
        // result.
        if (!SyvoVikApplication.getInstance().getCache().isSessionChecked()) {
            final tasks.BackgroundTask task = new tasks.CheckSessionTask();
            task.setCallback(new RegisterAutoTask(this, this));
            task.execute();
        }

        if (SyvoVikApplication.getInstance().getCache().isIntroShown()) {
            BoxFlowManager.getInstance().launch(this, getIntent());
        } else {
            introActive = true;
            introAnimation = new IntroAnimationDrawable(this, (AnimationDrawable) getResources().getDrawable(
                    R.drawable.intro_animation));
            introImage = (ImageView) findViewById(R.id.image_view_animation);

            introImage.setBackgroundDrawable(introAnimation);

            final RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) introImage
                    .getLayoutParams();
            // The intro image is sized from dimension resources rather than from the animation
            // frames.
            params.width = getResources().getDimensionPixelSize(R.dimen.animated_logo_width);
            params.height = getResources().getDimensionPixelSize(R.dimen.animated_logo_height);

        }

        if (SyvoVikApplication.getInstance().getCache().isAnalyticsEnabled()) {
            // The secure ANDROID_ID serves as the device identifier sent with the analytics event.
            final String deviceId = Settings.Secure.getString(SyvoVikApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            final String model = android.os.Build.MANUFACTURER
                    + "-"
                    + android.os.Build.MODEL;
            final Map<String, String> properties = new HashMap<String, String>();
            properties.put("Android Tablet Unique", deviceId);
            properties.put("Client Device Type", model);

            analytics.Analytics.getInstance().trackEvent("App Start", properties);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        introActive = false;
        com.syvovik.client.widget.LoadingOverlay.getInstance().reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final SyvoVikApplication cOnApplication = (SyvoVikApplication) getApplication();
        // Releases the application-wide cache when this screen is destroyed.
        cOnApplication.getCache().release();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (!SyvoVikApplication.getInstance().getCache().isIntroShown()) {
            // introImage is set only in onCreate's intro branch, which runs under the same
            // not-shown condition; the start is posted so it runs after the view is laid out.
            introImage.post(new IntroStartRunnable(this));
        } else {
            // The flow launches when the intro has been shown and no intro is playing in this
            // instance.
            if (!introActive) {
                BoxFlowManager.getInstance().launch(this, getIntent());
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.debug("MainActivity onConfigurationChanged()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fade-out replaces the default transition as this screen pauses.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.animation;
    }

}
