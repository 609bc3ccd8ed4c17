/*
 * Covers buying (not recharging) through BitPay and Rapyd web checkout, WebViewActivity alone, and
 * the Adyen drop-in. Most tests call buyWith to tap purchase with a method, then feed the started
 * page its result and check the result screen and the intent handed back to the game. Request
 * codes 100 (BitPay) and 110 (Rapyd) mark purchases here, unlike 101 and 111 in recharge. Timing
 * is stepped with idleFor so the delayed order query and the result screen's close are seen on
 * each side of their deadline.
 */
package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

/** BitPay and Rapyd web checkout, the web checkout page, the Adyen drop-in. */
public class WebAndDropInTest extends SdkTestBase {

    /**
     * No order is created until the notice is confirmed. The page URL is the server's /checkout/
     * plus the order number then held in BillingService.orderNo.
     */
    @Test
    public void bitpayShowsNoticeThenPageThenWaitsAndCloses() {
        buyWith("4");
        assertEquals(View.VISIBLE, view(R.id.bitpay_prompt_dlglog).getVisibility());
        assertEquals(0, count("/v1/order/create"));
        view(R.id.btn_confirm).performClick();

        ShadowActivity.IntentForResult page = waitForStart();
        assertEquals(100, page.requestCode);
        assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        String orderNo = BillingService.orderNo;
        assertEquals(server.url() + "/checkout/" + orderNo, page.intent.getStringExtra("url"));

        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Please wait a certain time if paid successfully", shown.tv_result.getText().toString());
        // 4900 ms and then 200 more bracket the result screen's five-second close.
        idleFor(4900);
        assertFalse(activity.isFinishing());
        idleFor(200);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent()); // no cancel answer
    }

    /**
     * Cancel hides the notice without creating an order. Ticking the box writes
     * allowPromptBitypayDialog false to the "config" preferences at once, and that lasts past the
     * activity.
     */
    @Test
    public void bitpayNoticeCancelAndDontShowAgain() {
        buyWith("4");
        view(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, view(R.id.bitpay_prompt_dlglog).getVisibility());
        assertEquals(0, count("/v1/order/create"));

        ((CheckBox) view(R.id.checkbox_prompt)).setChecked(true);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("allowPromptBitypayDialog", true));
        // The first activity is torn down because buyWith builds a new controller and activity.
        controller.pause().stop().destroy();
        idleFor(1000); // past DoubleClickUtil's interval

        buyWith("4"); // the next purchase goes straight to the order
        assertEquals(View.GONE, view(R.id.bitpay_prompt_dlglog).getVisibility());
        assertEquals(100, waitForStart().requestCode);
    }

    @Test
    public void rapydPaidOnItsPageHandsPurchaseToGame() throws Exception {
        server.setPaymentsOn(true);
        buyWith("5");
        ShadowActivity.IntentForResult page = waitForStart();
        assertEquals(110, page.requestCode);
        assertEquals("Rapyd", page.intent.getStringExtra("title"));
        // The player pays on the checkout page.
        assertEquals("Paid", new String(new URL(page.intent.getStringExtra("url") + "/pay").openStream().readAllBytes()));

        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        // 1900 then 200 ms brackets the order query, which falls due about two seconds after the
        // page closes; RESPONSE_CODE 0 is then handed to the game.
        idleFor(1900);
        assertEquals(0, count("/v1/order/query"));
        idleFor(200);
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
        assertEquals(1, count("/v1/order/query"));
    }

    @Test
    public void rapydPaidWhileThePlayerIsAwayShowsResultOnReturn() throws Exception {
        server.setPaymentsOn(true);
        buyWith("5");
        ShadowActivity.IntentForResult page = waitForStart();
        new URL(page.intent.getStringExtra("url") + "/pay").openStream().close();
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        // The query runs while the activity is stopped, and the result screen must appear once it
        // starts again.
        controller.pause().stop(); // the player leaves the game during the wait
        idleFor(2100);
        waitUntil(() -> count("/v1/order/query") == 1);
        // settle gives the network thread 200 ms to post the query's answer before the activity
        // resumes.
        settle();
        controller.start().resume();
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
    }

    /**
     * The page closes without the /pay request, so the query finds the order unpaid, which gives
     * the toast and the purchase screen again.
     */
    @Test
    public void rapydClosedUnpaidIsCancelled() {
        buyWith("5");
        ShadowActivity.IntentForResult page = waitForStart();
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        idleFor(2100);
        waitUntil(() -> "Payment cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PurchaseFragment);
    }

    /**
     * Launched directly, the page takes its title from the "title" extra. It loads "url" into the
     * WebView that is the content view's first child, and navigate-up finishes it with RESULT_OK.
     */
    @Test
    public void webPageLoadsUrlUnderTitleAndAnswersOkWhenClosed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", server.url() + "/checkout/none").putExtra("title", "Rapyd");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        assertEquals("Rapyd", page.get().getTitle().toString());
        assertEquals(server.url() + "/checkout/none", shadowOf((WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        page.get().onSupportNavigateUp();
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
    }

    /**
     * The intent coming back carries payment_result. The server recorded execPay with a
     * scheme-type payload and a USD order, and the result reaches the game as RESPONSE_CODE 0.
     */
    @Test
    public void dropInPaysThroughServiceAndComesBackAsPurchase() {
        server.setPaymentsOn(true);
        buyWith("6");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(back.hasExtra("payment_result"));
        assertTrue(server.lastParams.get("/v1/pay/execPay").get("extraData").contains("\"type\":\"scheme\""));
        assertEquals("USD", server.orders.get(BillingService.orderNo).currency);

        controller.newIntent(back); // singleTop: Android hands the result to onNewIntent
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    /**
     * Without setPaymentsOn the drop-in payment is refused: a toast appears and nothing is
     * started.
     */
    @Test
    public void dropInRefusedPaymentShowsError() {
        buyWith("6");
        waitUntil(() -> "Payment declined".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
