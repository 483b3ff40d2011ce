// Stand-in for Google Play billing (not served here): it answers unpaid.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
