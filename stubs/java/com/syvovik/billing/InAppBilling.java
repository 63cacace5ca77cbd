// Stand-in for the store's in-app billing service, which is not rebuilt: it charges nothing, answers every purchase request as not paid, and so never hands out a purchase.
package com.syvovik.billing;

import android.app.Activity;

import com.syvovik.client.business.service.billing.util.Purchase;

public final class InAppBilling {

    private InAppBilling() {
    }

    /** Asks the store to buy a product. Returns the purchase, or null when nothing was paid (always, here). */
    public static Purchase purchase(Activity activity, String storeProductId, String syvoVikProductId) {
        return null;
    }

    /** Tells the store that a purchase validated by the server has been delivered. */
    public static void consume(Activity activity, Purchase purchase) {
    }
}
