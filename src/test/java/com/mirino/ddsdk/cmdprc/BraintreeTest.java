/*
 * Drives Braintree card and PayPal purchases from the purchase screen against the test server and
 * its Braintree gateway. It relies on SdkTestBase helpers such as buyWith, waitForFragment,
 * waitUntil, count and view. The card tests fill the form once the gateway configuration has
 * arrived. They then check the result screen, the RESPONSE_CODE handed to the game, the server's
 * order state, or the toast shown on failure. Two of them press back while the card is still being
 * sent. The PayPal tests imitate the browser round trip through BraintreeBrowserSwitchActivity.
 */
package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.braintreepayments.api.BraintreeBrowserSwitchActivity;
import com.braintreepayments.cardform.view.CardForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

/** Braintree card and PayPal purchases, against the Braintree gateway stand-in. */
public class BraintreeTest extends SdkTestBase {

    /** Fills the card form once the configuration has arrived; returns the purchase button. */
    View enterCard(String number, String cvv) {
        // Choosing method 3 brings up CreditCardFragment.
        buyWith("3");
        CreditCardFragment card = waitForFragment(CreditCardFragment.class);
        // The form is touched only after one configuration fetch has been answered and the looper
        // has settled, so the card form is fully set up before typing.
        waitUntil(() -> count("/braintree/config") == 1);
        settle();
        CardForm form = card.getView().findViewById(R.id.card_form);
        View purchase = card.getView().findViewById(R.id.btn_purchase);
        // With the form still empty, the purchase button starts disabled.
        assertFalse(purchase.isEnabled());
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText("1230");
        form.getCvvEditText().setText(cvv);
        return purchase;
    }

    @Test
    public void cardPaysAndHandsPurchaseToGame() {
        // With payments on, the server accepts the order. With them off it refuses, which
        // refusedCardClosesEvenAfterThePlayerWentBack relies on.
        server.setPaymentsOn(true);
        View purchase = enterCard("4111111111111111", "123");
        assertTrue(purchase.isEnabled());
        purchase.performClick();
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
        // The execPay request must carry device data that contains a correlation_id.
        assertTrue(server.lastParams.get("/v1/pay/execPay").get("deviceData").contains("correlation_id"));
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        // RESPONSE_CODE 0 tells the game the purchase completed, and the server has marked the
        // order paid.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
        assertTrue(server.orders.get(BillingService.orderNo).paid);
    }

    @Test
    public void rejectedCardShowsGatewayMessageAndReturnGoesBack() {
        // An empty CVV is rejected before anything reaches execPay. The gateway's message is
        // toasted and the progress overlay is hidden again.
        View purchase = enterCard("4111111111111111", "");
        purchase.performClick();
        waitUntil(() -> "CVV is required".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.progress_overlay).getVisibility());
        assertEquals(0, count("/v1/pay/execPay"));

        // The return button leads back to PurchaseFragment.
        view(R.id.btn_return).performClick();
        waitForFragment(PurchaseFragment.class);
    }

    @Test
    public void errorPageForThePaymentSaysTryAgain() {
        // An HTML page in place of JSON makes ReplyUtil return null. The SDK then asks the player
        // to try again and stays on the card form.
        server.replies.put("/v1/pay/execPay", "<html><body>502 Bad Gateway</body></html>");
        enterCard("4111111111111111", "123").performClick();
        waitUntil(() -> "Payment timed out, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.progress_overlay).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof CreditCardFragment);
    }

    @Test
    public void cardPaidAfterThePlayerWentBackStillHandsPurchaseToGame() throws Exception {
        server.setPaymentsOn(true);
        View purchase = enterCard("4111111111111111", "123");
        // The held connection keeps the payment request pending until close(), so back is pressed
        // while it is still in flight.
        Socket held = holdServer();
        purchase.performClick();
        activity.onBackPressed(); // back to the purchase screen while the card is sent
        held.close();
        // Even though the player left the card form, the successful reply still brings up the
        // result screen and answers the game with 0.
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void refusedCardClosesEvenAfterThePlayerWentBack() {
        enterCard("4111111111111111", "123").performClick(); // payments are off: refused
        waitUntil(() -> "Payment declined".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        // Closing after a refusal is delayed, and 1100 ms of looper time is enough for it, as in
        // refusedOrderShowsServerMessageAndCloses.
        idleFor(1100);
        assertTrue(activity.isFinishing());
    }

    /** Starts a PayPal purchase; returns the approval page the host's browser was sent to. */
    Uri approvalPage() {
        // A browser has to be installed in the host so that PayPal's browser switch can start an
        // activity.
        installBrowser();
        // Choosing method 2 starts PayPal, which sends the host's browser to the approval page.
        buyWith("2");
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The started intent's data is the approval page, and its token query parameter names the
        // PayPal payment.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    /** The browser returns to the SDK's scheme, then the purchase screen resumes. */
    void returnFromBrowser(String result, String token) {
        // The return URI uses the SDK package plus .braintree as its scheme. success or cancel
        // goes in the path, and the payment token goes in the query.
        Uri back = Uri.parse("com.mirino.ddsdk.cmdprc.braintree://onetouch/v1/" + result + "?token=" + token);
        Robolectric.buildActivity(BraintreeBrowserSwitchActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
        // Pausing and resuming the screen mirrors the player coming back from the browser, which
        // is when the result is taken up.
        controller.pause().resume();
    }

    @Test
    public void paypalApprovedInBrowserPays() {
        server.setPaymentsOn(true);
        Uri approval = approvalPage();
        // The test gateway serves the approval page, and its tokens start with EC-.
        assertTrue(approval.toString().startsWith(server.url() + "/braintree/paypal/approve?token=EC-"));
        // The gateway recorded the payment under this token at the product's price.
        assertEquals("0.99 USD", server.braintree.paypalPayments.get(approval.getQueryParameter("token")));

        returnFromBrowser("success", approval.getQueryParameter("token"));
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void paypalCancelledInBrowserSaysSo() {
        // A cancelled approval only shows a toast and never reaches execPay.
        returnFromBrowser("cancel", approvalPage().getQueryParameter("token"));
        waitUntil(() -> "Payment cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("/v1/pay/execPay"));
    }
}
