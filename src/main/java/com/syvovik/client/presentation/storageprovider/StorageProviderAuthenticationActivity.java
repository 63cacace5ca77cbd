/*
 * Runs a provider's sign-in inside a WebView and registers the provider with the server once the
 * page navigates to a callback address. Each onResume asks the server, through
 * RequestAuthLinkTask, for an auth link and a payload. The payload is stored and the link is
 * loaded, after a warning dialog if the reply carries one. The WebView client checks every URL it
 * is about to navigate to. A callback URL starts RegisterProviderTask with that URL and the stored
 * payload, and a market link is passed to a store app or the web store. The activity result stays
 * cancelled unless registration succeeds, and a success also marks the cached root and the
 * matching provider as stale.
 */
package com.syvovik.client.presentation.storageprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.RegisterProviderTask;
import com.syvovik.client.business.task.RequestAuthLinkTask;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.business.webclient.model.dto.StorageProvAuthLinkDto;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.util.Collection;

/**
 * This activity permits the user to register an external Storage Provider from
 * a list of supported Storage Providers. For this purpose this class uses an
 * instance of the WebView class to handle user's interaction.
 */
public class StorageProviderAuthenticationActivity extends PhoneBaseActivity {

  /**
   * Any URL starting with this prefix counts as the end of the sign-in.
   */
  private static final String LOCALHOST_REDIRECT_CALLBACK_SCHEME = "http://localhost";

  /**
   * A URL that contains this text before its first "?" also counts as the end of the sign-in.
   */
  private static final String SYVOVIK_REDIRECT_CALLBACK_SCHEME = "callback.example";

  /**
   * Prefix of store links that are opened outside the WebView instead of being loaded.
   */
  private static final String GOOGLE_PLAY_REDIRECT_SCHEME = "market://details?id=";

  /**
   * Extra set by the caller when a new account is wanted; it defaults to false when absent.
   */
  public static final String GET_DROP_BOX_ACCOUNT_EXTRA_KEY = "getDropBoxAccount";

  /**
   * Extra that carries the provider to authenticate; without it onResume finishes the activity.
   */
  public static final String STORAGE_PROVIDER_EXTRA_KEY = "storageProviderKey";

  private StorageProvider storageProvider;

  private WebView webView;

  /**
   * Payload from the auth-link reply, sent back together with the callback URL when registering.
   */
  private String authPayload;

  private boolean getDropBoxAccount;

  /**
   * Lets only one registration run at a time; a failure clears it so that a later callback can try
   * again.
   */
  private boolean registrationCalled;

  public static final int REQ_CODE_AUTH_SERVICE = 101;

