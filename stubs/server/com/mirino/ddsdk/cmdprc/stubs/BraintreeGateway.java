/*
 * Stand-in for the Braintree gateway, a payment service that can't be had here, served under
 * /braintree by the billing stand-in. It answers what the real Braintree Android library 2.22.0
 * asks: the configuration (PayPal on; analytics, Kount and GraphQL off), card tokenizing, PayPal's
 * payment resource and approval page, and PayPal account tokenizing. The nonces it issues are the
 * ones the billing stand-in's execPay accepts for Braintree orders.
 */
package com.mirino.ddsdk.cmdprc.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the Braintree client API from in-memory state. A client token registers its fingerprint,
 * and every other route needs a registered fingerprint. The card, PayPal-resource and
 * PayPal-account routes record what each returned nonce pays with. Unlike Braintree, the
 * configuration is fixed, and nothing outlives this process.
 */
public class BraintreeGateway {
    final BillingServer billing;
    /** Authorization fingerprints handed out in client tokens. */
    final Set<String> fingerprints = ConcurrentHashMap.newKeySet();
    /** PayPal payment tokens (EC-...) and their amount. */
    public final Map<String, String> paypalPayments = new ConcurrentHashMap<>();
    /** Nonces issued, and what they pay with. */
    public final Map<String, String> nonces = new ConcurrentHashMap<>();

    BraintreeGateway(BillingServer billing) {
        this.billing = billing;
        billing.server.createContext("/braintree", this::dispatch);
    }

    String base() {
        return billing.url() + "/braintree";
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/braintree".length());
        billing.requests.add("/braintree" + path);
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        if (path.equals("/paypal/approve")) {
            // The approval page only shows the recorded amount and a button that does nothing,
            // where PayPal's page signs the buyer in and approves. An unknown or missing token
            // shows the text null.
            String page = "<html><body><h1>PayPal</h1><p>" + paypalPayments.get(query.replace("token=", ""))
                    + "</p><button>Approve</button></body></html>";
            BillingServer.send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = ex.getRequestMethod().equals("POST")
                ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                : null;
        String fingerprint = body != null && body.has("authorizationFingerprint")
                ? body.get("authorizationFingerprint").getAsString()
                : BillingServer.form(query).getOrDefault("authorizationFingerprint", "");
        if (!fingerprints.contains(fingerprint)) {
            error(ex, 401, "Invalid authorization fingerprint");
            return;
        }
        switch (path) {
            case "/config":
                answer(ex, config());
                break;
            case "/v1/payment_methods/credit_cards":
                tokenizeCard(ex, body.getAsJsonObject("creditCard"));
                break;
            case "/v1/paypal_hermes/create_payment_resource":
                String token = "EC-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                paypalPayments.put(token, body.get("amount").getAsString() + " " + body.get("currency_iso_code").getAsString());
                JsonObject resource = new JsonObject();
                resource.addProperty("redirectUrl", base() + "/paypal/approve?token=" + token);
                JsonObject answer = new JsonObject();
                answer.add("paymentResource", resource);
                answer(ex, answer);
                break;
            case "/v1/payment_methods/paypal_accounts":
                String correlation = body.getAsJsonObject("paypalAccount").get("correlationId").getAsString();
                if (!paypalPayments.containsKey(correlation)) {
                    error(ex, 422, "Unknown PayPal payment");
                    return;
                }
                answer(ex, nonce("paypalAccounts", "PayPal", new JsonObject(), "paypal " + correlation));
                break;
            default:
                error(ex, 404, "Not found");
        }
    }

    /** A client token: base64 JSON pointing the library at this gateway's configuration. */
    String clientToken(String fingerprint) {
        fingerprints.add(fingerprint);
        JsonObject token = new JsonObject();
        token.addProperty("configUrl", base() + "/config");
        token.addProperty("authorizationFingerprint", fingerprint);
        return java.util.Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    JsonObject config() {
        JsonObject paypal = new JsonObject();
        paypal.addProperty("displayName", "Billing SDK");
        paypal.addProperty("privacyUrl", base() + "/privacy");
        paypal.addProperty("userAgreementUrl", base() + "/agreement");
        paypal.addProperty("environment", "offline");
        paypal.addProperty("currencyIsoCode", "USD");
        JsonObject config = new JsonObject();
        config.addProperty("clientApiUrl", base());
        config.addProperty("environment", "sandbox");
        config.addProperty("merchantId", "billing-sdk");
        config.addProperty("paypalEnabled", true);
        config.add("paypal", paypal);
        return config;
    }

    /** A card passes with a number that passes the Luhn check and a CVV of 3 or 4 digits. */
    private void tokenizeCard(HttpExchange ex, JsonObject card) throws IOException {
        String number = card.has("number") ? card.get("number").getAsString() : "";
        String cvv = card.has("cvv") ? card.get("cvv").getAsString() : "";
        if (!luhn(number)) {
            error(ex, 422, "Credit card number is invalid");
        } else if (!cvv.matches("\\d{3,4}")) {
            error(ex, 422, "CVV is required");
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("lastTwo", number.substring(number.length() - 2));
            details.addProperty("lastFour", number.substring(number.length() - 4));
            // Only a leading 4 or 5 is recognised here. Braintree also names other brands, such as
            // American Express, which fall to Unknown in this stub.
            details.addProperty("cardType", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : "Unknown");
            answer(ex, nonce("creditCards", "ending in " + details.get("lastTwo").getAsString(), details,
                    "card " + details.get("lastFour").getAsString()));
        }
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private JsonObject nonce(String kind, String description, JsonObject details, String paysWith) {
        String nonce = UUID.randomUUID().toString();
        nonces.put(nonce, paysWith);
        JsonObject method = new JsonObject();
        method.addProperty("nonce", nonce);
        method.addProperty("description", description);
        method.add("details", details);
        JsonArray methods = new JsonArray();
        methods.add(method);
        JsonObject answer = new JsonObject();
        answer.add(kind, methods);
        return answer;
    }

    private static void answer(HttpExchange ex, JsonObject body) throws IOException {
        BillingServer.send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        BillingServer.send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
