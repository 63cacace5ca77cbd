package com.syvovik.client.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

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
        waitUntil("size shown", () -> texts(print).contains("mobile data"));
        print.getDialog().findViewById(R.id.continueButton).performClick();
        DialogFragment cloudPrint = dialog(viewer, GooglePrintDialog.class);
        assertEquals("application/pdf", cloudPrint.getArguments().getString("doc_type"));
        File pdf = new File(cloudPrint.getArguments().getString("doc_uri"));
        assertTrue(pdf.getPath(), new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void billingDialogShowsProductsAndNoPurchase() {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        RemoteHost.fire("OnOpenRestrictions", "Save");
        PhoneBillingDialog billing = dialog(viewer, PhoneBillingDialog.class);
        waitUntil("products", () -> texts(billing).contains("per month") && texts(billing).contains("per week"));
        billing.getDialog().findViewById(R.id.leftProductBtn).performClick();
        assertTrue(texts(billing), texts(billing).contains("The purchase was not completed. Nothing was charged."));
        assertTrue(billing.getDialog().isShowing());
    }
}