  /**
   * Called when the activity is first created. This is were you should do all
   * of your normal static set up: create views, bind data to lists, and so on.
   * This method is passed a Bundle object containing the activity's previous
   * state, if that state was captured.Always followed by onStart().
   * 
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.webview_authentication_layout);

    // The default result is cancelled, so finishing by any path other than a successful
    // registration, back included, reports a cancellation to the caller.
    setResult(Activity.RESULT_CANCELED);

    this.webView = (WebView) this.findViewById(R.id.web_view);
    this.setWebViewSettings();
    this.webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; the hud is shown while the
        // handled action runs.
        boolean handled = handleLoadedUrl(url);
        if (handled) {
          ProgressHud.instance().showProgressHud(2131624000, StorageProviderAuthenticationActivity.this);
        }
        return handled;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ProgressHud.instance().hideProgressHud(StorageProviderAuthenticationActivity.this);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The hud is shown at every page start and hidden when the page finishes or fails.
        ProgressHud.instance().showProgressHud(2131624000, StorageProviderAuthenticationActivity.this);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        ProgressHud.instance().hideProgressHud(StorageProviderAuthenticationActivity.this);
        
        // Any load error closes the activity once the user confirms, with the result still
        // cancelled.
        dialogProvider.showErrorDialog(getResources().getString(R.string.error_loading_web_page), new ButtonDialog.DialogListener() {
          @Override
          public void onPositiveClick(ButtonDialog dialog) {
            super.onPositiveClick(dialog);
            StorageProviderAuthenticationActivity.this.finish();
          }
        });

      }
    });

    this.getDropBoxAccount = getIntent().getBooleanExtra(GET_DROP_BOX_ACCOUNT_EXTRA_KEY, false);
    // Read after the WebView client is set up; onResume checks it and finishes when it is null.
    this.storageProvider = (StorageProvider) this.getIntent().getSerializableExtra(STORAGE_PROVIDER_EXTRA_KEY);

  }

  @Override
  public void onPause() {
    // Stops loading the current page in the WebView.
    webView.stopLoading();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The auth link is requested on every resume, not only the first, so returning to this
    // activity restarts the sign-in with a fresh link and payload.
    if (this.webView != null) {
      if (this.storageProvider != null) {
        ProgressHud.instance().showProgressHud(2131624000, this);
        this.requestAuthenticationURL();
      } else {
        this.finish();
      }
    }
  }

  @Override
  protected boolean isNotificationAllowed() {
    return false;
  }

  /**
   * This method enables or disables the caching mechanism of the WebView
   * instance
   * 
   * @param cacheEnabled
   */
  private void setCacheEnabled(boolean cacheEnabled) {
    this.webView.getSettings().setAppCacheEnabled(cacheEnabled);
    this.webView.getSettings().setSaveFormData(cacheEnabled);
    this.webView.getSettings().setSavePassword(cacheEnabled);

    // With caching off, pages skip the cache and all cookies are removed, so the sign-in page
    // starts without stored sessions.
    if (!cacheEnabled) {
      this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      CookieManager.getInstance().removeAllCookie();
    } else {
      this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
  }

  /**
   * In this method we set some WebView configuration parameters to be used
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void setWebViewSettings() {
    final WebSettings webSettings = this.webView.getSettings();

    // Wide viewport with overview mode fits the page to the screen width, and built-in controls
    // allow zooming.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setSupportZoom(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
  }

  /**
   * This method dispatches the request to the server for authentication URL
   */
  private void requestAuthenticationURL() {
    // The new-account flag travels with the provider into the link request.
    final RequestAuthLinkTask reqAuthLinkTask = new RequestAuthLinkTask(this.storageProvider, this.getDropBoxAccount);

    reqAuthLinkTask.setResponseHandler(new GenericResponseHandler<StorageProvAuthLinkDto>(StorageProviderAuthenticationActivity.this) {

      @Override
      public void onSuccess(StorageProvAuthLinkDto result) {
        // disable caching
        setCacheEnabled(false);
        // Caching is turned off before the link loads; the payload must be stored here because
        // registerStorageProvider sends it later.
        StorageProviderAuthenticationActivity.this.authPayload = result.getPayload();
        handleRequestLinkResult(result);
      }

      /**
       * Opens a Message Popup if the result contains a warning message, in
       * order to show the message to the user
       * 
       * @param result
       *          Server response message
       */
      private void handleRequestLinkResult(final StorageProvAuthLinkDto result) {
        // Nothing is shown if the activity is already gone by the time the reply arrives.
        final Activity activity = weakReferenceActivity.get();
        if (activity != null) {
          if (result.warning != null) {
            // A cancelable warning lets the user choose: OK loads the link, while the negative
            // button closes the activity with the result still cancelled. A non-cancelable warning
            // shows an error dialog whose button loads the link anyway.
            if (result.warning.isCancelable) {
              dialogProvider.showMessageDialog(activity.getString(R.string.warning), result.warning.message,
                  activity.getString(R.string.ok), true, new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(ButtonDialog dialog) {
                      super.onPositiveClick(dialog);
                      String authLink = result.getAuthLink();
                      this.loadAuthLink(authLink);
                    }

                    @Override
                    public void onNegativeClick(ButtonDialog dialog) {
                      super.onNegativeClick(dialog);
                      dialog.dismiss();
                      activity.finish();
                    }

                    private void loadAuthLink(String url) {
                      webView.loadUrl(url);
                    }
                  });
            } else {
              dialogProvider.showErrorDialog(result.warning.message, new ButtonDialog.DialogListener() {
                @Override
                public void onPositiveClick(ButtonDialog dialog) {
                  super.onPositiveClick(dialog);

                  String authLink = result.getAuthLink();
                  this.loadAuthLink(authLink);
                }

                private void loadAuthLink(String url) {
                  webView.loadUrl(url);
                }
              });
            }
          } else {
            // Without a warning the link loads straight away.
            this.loadAuthLink(result.getAuthLink());
          }
        }
      }

      private void loadAuthLink(String url) {
        StorageProviderAuthenticationActivity.this.webView.loadUrl(url);
      }

      /**
       * Shows an Error Popup and logs the result before closing the activity
       */
      @Override
      public void onError(SyvoVikException errorCause) {
        Activity activity = weakReferenceActivity.get();
        if (activity != null) {
          // After the user confirms, the failure is logged under one of two analytics events,
          // chosen by whether a new account was requested, and the activity closes.
          dialogProvider.showErrorDialog(errorCause.getUserMessage(), new ButtonDialog.DialogListener() {
            @Override
            public void onPositiveClick(ButtonDialog dialog) {
              super.onPositiveClick(dialog);
              if (!getDropBoxAccount) {
                Tracker.get().add("Result", Tracker.Result.Failure.toString())
                    .add("Type", storageProvider.getName())
                    .logEventWithParams("Acquisition : Add Storage Provider Result");
              } else {
                Tracker.get().add("Result", Tracker.Result.Failure.toString())
                    .add("Type", storageProvider.getName())
                    .logEventWithParams("Acquisition : Create a New Storage Provider");
              }
              StorageProviderAuthenticationActivity.this.finish();
            }
          });
        }
      }
    });
    BackgroundTaskExecutor.getInstance().executeBackgroundTask(reqAuthLinkTask, this);
  }

