/*
 * Drives recharging end to end under Robolectric: each test opens the purchase screen through the
 * base class, goes to RechargingFragment, chooses an amount and a pay method, and then checks what
 * the BillingServer received and which screen, text or toast follows. Every test gets a fresh
 * server from the base class's @Before, so settings such as setPaymentsOn, replies, lastParams and
 * request counts belong to that test alone. The clock steps with idleFor decide which delayed work
 * has run at each assertion, so their sizes matter as much as the order of the steps.
 */
package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirino.ddsdk.cmdprc.view.TwoTextViewDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.URL;
import java.util.Map;

/** Recharging the balance from the purchase screen, through each route. */
public class RechargeTest extends SdkTestBase {

    /**
     * Opens the purchase screen for sku and taps recharge. It waits until RechargingFragment sits
     * in mainLayout with its view created, then runs 50 ms of main-looper time so that work posted
     * on the looper is done before the caller reads the screen.
     */
    RechargingFragment recharge(String sku) {
        open(sku);
        view(R.id.btn_recharge).performClick();
        RechargingFragment fragment = waitForFragment(RechargingFragment.class);
        idleFor(50);
        return fragment;
    }

    /**
     * The 50 ms idle comes before the lookup, so the method list has run its posted work first;
     * item throws an AssertionError when no child's tag is a PayMethod with this id, so a wrong id
     * fails the test rather than clicking nothing.
     */
    void pick(String methodId) {
        idleFor(50);
        item((RecyclerView) view(R.id.recharging_method_list), methodId).performClick();
    }

