package com.mirino.ddsdk.cmdprc;

import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Braintree events forwarded to the active payment screen, for example CreditCardFragment.
 */
public interface PaypalMessageListener {
    void onError(Exception error);

    void onCancel(int requestCode);

    void onBraintreePaymentResult(BraintreePaymentResult paymentResult);

    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);

    void onConfigurationFetched(Configuration configuration);

}