  private boolean registrationEnded(String url) {
    // With no "?" in the URL, indexOf gives -1 and the second rule never matches. A URL with the
    // callback text at index 8 and its first "?" at 25 matches, but a URL whose only copy of the
    // text comes after the "?" does not.
    return (url.startsWith(LOCALHOST_REDIRECT_CALLBACK_SCHEME) ||
        (url.contains(SYVOVIK_REDIRECT_CALLBACK_SCHEME) && url.indexOf(StorageProviderAuthenticationActivity.SYVOVIK_REDIRECT_CALLBACK_SCHEME) < url
            .indexOf("?")));
  }

  /**
   * This method dispatches the request to register a Storage Provider on the
   * server
   * 
   * @param url
   *          The URL which contains the token to be extracted
   */
  private void registerStorageProvider(String url) {
    // While a registration is running, later callback URLs are ignored; only onError clears the
    // flag.
    if (!this.registrationCalled) {
      registrationCalled = true;
      final RegisterProviderTask registerProviderTask = new RegisterProviderTask(this.storageProvider, url, this.authPayload);
      registerProviderTask.setResponseHandler(new FileOperationHandler<StatusDto>(StorageProviderAuthenticationActivity.this) {

        @Override
        public void updateUiOnSuccess(StatusDto result) {

          // Mark root content == stale
          storageProvider.getParent().setLastUpdatedTimestamp(0);

          SyvoVikLogic logic = SyvoVikLogic.getInstance();
          // find the new StorageProvider and invalidate it
          final Directory rootItem = logic.getFileSystemTasks().getRoot();
          Collection<GenericItem> providers = rootItem.getCachedContent();

          // Scans the cached root content for a provider with the same id, skipping other items.
          // On a match the root and that provider are invalidated and navigation history is told
          // about the change; with no match only the parent timestamp above has changed.
          for (GenericItem gi : providers) {
            if (!(gi instanceof StorageProvider)) {
              continue;
            }
            StorageProvider sp = (StorageProvider) gi;
            // id equals this provider
            if (sp.getId().equals(storageProvider.getId())) {
              // Mark root anyway as stale too
              rootItem.setLastUpdatedTimestamp(0);
              rootItem.invalidateCache();
              sp.invalidateCache();
              logic.getNavigationHistory().onProviderChanged(sp);
              break;
            }
          }

          // InitialStorageProviderPage proceeds only on RESULT_OK; every other path leaves the
          // default cancelled result.
          StorageProviderAuthenticationActivity.this.setResult(Activity.RESULT_OK);
          Tracker.get().add("Result", Tracker.Result.Success.toString())
              .add("Type", storageProvider.getName())
              .logEventWithParams("Acquisition : Add Storage Provider Result");

          // The WebView is hidden and the hud removed before the activity closes.
          StorageProviderAuthenticationActivity.this.webView.setVisibility(View.INVISIBLE);
          ProgressHud.instance().hideProgressHud(StorageProviderAuthenticationActivity.this);
          StorageProviderAuthenticationActivity.this.finish();
        }

        /**
         * This method displays an Error Popup in case of request error
         */
        @Override
        public void onError(SyvoVikException errorCause) {
          // The flag is cleared so that a later callback can retry, though confirming the dialog
          // closes the activity with a cancelled result.
          registrationCalled = false;
          ProgressHud.instance().hideProgressHud(StorageProviderAuthenticationActivity.this);
          final Activity asyncActivity = weakReferenceActivity.get();
          if (asyncActivity != null) {
            DialogProvider dialogProvider = new DialogProvider(asyncActivity);
            dialogProvider.showErrorDialog(errorCause.getUserMessage(), new ButtonDialog.DialogListener() {
              @Override
              public void onPositiveClick(ButtonDialog dialog) {
                super.onPositiveClick(dialog);
                StorageProviderAuthenticationActivity.this.setResult(Activity.RESULT_CANCELED);
                StorageProviderAuthenticationActivity.this.finish();
              }
            });
          }
        }

      });
      BackgroundTaskExecutor.getInstance().executeBackgroundTask(registerProviderTask, this);
      // The hud appears once the task is queued and is hidden by either handler.
      ProgressHud.instance().showProgressHud(2131624000, this);
    }
  }

