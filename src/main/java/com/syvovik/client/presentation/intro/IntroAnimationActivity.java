/*
 * Launch screen that records how the app was opened, then starts IntroActivity either at once or
 * after a frame animation. onCreate reads the caller intent's action: the two custom Box actions
 * store the OneCloudData extra and the request type in GlobalContext, and an ACTION_VIEW with data
 * is routed by query parameters and scheme to the shared link, shared file or SD card handler.
 * Each handler writes its values into GlobalContext and logs an analytics event before
 * IntroActivity is started, so the intro flow can read them later. The delayed Runnable that ends
 * the animation is removed in onPause and onBackPressed, and onPause also finishes this activity.
 */
package com.syvovik.client.presentation.intro;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Locale;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.R;
import com.syvovik.client.box.BoxIntegration;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.crypto.Hashing;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.cache.GlobalContext;

/**
 * Shows the intro animation to the user and redirects to {@link IntroActivity}.
 * 
 */
public class IntroAnimationActivity extends PhoneBaseActivity {
    private static final Logger LOGGER = Logger
            .getInstance(IntroAnimationActivity.class);

    /**
     * Kept as fields so onPause and onBackPressed can remove the pending callback; both stay null
     * when the remember-me branch skips the animation.
     */
    private Handler animationHandler;
    private Runnable endAnimationRunnable;
    
    @Override
    protected boolean isNotificationAllowed() {
        return false;
    }

/** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_animation_layout);

        Intent callerIntent = getIntent();
        // An intent without an action skips the dispatch and goes straight to the login or
        // animation step below.
        if ((callerIntent != null) && (callerIntent.getAction() != null)) {

            if (callerIntent.getAction().equals(
                    "com.syvovik.client.presentation.VIEW_FILE_FROM_BOX")) {
                viewFromBox(callerIntent);
            } else if (callerIntent.getAction().equals(
                    "com.syvovik.client.presentation.CREATE_FILE_FROM_BOX")) {
                createFromBoxFlow(callerIntent);
            } else if (callerIntent.getAction().equals(Intent.ACTION_VIEW)
                    && callerIntent.getData() != null) {
                // getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
                // such as mailto:, so no flow is chosen and startup continues normally.
                try {
                    
                    Uri uri = callerIntent.getData();
                    String linkType = uri.getQueryParameter("type");
                    
                    // source is only read from channel host URIs; for any other host only the type
                    // parameter and the scheme decide.
                    String source = null;
                    if (isChannelHost(uri)) {
                        source = uri.getQueryParameter("source");
                    }
                    
                    // The shared link test runs first, so a URI matching both tests, such as
                    // source=Share_Link with type=sharedFile, takes shareLinkFlow; a URI matching
                    // neither is treated as a local file.
                    if ("Share_Link".equals(source) || "sharedLink".equalsIgnoreCase(linkType)
                            || "syvovik".equalsIgnoreCase(getIntent().getScheme())) {
                        shareLinkFlow(uri);
                    } else if ("Share_File".equals(source) || "sharedFile".equalsIgnoreCase(linkType)
                            || "syvovik-shared".equalsIgnoreCase(getIntent().getScheme())) {
                        shareFileFlow(uri);
                    } else {
                        sdcardFlow(callerIntent);
                    }
                    
                } catch (UnsupportedOperationException e) {
                    LOGGER.e("Cannot extract query parameter for uri, %s", e);
                }
            }
        }

        // Remembered login skips the animation and opens IntroActivity immediately.
        if (PhoneApplication.getInstance().getConfiguration().isCheckedRememberMe()) {
            // going on the Login screen
            goToLoginScreen();
        } else {
            // display intro animation here
            ImageView img = (ImageView) findViewById(R.id.intro_animation_image_view);
            img.setBackgroundResource(R.drawable.intro_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
            frameAnimation.start();

            animationHandler = new Handler();
            endAnimationRunnable = new Runnable() {
                @Override
                public void run() {
                    goToLoginScreen();
                }
            };
            // The delay uses only the first frame's duration, as if every frame lasted that long,
            // plus 500 ms; for example 20 frames of 100 ms give 2500 ms.
            animationHandler.postDelayed(endAnimationRunnable, frameAnimation.getDuration(0)
                    * frameAnimation.getNumberOfFrames() + 500);
        }

        // Device name is manufacturer and model joined by a dash, sent once with the first-launch
        // event.
        if (PhoneApplication.getInstance().getConfiguration().isFirstRun()) {
            String androidDeviceName = Build.MANUFACTURER + "-" + Build.MODEL;
            Tracker.get().add("Client Device Type", androidDeviceName)
                    .logEventWithParams("App First launch");
        }

    }

    /**
     * Configuration to handle view request from Box.
     */
    private void viewFromBox(Intent callerIntent) {
        LOGGER.d("Entered view file from box flow");
        // A missing extra stores null in GlobalContext; nothing here checks it.
        OneCloudData boxData = (OneCloudData) callerIntent
                .getParcelableExtra("one_cloud_data");
        
        GlobalContext.getInstance().setBoxRequestType(
                (BoxIntegration.RequestType) callerIntent
                        .getSerializableExtra("box_request_type"));
        
        GlobalContext.getInstance().setOneCloudData(boxData);
        
        Tracker.get().add("Trigger", "BOX FLOW - VIEW FILE")
                .logEventWithParams("External File Opened");
    }

