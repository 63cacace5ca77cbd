/*
 * Fires the host's print and restriction events and walks through the dialogs that follow.
 * Printing goes through PrintDialog and a size warning to GooglePrintDialog with a converted PDF,
 * whose WebView page reads the PDF and closes the dialog through the AndroidPrintDialog bridge.
 * call() reaches that bridge by reflection, using the same annotation filter a WebView applies.
 * Billing checks that products show and that an uncompleted purchase leaves the dialog open.
 */
package com.syvovik.client.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import com.syvovik.appview.RemoteHost;
import com.syvovik.client.R;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.billing.PhoneBillingDialog;
import com.syvovik.client.presentation.print.GooglePrintDialog;
import com.syvovik.client.presentation.print.PrintDialog;

public class PrintAndBillingTest extends ViewerTestCase {

    @Test
    public void printsThroughConvertedPdf() throws Exception {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        RemoteHost.fire("OnPrint", null);
        PrintDialog print = dialog(viewer, PrintDialog.class);
        print.getDialog().findViewById(R.id.continueButton).performClick();
        // The first Continue shows the download size with a mobile data warning, and the second
        // Continue starts the download.
        waitUntil("size shown", () -> texts(print).contains("mobile data"));
        View continueButton = print.getDialog().findViewById(R.id.continueButton);
        continueButton.performClick();
        // Hidden while the download runs, so a second press can't start the work again.
        assertEquals(View.GONE, continueButton.getVisibility());
        DialogFragment cloudPrint = dialog(viewer, GooglePrintDialog.class);
        assertEquals("application/pdf", cloudPrint.getArguments().getString("doc_type"));
        File pdf = new File(cloudPrint.getArguments().getString("doc_uri"));
        // ISO-8859-1 maps each byte to one char, so the file's leading bytes can be compared with
        // the %PDF header.
        assertTrue(pdf.getPath(), new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // The print page reads the PDF through the bridge and closes the dialog through it.
        WebView page = (WebView) first(cloudPrint.getDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        ShadowWebView web = shadowOf(page);
        // The shadow WebView loads no page, so the test calls onPageStarted itself with the last
        // URL before asking for the bridge.
        web.getWebViewClient().onPageStarted(page, web.getLastLoadedUrl(), null);
        Object bridge = web.getJavascriptInterface("AndroidPrintDialog");
        assertEquals("application/pdf", call(bridge, "getType"));
        assertEquals("base64", call(bridge, "getEncoding"));
        // getContent returns the PDF as Base64, which decodes to the same %PDF header.
        assertTrue(new String(Base64.decode((String) call(bridge, "getContent"), Base64.DEFAULT), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        call(bridge, "onPostMessage", "cp-dialog-on-close");
        // Closing may dismiss the fragment, leaving no dialog, or may only hide it, so both
        // outcomes count.
        waitUntil("print page closed", () -> cloudPrint.getDialog() == null || !cloudPrint.getDialog().isShowing());
    }

    /** Calls a bridge method as a WebView does for a page: only methods marked @JavascriptInterface. */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first method with the
        // name and the annotation is invoked, whatever its parameter count.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // This is needed when the bridge's class is not public, since invoking even a
                // public method of such a class from here would throw IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError(name + " is not reachable from the page");
    }

    @Test
    public void billingDialogShowsProductsAndNoPurchase() {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        RemoteHost.fire("OnOpenRestrictions", "Save");
        PhoneBillingDialog billing = dialog(viewer, PhoneBillingDialog.class);
        waitUntil("products", () -> texts(billing).contains("per month") && texts(billing).contains("per week"));
        billing.getDialog().findViewById(R.id.leftProductBtn).performClick();
        // Tapping a product without a completed purchase shows the not-completed message and keeps
        // the dialog open.
        assertTrue(texts(billing), texts(billing).contains(viewer.getString(R.string.purchase_not_completed)));
        assertTrue(billing.getDialog().isShowing());
    }
}
