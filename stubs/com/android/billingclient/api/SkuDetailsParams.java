/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; BillingClient logs what it receives. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    List<String> skus = new ArrayList<>();
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Builds even when no type is set; the Play Billing builder throws
         * IllegalArgumentException then.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
