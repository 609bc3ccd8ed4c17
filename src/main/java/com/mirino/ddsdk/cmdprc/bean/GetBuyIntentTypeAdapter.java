package com.mirino.ddsdk.cmdprc.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes INAPP_PURCHASE_DATA in the layout the game reads: orderId, packageName, productId,
 * purchaseTime, purchaseState, developerPayload, purchaseToken.
 */
public class GetBuyIntentTypeAdapter extends TypeAdapter<INAPP_PURCHASE_DATA> {
    @Override
    public void write(JsonWriter out, INAPP_PURCHASE_DATA data) throws IOException {
        if (data == null) {
            out.nullValue();
            return;
        }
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
    public INAPP_PURCHASE_DATA read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        INAPP_PURCHASE_DATA data = new INAPP_PURCHASE_DATA();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (name) {
                case "orderId": data.orderId = in.nextString(); break;
                case "packageName": data.packageName = in.nextString(); break;
                case "productId": data.productId = in.nextString(); break;
                case "purchaseTime": data.purchaseTime = in.nextLong(); break;
                case "purchaseState": data.purchaseState = in.nextInt(); break;
                case "developerPayload": data.developerPayload = in.nextString(); break;
                case "purchaseToken": data.purchaseToken = in.nextString(); break;
                default: in.skipValue(); break;
            }
        }
        in.endObject();
        return data;
    }
}