  private boolean redirectToPlayStore(String url) {
    // Only market-scheme detail links qualify; web store links load in the WebView as usual.
    return (url.startsWith(StorageProviderAuthenticationActivity.GOOGLE_PLAY_REDIRECT_SCHEME));
  }

  /**
   * Attempt to dispatch Intent and return true if it succeeds
   * @param intent
   * @return true if success, otherwise false
   */
  private boolean tryOpenPlayStore(Intent intent) {
    // Returns false only when no activity can handle the intent; any other exception propagates.
    boolean result = false;

    try {
      startActivity(intent);
      result = true;
    } catch (ActivityNotFoundException anfe) {
      result = false;
    }

    return result;
  }

  private void goToGooglePlay(String url) {
    // try redirect intent to Google Play
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    // Tries the market link first, then the web store page for the same id, built from the text
    // starting at "details?id=". That text is always present because redirectToPlayStore checked
    // the prefix. If neither opens, a short toast asks the user to install the store.
    if (!tryOpenPlayStore(intent)) {
      // try redirect to Web Play
      intent.setData(Uri.parse("https://play.google.com/store/apps/" + url.substring(url.indexOf("details?id="))));
      if (!tryOpenPlayStore(intent)) {
        // show an error message
        Toast.makeText(this, this.getString(R.string.play_store_not_found_install_req) + " download the app.", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private boolean handleLoadedUrl(String url) {
    // Callback URLs are checked before store links; a false result lets the WebView load the URL
    // itself.
    boolean result = true;
    if (registrationEnded(url)) {
      this.registerStorageProvider(url);
    } else if (redirectToPlayStore(url)) {
      this.goToGooglePlay(url);
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public boolean redirectToLoginIfNoInternet() {
    return false;
  }
}