    /**
     * Throws ClassCastException if id is not a TextView, and NullPointerException if the view is
     * absent from the activity.
     */
    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Checks the recharge screen's defaults (useType 1 sent to payTypeList, the rate label, $5,
     * method "2" checked). It then pays with method "5" and expects request code 111, goodsId 11
     * in the order, one order query, the success text and finally a balance of 15.00 back on the
     * purchase screen.
     */
    @Test
    public void presetThroughRapydRaisesBalanceShownOnPurchaseScreen() throws Exception {
        server.setPaymentsOn(true);
        recharge("coins_100");
        assertEquals("1", server.lastParams.get("/v1/payment/payTypeList").get("useType"));
        assertEquals("(1$=1Coin)", text(R.id.tv_recharging_rate));
        assertEquals("$5", text(R.id.tv_amount));
        assertTrue(((com.mirino.ddsdk.cmdprc.bean.PayMethod) item((RecyclerView) view(R.id.recharging_method_list), "2").getTag()).isChecked());
        pick("5");
        view(R.id.btn_purchase).performClick();

        // Requesting the page URL plus /pay marks the order paid on the server before the page
        // reports RESULT_OK.
        ShadowActivity.IntentForResult page = waitForStart();
        assertEquals(111, page.requestCode);
        assertEquals("11", server.lastParams.get("/v1/orderRecharge/create").get("goodsId"));
        new URL(page.intent.getStringExtra("url") + "/pay").openStream().close(); // the player pays
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        // 2100 ms lets the delayed order query fall due; the count below proves it ran exactly
        // once.
        idleFor(2100);
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Payment Successful", shown.tv_result.getText().toString());
        assertEquals(1, count("/v1/orderRecharge/query"));
        // A further 3100 ms passes the result screen's timeout, and the balance is awaited with
        // waitUntil because it is refreshed over the network.
        idleFor(3100);
        waitForFragment(PurchaseFragment.class);
        waitUntil(() -> "15.00".equals(text(R.id.tv_balance)));
    }

    /**
     * Method "4" is chosen on the purchase screen first. The recharge then goes through the
     * drop-in ("6"), and the test checks that the refreshed balance does not disable purchase for
     * the earlier method.
     */
    @Test
    public void balanceRefreshedAfterRechargeLeavesAnotherMethodUsable() {
        server.setPaymentsOn(true);
        open("castle"); // 49.99: over the balance even after the recharge
        view(R.id.spinner_method).performClick();
        idleFor(50);
        item((RecyclerView) view(R.id.purchase_method_list), "4").performClick();
        idleFor(200);
        view(R.id.btn_recharge).performClick();
        waitForFragment(RechargingFragment.class);
        pick("6");
        view(R.id.btn_purchase).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The drop-in's answer arrives as a new intent to the running activity, so the started
        // intent is handed to newIntent.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        waitForFragment(PurchaseResultFragment.class);
        idleFor(3100);
        waitForFragment(PurchaseFragment.class);
        waitUntil(() -> "15.00".equals(text(R.id.tv_balance)));
        assertTrue(view(R.id.btn_purchase).isEnabled()); // BitPay is still the method
        assertEquals(View.INVISIBLE, view(R.id.tv_insufficient_balance).getVisibility());
    }

    @Test
    public void leavingWhileTheRechargeOrderIsMadeClearsTheProgress() throws Exception {
        recharge("coins_100");
        pick("5");
        // holdServer blocks the server's only dispatcher, so the create request waits. Back is
        // pressed during that wait; once the socket closes, the create still arrives exactly once,
        // yet the overlay must end GONE and no payment page may be started.
        Socket held = holdServer();
        view(R.id.btn_purchase).performClick();
        activity.onBackPressed(); // back to the purchase screen before the order comes
        held.close();
        waitUntil(() -> count("/v1/orderRecharge/create") == 1);
        waitUntil(() -> view(R.id.progress_overlay).getVisibility() == View.GONE);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void rechargeOnATurnedScreenWithoutAmountsSaysSo() {
        open("sword");
        // The failing reply is set after open, so only the reload done by the recreated activity
        // sees it. Its codeMsg "Busy" becomes the toast, and with no amounts loaded, recharge
        // stays on PurchaseFragment with the empty-list toast.
        server.replies.put("/v1/goodsRecharge/showListData", "{\"success\":false,\"codeMsg\":\"Busy\"}");
        controller.recreate(); // turning the screen makes the activity anew
        activity = controller.get();
        waitUntil(() -> "Busy".equals(ShadowToast.getTextOfLatestToast()));
        view(R.id.btn_recharge).performClick();
        waitUntil(() -> "showListData returns an empty price list.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PurchaseFragment);
    }

    /**
     * The amount list has four entries, the last being a free field. It starts at "0" and keeps
     * purchase disabled for "0" and for an empty text; "25" enables it. The order then goes out
     * with goodsId 0 and customPrice 25, with request code 101.
     */
    @Test
    public void otherAmountIsTypedAndSentAsCustomPriceThroughBitpay() {
        recharge("coins_100");
        view(R.id.btn_recharging_spinner).performClick();
        idleFor(50);
        RecyclerView amounts = view(R.id.recharging_quantity_list);
        assertEquals(4, amounts.getAdapter().getItemCount());
        View other = amounts.getChildAt(3);
        assertEquals("Other Amount", ((TextView) other.findViewById(R.id.et_quantity)).getText().toString());
        other.performClick();
        TwoTextViewDrawable spinner = view(R.id.btn_recharging_spinner);
        assertEquals("0", spinner.et_quantity.getText().toString());
        assertFalse(view(R.id.btn_purchase).isEnabled());
        spinner.et_quantity.setText("");
        assertFalse(view(R.id.btn_purchase).isEnabled());
        spinner.et_quantity.setText("25");
        assertTrue(view(R.id.btn_purchase).isEnabled());

        pick("4");
        view(R.id.btn_purchase).performClick();
        assertEquals(View.VISIBLE, view(R.id.bitpay_prompt_dlglog).getVisibility());
        view(R.id.btn_confirm).performClick();
        assertEquals(101, waitForStart().requestCode);
        Map<String, String> sent = server.lastParams.get("/v1/orderRecharge/create");
        assertEquals("0", sent.get("goodsId"));
        assertEquals("25", sent.get("customPrice"));
    }

    /**
     * A real down/up pair is sent through the decor view rather than performClick, so the field's
     * touch handling is exercised. The width check makes sure the computed centre lies inside the
     * field.
     */
    @Test
    public void fingerTapOnPresetAmountFieldOpensAmountList() {
        recharge("coins_100");
        TwoTextViewDrawable spinner = view(R.id.btn_recharging_spinner);
        int[] at = new int[2];
        spinner.et_quantity.getLocationInWindow(at);
        float x = at[0] + spinner.et_quantity.getWidth() / 2f, y = at[1] + spinner.et_quantity.getHeight() / 2f;
        assertTrue(spinner.et_quantity.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(50);
        assertEquals(View.VISIBLE, view(R.id.recharging_quantity_list).getVisibility());
    }

    /**
     * For "sword" the promotion shows -10 on $5, charging $4.5. installBrowser lets PayPal's
     * approval intent resolve, and the approval's token maps to "4.5 USD" on the server, proving
     * the reduced price was charged.
     */
    @Test
    public void promotionLabelsAndPaypalForTheShownAmount() {
        installBrowser();
        recharge("sword");
        assertEquals("-10", text(R.id.tv_off_value));
        assertEquals("$5", text(R.id.tv_fake_amount));
        assertEquals("$4.5", text(R.id.tv_amount));
        assertEquals(View.VISIBLE, view(R.id.im_off_bg).getVisibility());

        view(R.id.btn_purchase).performClick(); // PayPal is preselected
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent approval = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("4.5 USD", server.braintree.paypalPayments.get(approval.getData().getQueryParameter("token")));
    }

    /**
     * Each return tap goes back one screen: from the card screen to recharge, then from recharge
     * to purchase.
     */
    @Test
    public void cardOpensCardScreenAndReturnComesBack() {
        recharge("coins_100");
        pick("3");
        view(R.id.btn_purchase).performClick();
        waitForFragment(CreditCardFragment.class);
        view(R.id.btn_return).performClick();
        waitForFragment(RechargingFragment.class);
        view(R.id.btn_return).performClick();
        waitForFragment(PurchaseFragment.class);
    }

    /**
     * Through the drop-in a recharge reports "Payment Successful", which differs from a purchase's
     * text, and the server's cash becomes 15.00.
     */
    @Test
    public void dropInComesBackAsRecharge() {
        server.setPaymentsOn(true);
        recharge("coins_100");
        pick("6");
        view(R.id.btn_purchase).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Payment Successful", shown.tv_result.getText().toString());
        assertEquals("15.00", server.userCash.toPlainString());
    }
}
