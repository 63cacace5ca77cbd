/*
 * Hosts the Cloud Print web dialog inside a WebView and feeds it a local document. Construction
 * stores the document path, title and type, installs a page client and a JavaScript bridge, and
 * then loads the dialog page. When that page finishes loading, the client injects script that
 * pulls the type, title, Base64 content and encoding from the bridge and registers a message
 * listener. A close message posted by the page is forwarded to the callbacks. The callbacks must
 * be set through setWebViewCallbacks before the page asks for a scan or posts a close message,
 * because both paths call them directly.
 */
package com.syvovik.client.presentation.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * WebView for Google Print dialog.
 */
public class GoogleCloudPrintWebView extends WebView {

    /**
     * This is compared by exact string equality with the loaded URL, both to decide when to inject
     * script and to decide whether getContent may read the file.
     */
    static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";

    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close"; // The JS Message for the print dialog close
    private static final String CONTENT_TRANSFER_ENCODING = "base64";

    private static final Logger LOGGER = Logger.getInstance(GoogleCloudPrintWebView.class);

    /**
     * This is the name under which the bridge is exposed to page script. The injected script
     * refers to it as window.AndroidPrintDialog, so the two must stay in sync.
     */
    static final String JS_INTERFACE = "AndroidPrintDialog";

    private String documentLocation;
    private String documentTitle;
    private String documentType;
    private PrintWebViewCallbacks webViewCallbacks;
    /**
     * onPageStarted writes this on the UI thread, and the JavaScript bridge reads it on the
     * WebView's bridge thread. Declaring it volatile makes the latest URL visible to the bridge.
     */
    private volatile String currentPageUrl;

    public GoogleCloudPrintWebView(Context context, final String documentLocation, final String documentTitle,
                                   final String documentType) {
        super(context);

        init(documentLocation, documentTitle, documentType);
    }

    private void init(final String documentLocation, final String documentTitle, final String documentType) {

        this.documentLocation = documentLocation;
        this.documentTitle = documentTitle;
        this.documentType = documentType;

        // The client and the bridge are installed before loadUrl so that the first page load
        // already sees them. JavaScript must be enabled for the injected script to run at all.
        this.setWebViewClient(new PrintDialogWebClient());
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        this.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);

        this.loadUrl(PRINT_DIALOG_URL);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private class PrintDialogWebClient extends WebViewClient {

        private static final String ZXING_URL = "http://zxing.appspot.com";

        // Load the URLs inside the WebView, except for the ZXing URL which
        // triggers the barcode application
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL with the scanner prefix is turned into a QR-mode scan intent and handed to the
            // callbacks instead of being loaded. Any other URL is loaded in this same view.
            if (url.startsWith(ZXING_URL)) {
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
                webViewCallbacks.onTriggerIntentRequested(intentScan);
            } else {
                view.loadUrl(url);
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The URL is recorded as loading starts so that getContent can tell whether the dialog
            // page is the one asking for the document.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(WebView view, final String url) {
            // Only the exact dialog URL triggers injection. A redirect or an added query string
            // produces a different string, and nothing is injected.
            if (PRINT_DIALOG_URL.equals(url)) {
                // The print document is built from the four bridge getters in the order type,
                // title, content, encoding, and is then handed to the page's printDialog object.
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
                    "window.AndroidPrintDialog.getType()," +
                    "window.AndroidPrintDialog.getTitle()," +
                    "window.AndroidPrintDialog.getContent()," +
                    "window.AndroidPrintDialog.getEncoding()))");
                // Every message posted to the window is forwarded to onPostMessage, which is where
                // the close message is detected.
                view.loadUrl("javascript:window.addEventListener('message',function(evt){" +
                    "window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }
        }
    }

    /**
     * JavaScript interface providing the print data.
     */
    private class PrintDialogJavaScriptInterface {
        /**
         * Gets the type of the file to be printed.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getType() {
            return GoogleCloudPrintWebView.this.documentType;
        }

        /**
         * Gets the title of the file to be printed.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getTitle() {
            return GoogleCloudPrintWebView.this.documentTitle;
        }

        /**
         * Gets the Base64 encoded contents of the printed file.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getContent() {

            // An empty string is returned unless the page that most recently started loading is
            // the dialog page, so the file is read only while that page is current.
            if (!PRINT_DIALOG_URL.equals(currentPageUrl)) {
                return "";
            }

            BufferedInputStream inputStream = null;

            try {
                inputStream = new BufferedInputStream(new FileInputStream(documentLocation));
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole file is read into memory in 4096-byte chunks. read returns -1 at end
                // of file, which ends the loop.
                byte[] buffer = new byte[4096];
                int n = inputStream.read(buffer);
                while (0 < n) {
                    baos.write(buffer, 0, n);
                    n = inputStream.read(buffer);
                }
                baos.flush();
                // Base64.DEFAULT wraps the output with line breaks.
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            } catch (final FileNotFoundException fnfEx) {
                // A missing file and any other read error are both tracked as a failed job and
                // logged, and the method then falls through to return an empty string.
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, documentType)
                        .add(Tracker.PrintParam.ERROR_MESSAGE.message, fnfEx.getMessage())
                        .logEventWithParams("Print - Job failed");
                LOGGER.e("Caught exception.", fnfEx);
            } catch (final IOException ioEx) {
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, documentType)
                        .add(Tracker.PrintParam.ERROR_MESSAGE.message, ioEx.getMessage())
                        .logEventWithParams("Print - Job failed");
                LOGGER.e("Caught exception.", ioEx);
            } finally {
                // The stream stays null if the FileInputStream constructor threw, so close is
                // attempted only when the file was actually opened.
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (final IOException ioEx) {
                        LOGGER.e("Caught exception.", ioEx);
                    }
                }
            }
            return "";
        }

        /**
         * Gets the content transfer encoding of the content.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getEncoding() {
            return CONTENT_TRANSFER_ENCODING;
        }

        /**
         * Called when post messages are received. This is used to close the
         * print dialog if the message is {@code cp-dialog-on-close}.
         *
         * @param message The posted message.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onPostMessage(final String message) {
            // The check is a prefix match, so any text that follows the close name in the message
            // is ignored. The finish request is passed to the callbacks, which decide how to
            // close.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                Tracker.get().logEventWithParams("Print - Job done");
                webViewCallbacks.onFinishRequested();
            }
        }
    }

    /**
     * GooglePrintDialog passes itself here right after constructing the view.
     */
    public void setWebViewCallbacks(PrintWebViewCallbacks webViewCallbacks) {
        this.webViewCallbacks = webViewCallbacks;
    }
}
