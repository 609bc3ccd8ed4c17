/*
 * Opens PurchaseActivity for products the test server knows and checks what the purchase screen
 * shows and does. That covers the price, balance and promotion fields, the pay-method grid, when
 * the purchase button is enabled, and the terms link. It also covers balance purchases handed to
 * the game, refusals, leaving, and requests signed with the wrong login token. The tests rely on
 * SdkTestBase helpers such as open, view, item, idleFor, waitUntil and settle, and on server data
 * such as a 10.00 balance. Static SDK state, such as PurchaseActivity.checkedPayMethod and the
 * BillingService fields, outlives a screen, so some tests set it first.
 */
package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirino.ddsdk.cmdprc.view.TextViewDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The purchase screen, as the game opens it, against the billing stand-in. */
public class PurchaseScreenTest extends SdkTestBase {

    @Test
    public void opensWithProductPriceBalanceAndBalanceMethod() {
        // coins_100 costs $0.99 against a $10.00 balance, so the preselected balance method covers
        // it and purchase is enabled.
        open("coins_100");
        assertEquals(View.GONE, view(R.id.progress_overlay).getVisibility());
        assertEquals("Billing SDK", ((TextView) view(R.id.tv_game_tittle)).getText().toString());
        assertEquals("$", ((TextView) view(R.id.tv_symbol_sku)).getText().toString());
        assertEquals("0.99", ((TextView) view(R.id.tv_total_price)).getText().toString());
        assertEquals("10.00", ((TextView) view(R.id.tv_balance)).getText().toString());
        assertEquals("$", ((TextView) view(R.id.tv_symbol_user)).getText().toString());
        assertEquals("Balance", ((TextViewDrawable) view(R.id.spinner_method)).tv_text.getText().toString());
        // This product has no promotion, so the sale badge stays hidden.
        assertEquals(View.GONE, view(R.id.layout_sale).getVisibility());
        assertTrue(view(R.id.btn_purchase).isEnabled());
        assertTrue(view(R.id.btn_recharge).hasOnClickListeners());
        // Opening the screen requests the product data, the pay methods and the preset recharge
        // amounts.
        assertTrue(server.requests.containsAll(java.util.Arrays.asList("/v1/order/beforeCreateShowData",
                "/v1/payment/payTypeList", "/v1/goodsRecharge/showListData")));
        // The pay-method list is requested with useType 2.
        assertEquals("2", server.lastParams.get("/v1/payment/payTypeList").get("useType"));
    }

    @Test
    public void promotionBadgeAndForeignCurrencyGreysRecharge() {
        open("sword");
        // sword carries a promotion, which the badge shows as 10.
        assertEquals(View.VISIBLE, view(R.id.layout_sale).getVisibility());
        assertEquals("10", ((TextView) view(R.id.tv_promotion)).getText().toString());
        // The first activity is torn down before a second screen is opened.
        controller.pause().stop().destroy();

        // For a product priced in another currency, the recharge button has no listener and its
        // text is greyed to 0xffcdcdcd.
        open("cape_eur");
        TextViewDrawable recharge = view(R.id.btn_recharge);
        assertFalse(recharge.hasOnClickListeners());
        assertEquals(0xffcdcdcd, recharge.tv_text.getCurrentTextColor());
    }

    @Test
    public void choosingAMethodRenamesSpinnerAndSetsButton() {
        open("castle"); // 49.99 against a balance of 10.00
        TextView purchase = view(R.id.btn_purchase);
        // The balance cannot cover the price, so purchase is off and the insufficient-balance note
        // is shown.
        assertFalse(purchase.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tv_insufficient_balance).getVisibility());

        RecyclerView grid = view(R.id.purchase_method_list);
        // Tapping the spinner opens the method grid and marks the spinner activated. The server
        // offers 6 methods.
        view(R.id.spinner_method).performClick();
        idleFor(50);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(view(R.id.spinner_method).isActivated());
        assertEquals(6, grid.getAdapter().getItemCount());
        // Logos are loaded from the local server, and one fetch of /logo/4.png shows the images
        // are requested.
        waitUntil(() -> count("/logo/4.png") == 1); // Picasso fetches each logo

