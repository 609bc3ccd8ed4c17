package com.mirino.ddsdk.cmdprc.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class ReplyUtil {
    /**
     * The billing server's reply as a JSON object, or null when it is not a JSON object with a
     * "success" value, such as an error page from a gateway in front of the server.
     */
    public static JsonObject parse(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            return root.get("success") instanceof JsonPrimitive ? root : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
