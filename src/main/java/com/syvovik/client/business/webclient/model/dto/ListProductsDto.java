/*
 * Product catalogue grouped into tiers. Each product gives its ids, its timing values in seconds
 * and a purchase type that three predicates test.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class ListProductsDto {
    public String status;
    public List<TierDto> tiers;

    /**
     * A tier with an id, a name and its products. Each product repeats the tierId of its tier.
     */
    public static class TierDto {
        public int tierId;
        public String name;
        public List<ProductDto> products;

        /**
         * The class is static, so PaymentStatusDto can reuse it without an enclosing tier.
         */
        public static class ProductDto {
            public int tierId;
            public String status;
            public String productId;
            public int internalProductId;
            public String storeProductId;
            public String fullPriceStoreProductId;
            public String name;
            public long timeLeftSeconds;
            public long durationSeconds;
            public long purchasedAt;
            private String purchaseType;

            /**
             * Each predicate compares purchaseType case-insensitively, so "One-Time" matches too.
             * The three strings differ, so at most one predicate is true. All three need
             * purchaseType to be set, because they call a method on it.
             */
            public boolean isOneTimeProduct() {
                return purchaseType.equalsIgnoreCase("one-time");
            }

            public boolean isFreeProduct() {
                return purchaseType.equalsIgnoreCase("free");
            }

            public boolean isSubscriptionProduct() {
                return purchaseType.equalsIgnoreCase("subscription");
            }
        }
    }

}
