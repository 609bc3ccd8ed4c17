/*
 * Runs the SDK's purchase flow the way a game would, inside Robolectric. It starts a local
 * BillingServer, routes every other host to a proxy on this machine, fills the static session
 * fields of BillingService and ApplicationSDK, and then launches PurchaseActivity for one product.
 * The main looper is pumped until PurchaseFragment fills the main layout, and then the visible
 * fields are printed. The session fields have to be set before the activity is built, because the
 * screen reads them from static state.
 */
package com.mirino.ddsdk.cmdprc.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mirino.ddsdk.cmdprc.ApplicationSDK;
import com.mirino.ddsdk.cmdprc.BillingService;
import com.mirino.ddsdk.cmdprc.PurchaseActivity;
import com.mirino.ddsdk.cmdprc.PurchaseFragment;
import com.mirino.ddsdk.cmdprc.R;
import com.mirino.ddsdk.cmdprc.stubs.BillingServer;
import com.mirino.ddsdk.cmdprc.view.TextViewDrawable;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The game's part, run in Robolectric's Android host: starts the billing stand-in, sets the session,
 * opens the purchase screen for a product and prints what the SDK shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPurchaseExample {

    @Test
    public void openPurchaseScreen() throws Exception {
        // Keep all traffic on this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only loopback requests, which are the ones BillingServer answers, go direct.
                // Every other URI gets an HTTP proxy on the same host, so requests for outside
                // hosts stay local too.
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // Nothing is done when a connection fails, so later calls get the same proxy list.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The server is given the same login token that BillingService.loginToken gets below, plus
        // the game's package. With a different token, requests are refused as badly signed, as
        // badSignatureIsRefusedByServer shows.
        BillingServer server = new BillingServer("login-secret", "com.mirino.ddsdk.cmdprc");
        // Android starts Picasso's provider with the app; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.mirino.ddsdk.cmdprc.com.squareup.picasso");

        // These are static fields that the purchase screen and NGGRequest read, so they must be in
        // place before buildActivity. Because variant is not sandbox, the normal balance check
        // applies.
        BillingService.token = "player-token";
        BillingService.loginToken = "login-secret";
        BillingService.appid = "game1";
        BillingService.channelName = "google";
        BillingService.version = "1.0";
        BillingService.variant = "release";
        BillingService.packageName = "com.mirino.ddsdk.cmdprc";
        // Every SDK request now goes to the local server, and preview false selects the regular
        // terms page and drop-in environment.
        ApplicationSDK.baseUrl = server.url();
        ApplicationSDK.preview = false;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra("sku", "sword")
                .putExtra("type", "inapp")
                .putExtra("developerPayload", "example-payload");
        // setup() takes the activity through create, start, resume and visible in one call.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();

        // Replies arrive asynchronously. The loop idles the main looper and sleeps 10 ms per round
        // until PurchaseFragment is in place, and it stops after 15000 ms either way.
        long end = System.currentTimeMillis() + 15000;
        while (!(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PurchaseFragment)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted as the fragment attached, so the printed fields
        // hold their loaded values.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Purchase screen for sku \"sword\":");
        System.out.println("  game:      " + text(activity, R.id.tv_game_tittle));
        System.out.println("  price:     " + text(activity, R.id.tv_symbol_sku) + text(activity, R.id.tv_total_price));
        System.out.println("  balance:   " + text(activity, R.id.tv_symbol_user) + text(activity, R.id.tv_balance));
        System.out.println("  promotion: " + text(activity, R.id.tv_promotion));
        // The pay-method spinner keeps its label in the tv_text child of TextViewDrawable.
        System.out.println("  pay with:  " + ((TextViewDrawable) activity.findViewById(R.id.spinner_method)).tv_text.getText());
        // The adapter's item count is the number of pay methods the grid offers.
        System.out.println("  methods:   " + ((RecyclerView) activity.findViewById(R.id.purchase_method_list)).getAdapter().getItemCount());
        System.out.println("  purchase:  " + (activity.findViewById(R.id.btn_purchase).isEnabled() ? "enabled" : "disabled"));
        server.stop();
    }

    /**
     * Finds a TextView by id on the activity and returns its current text.
     */
    private static CharSequence text(PurchaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
