package com.syvovik.client.business.service.billing.util;

/**
 * A purchase made through the store's in-app billing, handed to the server for validation.
 */
public class Purchase {

    /** The store's product id. */
    private final String sku;

    /** The store's purchase token. */
    private final String token;

    private final String packageName;

    /** The server's product id bought with this purchase. */
    private final String syvoVikProductId;

    public Purchase(String sku, String token, String packageName, String syvoVikProductId) {
        this.sku = sku;
        this.token = token;
        this.packageName = packageName;
        this.syvoVikProductId = syvoVikProductId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSyvoVikProductId() {
        return syvoVikProductId;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", syvoVikProductId=" + syvoVikProductId + ")";
    }
}
