/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; BillingClient logs what it receives. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParams = new ArrayList<>();
    SkuDetails skuDetails;
    String obfuscatedAccountId;
    String obfuscatedProfileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * This helper exists only in the stub and is read by BillingClient: it gives the first
     * product's ID, or the SKU's when no product list was set, and null when neither was set.
     */
    String productId() {
        if (!productDetailsParams.isEmpty()) {
            return productDetailsParams.get(0).productDetails.getProductId();
        }
        return skuDetails == null ? null : skuDetails.getSku();
    }

    String productType() {
        if (!productDetailsParams.isEmpty()) {
            return productDetailsParams.get(0).productDetails.getProductType();
        }
        return skuDetails == null ? null : skuDetails.getType();
    }

    @Override
    public String toString() {
        String offer = productDetailsParams.isEmpty() ? null : productDetailsParams.get(0).offerToken;
        return "product=" + productId() + " offerToken=" + offer + " account=" + obfuscatedAccountId
                + " profile=" + obfuscatedProfileId;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.productDetailsParams = new ArrayList<>(list);
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            params.obfuscatedAccountId = id;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            params.obfuscatedProfileId = id;
            return this;
        }

        /**
         * Unlike Play Billing, which rejects a flow without product details, this build returns
         * the params with no check, even when the product list is empty.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