        // Picking method 4 closes the grid and renames the spinner. Because no balance check
        // applies to it, purchase is enabled and the note is hidden.
        item(grid, "4").performClick();
        idleFor(200);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals("BitPay", ((TextViewDrawable) view(R.id.spinner_method)).tv_text.getText().toString());
        assertTrue(purchase.isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.tv_insufficient_balance).getVisibility());

        ((CheckBox) view(R.id.checkbox_agreement)).setChecked(false);
        // Unticking the agreement disables purchase, and ticking it again enables it.
        assertFalse(purchase.isEnabled());
        ((CheckBox) view(R.id.checkbox_agreement)).setChecked(true);
        assertTrue(purchase.isEnabled());

        view(R.id.spinner_method).performClick();
        idleFor(50);
        // Switching back to method 1 brings the balance check back, so purchase is disabled again.
        item(grid, "1").performClick();
        idleFor(200);
        assertFalse(purchase.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tv_insufficient_balance).getVisibility());
    }

    @Test
    public void noPayMethodKeepsPurchaseDisabled() {
        PurchaseActivity.checkedPayMethod = null; // as on the first purchase screen of the game's run
        // With an empty method list nothing is selected, so purchase stays disabled even after the
        // agreement is toggled.
        server.replies.put("/v1/payment/payTypeList", "{\"success\":true,\"data\":{\"data\":[]}}");
        open("coins_100");
        assertFalse(view(R.id.btn_purchase).isEnabled());
        ((CheckBox) view(R.id.checkbox_agreement)).setChecked(false);
        ((CheckBox) view(R.id.checkbox_agreement)).setChecked(true);
        assertFalse(view(R.id.btn_purchase).isEnabled());
    }

    @Test
    public void sandboxVariantAllowsBalancePurchaseOverPrice() {
        // The variant check ignores case. In sandbox, a price over the balance can still be
        // bought.
        BillingService.variant = "SandBox";
        open("castle");
        assertTrue(view(R.id.btn_purchase).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.tv_insufficient_balance).getVisibility());
    }

    @Test
    public void agreementLinkOpensTermsPage() {
        open("coins_100");
        // The agreement link starts a VIEW intent on the terms page of the non-preview
        // environment.
        view(R.id.tv_agreement).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://user-center.example/html/login/terms.html", intent.getDataString());
    }

    @Test
    public void buysWithBalanceAndHandsPurchaseToGame() {
        server.setPaymentsOn(true);
        open("coins_100");
        // The first tap shows the progress overlay. The second tap comes within DoubleClickUtil's
        // interval, and only one /v1/order/create is counted.
        view(R.id.btn_purchase).performClick();
        assertEquals(View.VISIBLE, view(R.id.progress_overlay).getVisibility());
        view(R.id.btn_purchase).performClick(); // a double tap makes one order
        waitUntil(() -> shadowOf(activity).getResultIntent() != null);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
        // The purchase data is written by GetBuyIntentTypeAdapter in its key order. The signature
        // must equal what the server computes for that exact string.
        String data = result.getStringExtra("INAPP_PURCHASE_DATA");
        JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
        assertEquals("[orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken]",
                new ArrayList<>(purchase.keySet()).toString());
        assertEquals("coins_100", purchase.get("productId").getAsString());
        assertEquals("payload-7", purchase.get("developerPayload").getAsString());
        assertEquals(server.sign(data), result.getStringExtra("INAPP_DATA_SIGNATURE"));
        assertEquals(1, count("/v1/order/create"));
        // 10.00 minus the 0.99 price leaves 9.01 on the server.
        assertEquals("9.01", server.userCash.toPlainString());

        // The result screen appears, the order data is formatted once, and needSendCanceled is
        // cleared so that closing no longer answers canceled.
        PurchaseResultFragment shown = waitForFragment(PurchaseResultFragment.class);
        assertEquals("Purchase Successful", shown.tv_result.getText().toString());
        waitUntil(() -> count("/v1/order/formatOrderData") == 1);
        waitUntil(() -> !BillingService.needSendCanceled);
        settle();
        // The result screen closes the activity after about 3 seconds. It is still open at 2900 ms
        // and finishing by 3100 ms.
        idleFor(2900);
        assertFalse(activity.isFinishing());
        idleFor(200);
        assertTrue(activity.isFinishing());
        // The answer is still 0 after closing, because needSendCanceled was cleared.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void refusedOrderShowsServerMessageAndCloses() {
        open("coins_100"); // payments are off: the stand-in refuses
        view(R.id.btn_purchase).performClick();
        // The server's refusal message is toasted, and about a second later the screen closes with
        // RESPONSE_CODE 1.
        waitUntil(() -> "Payments are not enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        idleFor(1100);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void leavingAnswersCanceled() {
        open("coins_100");
        // Back on a screen above the game's ends in finish(); Robolectric's back skips the override.
        activity.finish();
        // Leaving before any purchase answers the game with RESPONSE_CODE 1, canceled.
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void badSignatureIsRefusedByServer() {
        // A wrong login token spoils the signature of every request. The server refuses the first
        // one, and no fragment is ever placed in the main layout.
        BillingService.loginToken = "not-the-secret";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra("sku", "coins_100");
        activity = org.robolectric.Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        waitUntil(() -> "Invalid signature".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout));
    }
}
