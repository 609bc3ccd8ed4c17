package com.mirino.ddsdk.cmdprc;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        ApplicationSDK.baseUrl = "http://127.0.0.1:9";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra("sku", "p1").putExtra("type", "inapp").putExtra("developerPayload", "d");
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(R.id.mainLayout));
    }
}