    /**
     * Configuration to handle create file request from Box.
     */
    private void createFromBoxFlow(Intent callerIntent) {
        LOGGER.d("Entered create file from box flow");
        OneCloudData boxData = (OneCloudData) callerIntent
                .getParcelableExtra("one_cloud_data");
        
        GlobalContext.getInstance().setBoxRequestType(
                (BoxIntegration.RequestType) callerIntent
                        .getSerializableExtra("box_request_type"));
        
        GlobalContext.getInstance().setOneCloudData(boxData);
        
        Tracker.get().add("Trigger", "BOX FLOW - CREATE A NEW FILE")
                .logEventWithParams("External File Opened");
    }

    /**
     * Configuration to handle view file request triggered from SD card
     * or from e-mail attachment flow.
     */
    private void sdcardFlow(Intent callerIntent) {
        LOGGER.d("Entered view file from sdcard/email flow");
        String filePath = callerIntent.getData().getPath();
        String fileTitle = callerIntent.getData().getLastPathSegment();

        GlobalContext.getInstance().setExternalFilePath(filePath);
        GlobalContext.getInstance().setExternalFileName(fileTitle);
        
        Tracker.get().add("Trigger", "SD CARD").logEventWithParams("External File Opened");
    }

    /**
     * Configuration to handle view file request triggered by a file sharing link.
     */
    private void shareFileFlow(Uri uri) {
        LOGGER.d("Entered view file from shareFile link flow");

        // Unlike shareLinkFlow, this uses the shareId= marker and also adds the hashed uri to the
        // tracker before logging.
        String storageFileUri = getStorageFileUri(uri, "shareId=");
        GlobalContext.getInstance().setSharedFileUri(storageFileUri);
        GlobalContext.getInstance().setSharedType(FileFactory.ShareLinkType.SHARED_FILE);

        Tracker.get().add("uri", Hashing.sha1(storageFileUri));
        Tracker.get().add("Trigger", "SHARE FILE").logEventWithParams("External File Opened");

    }

    /**
     * Configuration to handle view file request triggered by a sharing link.
     */
    private void shareLinkFlow(Uri uri) {
        LOGGER.d("Entered view file from sharedLink flow.");

        String storageFileUri = getStorageFileUri(uri, "linkId=");

        GlobalContext.getInstance().setSharedFileUri(storageFileUri);
        GlobalContext.getInstance().setSharedType(FileFactory.ShareLinkType.SHARED_LINK);

        Tracker.get().add("Trigger", "SHARE LINK").logEventWithParams("External File Opened");
    }

    /**
     * Extract the storage file uri param value from the uri.
     * @return Value of the storage uri parameter
     */
    private String getStorageFileUri(Uri uri, String queryParamName) {
        // default: value of the linkId query parameter
        String storageFileUri = uri.getQueryParameter("linkId");
        // channel host: the value is everything after the given parameter name
        if (isChannelHost(uri)) {
            // For channel hosts the full URI is kept for a web view, and the value becomes the raw
            // text after the first occurrence of the marker, still encoded and including later
            // parameters; ...?shareId=abc&x=1 gives abc&x=1.
            GlobalContext.getInstance().setShareFlowWebViewUrl(uri.toString());
            String uriString = uri.toString();
            storageFileUri = uriString.substring(uriString.indexOf(queryParamName)
                    + queryParamName.length());
        }

        // For other hosts the linkId parameter is returned even when called with shareId=, so
        // shareFileFlow also reads linkId there.
        return storageFileUri;
    }

    /**
     * Checks whether the uri host is the channel host or one of its subdomains.
     */
    private static boolean isChannelHost(Uri uri) {
        // URIs without an authority have no host and are never channel hosts.
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Lowercased so the match ignores case; the leading dot in the suffix accepts
        // a.channel.docsapp.example but not xchannel.docsapp.example.
        host = host.toLowerCase(Locale.US);
        return host.equals("channel.docsapp.example")
                || host.endsWith(".channel.docsapp.example");
    }

    /** {@inheritDoc} */
    @Override
    public boolean redirectToLoginIfNoInternet() {
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops a pending goToLoginScreen from starting IntroActivity after
        // the user has left; finish keeps this screen out of the back stack, including after
        // IntroActivity itself is started.
        if (animationHandler != null && endAnimationRunnable != null) {
            animationHandler.removeCallbacks(endAnimationRunnable);
        }

        finish();
    }

    /**
     * (Re)opening the login screen.
     */
    private void goToLoginScreen() {
        // The intent carries no GOTO_PROVIDER_REGISTER extra, so IntroActivity shows its restored
        // page or the welcome page.
        Intent showLoginScreenIntent = new Intent(this, IntroActivity.class);
        startActivity(showLoginScreenIntent);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Back during the animation removes the pending callback first, so IntroActivity is not
        // opened after the user has backed out.
        if (animationHandler != null && endAnimationRunnable != null) {
            animationHandler.removeCallbacks(endAnimationRunnable);
        }
        
        super.onBackPressed();
                    
    }    
}
