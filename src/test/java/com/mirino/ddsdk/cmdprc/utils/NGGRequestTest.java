/*
 * Checks what NGGRequest.getRequest builds from a URL and a form string. The body gains appId,
 * nonce, timestamp, token and a signature, and the Lang header follows the default locale, with
 * Traditional and Simplified Chinese treated differently.
 */
package com.mirino.ddsdk.cmdprc.utils;

import static org.junit.Assert.assertEquals;

import com.mirino.ddsdk.cmdprc.BillingService;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okio.Buffer;

public class NGGRequestTest {

    /**
     * Splits on & and the first =, without URL-decoding, so values compare in encoded form; a pair
     * with no = throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> body(Request request) throws Exception {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : buffer.readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv[1]);
        }
        return fields;
    }

    @Test
    public void signsSortedValuesWithLoginToken() throws Exception {
        BillingService.token = "tok";
        BillingService.appid = "app9";
        BillingService.loginToken = "secret";
        Request request = new NGGRequest().getRequest("http://127.0.0.1:1/v1/x", "productId=p1&channelName=ch");
        Map<String, String> fields = body(request);

        // The keys come out in alphabetical order, and the signature input joins their values
        // (signature excluded) in that order with the login token last, e.g.
        // app9|ch|nonce|p1|timestamp|tok|secret.
        assertEquals("[appId, channelName, nonce, productId, signature, timestamp, token]", fields.keySet().toString());
        String joined = "app9|ch|" + fields.get("nonce") + "|p1|" + fields.get("timestamp") + "|tok|secret";
        byte[] digest = MessageDigest.getInstance("MD5").digest(joined.getBytes(StandardCharsets.UTF_8));
        // %032x restores leading zeros that BigInteger drops, giving the 32-digit hex form.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), fields.get("signature"));
        assertEquals("POST", request.method());
    }

    @Test
    public void langHeaderFollowsChineseScript() {
        // The default locale is restored in finally so later tests keep their own.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("zh-TW"));
            assertEquals("zh", new NGGRequest().getRequest("http://127.0.0.1:1/", "").header("Lang"));
            Locale.setDefault(Locale.forLanguageTag("zh-CN"));
            assertEquals("en", new NGGRequest().getRequest("http://127.0.0.1:1/", "").header("Lang"));
            Locale.setDefault(Locale.forLanguageTag("fr-FR"));
            assertEquals("fr", new NGGRequest().getRequest("http://127.0.0.1:1/", "").header("Lang"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
