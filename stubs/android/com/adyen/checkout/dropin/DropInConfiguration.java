/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.dropin;

import android.content.Context;
import android.content.Intent;

import com.adyen.checkout.base.model.payments.Amount;
import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.core.exception.CheckoutException;
import com.adyen.checkout.dropin.service.DropInService;

/**
 * What the drop-in pays with: its payment service, environment, card settings, amount, and the
 * intent it starts with the result.
 */
public class DropInConfiguration {
    final Class<? extends DropInService> serviceClass;
    final Environment environment;
    final CardConfiguration cardConfiguration;
    final Amount amount;
    final Intent resultHandlerIntent;

    DropInConfiguration(Builder builder) {
        serviceClass = builder.serviceClass;
        environment = builder.environment;
        cardConfiguration = builder.cardConfiguration;
        amount = builder.amount;
        resultHandlerIntent = builder.resultHandlerIntent;
    }

    public static class Builder {
        private final Class<? extends DropInService> serviceClass;
        private Environment environment = Environment.TEST;
        private CardConfiguration cardConfiguration;
        private Amount amount;
        private Intent resultHandlerIntent;

        public Builder(Context context, Class<? extends DropInService> serviceClass) {
            this.serviceClass = serviceClass;
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder addCardConfiguration(CardConfiguration cardConfiguration) {
            this.cardConfiguration = cardConfiguration;
            return this;
        }

        /**
         * @throws CheckoutException when the value is negative or the currency is not a
         *                           three-letter code.
         */
        public Builder setAmount(Amount amount) throws CheckoutException {
            if (amount.getValue() < 0 || amount.getCurrency() == null || !amount.getCurrency().matches("[A-Z]{3}")) {
                throw new CheckoutException("Invalid amount " + amount);
            }
            this.amount = amount;
            return this;
        }

        public Builder setResultHandlerIntent(Intent resultHandlerIntent) {
            this.resultHandlerIntent = resultHandlerIntent;
            return this;
        }

        public DropInConfiguration build() {
            return new DropInConfiguration(this);
        }
    }
}
