// Stand-in for Google Play billing (not served here): it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        /**
         * The type is ignored; the real params pass it to the query.
         */
        public Builder setType(String type) {
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
