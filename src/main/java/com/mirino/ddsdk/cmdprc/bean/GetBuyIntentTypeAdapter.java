/*
 * Serializes a completed purchase into the fixed key order the game reads, which
 * buysWithBalanceAndHandsPurchaseToGame checks key by key. purchaseTime and purchaseState are
 * written as JSON numbers and the other fields as strings. Reading is refused.
 */
package com.mirino.ddsdk.cmdprc.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes INAPP_PURCHASE_DATA in the layout the game reads: orderId, packageName, productId,
 * purchaseTime, purchaseState, developerPayload, purchaseToken. The SDK never reads it back.
 */
public class GetBuyIntentTypeAdapter extends TypeAdapter<INAPP_PURCHASE_DATA> {
    @Override
    public void write(JsonWriter out, INAPP_PURCHASE_DATA data) throws IOException {
        // A null purchase is written as JSON null, not as an empty object.
        if (data == null) {
            out.nullValue();
            return;
        }
        // Each field is written by name, one after another, so the key order is fixed here and not
        // left to reflection.
        out.beginObject();
        out.name("orderId").value(data.orderId);
        out.name("packageName").value(data.packageName);
        out.name("productId").value(data.productId);
        out.name("purchaseTime").value(data.purchaseTime);
        out.name("purchaseState").value(data.purchaseState);
        out.name("developerPayload").value(data.developerPayload);
        out.name("purchaseToken").value(data.purchaseToken);
        out.endObject();
    }

    @Override
    public INAPP_PURCHASE_DATA read(JsonReader in) {
        // Any attempt to read purchase data with this adapter throws.
        throw new UnsupportedOperationException("purchase data is only written");
    }
}
