/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

/**
 * Settings of the card payment method.
 */
public class CardConfiguration {
    public final String clientKey;
    public final String shopperReference;
    public final boolean showStorePaymentField;
    public final Environment environment;

    CardConfiguration(Builder builder) {
        clientKey = builder.clientKey;
        shopperReference = builder.shopperReference;
        showStorePaymentField = builder.showStorePaymentField;
        environment = builder.environment;
    }

    public static class Builder {
        private final String clientKey;
        private String shopperReference;
        private boolean showStorePaymentField = true;
        private Environment environment = Environment.TEST;

        /**
         * The context is ignored here; Adyen's builder reads the shopper locale from it.
         */
        public Builder(Context context, String clientKey) {
            this.clientKey = clientKey;
        }

        public Builder setShopperReference(String shopperReference) {
            this.shopperReference = shopperReference;
            return this;
        }

        public Builder setShowStorePaymentField(boolean showStorePaymentField) {
            this.showStorePaymentField = showStorePaymentField;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public CardConfiguration build() {
            return new CardConfiguration(this);
        }
    }
}
