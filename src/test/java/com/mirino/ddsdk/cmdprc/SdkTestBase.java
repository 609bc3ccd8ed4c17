package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mirino.ddsdk.cmdprc.dobuleclick.DoubleClickUtil;
import com.mirino.ddsdk.cmdprc.stubs.BillingServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the game's part: starts the billing stand-in, sets the session and opens PurchaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String PACKAGE = "com.mirino.ddsdk.cmdprc";
    BillingServer server;
    ActivityController<PurchaseActivity> controller;
    PurchaseActivity activity;

    /** All traffic stays on this machine: 127.0.0.1 directly, any other host to a closed port. */
    static final ProxySelector LOCAL_ONLY = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            if ("127.0.0.1".equals(uri.getHost())) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    @Before
    public void startServer() throws IOException {
        ProxySelector.setDefault(LOCAL_ONLY);
        server = new BillingServer("login-secret", PACKAGE);
        BillingService.token = "player-token";
        BillingService.loginToken = "login-secret";
        BillingService.appid = "game1";
        BillingService.channelName = "google";
        BillingService.version = "1.0";
        BillingService.variant = "release";
        BillingService.packageName = PACKAGE;
        BillingService.orderNo = "";
        ApplicationSDK.baseUrl = server.url();
        ApplicationSDK.preview = false;
        PurchaseActivity.requestUserCash = false;
        DoubleClickUtil.check(View.NO_ID);
        Robolectric.setupContentProvider(PicassoProvider.class, PACKAGE + ".com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the purchase screen for sku as the game does and waits until it shows. */
    PurchaseFragment open(String sku) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra("sku", sku).putExtra("type", "inapp").putExtra("developerPayload", "payload-7");
        controller = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        activity = controller.get();
        return waitForFragment(PurchaseFragment.class);
    }

    /** Opens the purchase screen, checks the method in the grid and taps purchase. */
    void buyWith(String methodId) {
        open("coins_100");
        view(R.id.spinner_method).performClick();
        idleFor(50);
        item((RecyclerView) view(R.id.purchase_method_list), methodId).performClick();
        idleFor(200);
        view(R.id.btn_purchase).performClick();
    }

    /** The next screen the purchase screen started for a result. */
    ShadowActivity.IntentForResult waitForStart() {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    <T extends Fragment> T waitForFragment(Class<T> type) {
        waitUntil(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout))
                && activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getView() != null);
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout));
    }

    /** Lets a network thread finish posting what follows the state a test waited for. */
    static void settle() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until condition holds, letting network answers arrive. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The host's browser, which resolves PayPal's approval page. */
    static void installBrowser() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The grid item whose tag is the pay method with id methodId. */
    static View item(ViewGroup grid, String methodId) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof com.mirino.ddsdk.cmdprc.bean.PayMethod
                    && ((com.mirino.ddsdk.cmdprc.bean.PayMethod) tag).getId().equals(methodId)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no method " + methodId);
    }

    /**
     * Keeps the stand-in's one dispatcher thread reading a request whose body never comes, so the
     * answers to the SDK's next requests wait until the returned socket is closed.
     */
    Socket holdServer() throws Exception {
        Socket held = new Socket("127.0.0.1", URI.create(server.url()).getPort());
        held.getOutputStream().write(("POST /v1/orderRecharge/query HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Length: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        while (count("/v1/orderRecharge/query") == 0) {
            Thread.sleep(5);
        }
        return held;
    }

    int count(String path) {
        return Collections.frequency(server.requests, path);
    }
}
