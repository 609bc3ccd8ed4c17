/*
 * Stand-in for the SDK's billing server, which can't be had here: a small HTTP server on 127.0.0.1
 * that checks each request's signature and answers from its own products, player, pay methods,
 * recharge amounts and orders, in the JSON shapes the SDK reads. Like any billing stand-in it
 * answers unpaid: every payment it is asked to complete is refused until setPaymentsOn(true).
 */
package com.mirino.ddsdk.cmdprc.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests go through dispatch, which records each path, serves logo PNGs and web checkout pages
 * directly, and for a known route parses the form body into lastParams, checks its MD5 signature,
 * then sends a caller-set reply or runs the route. createOrder stores the order; a balance
 * purchase is paid at once, while other pay types get data for an outside payment (redirect link,
 * Braintree client token or drop-in methods). execPay and the checkout pay link both settle
 * through pay(), which refuses while paymentsOn is false. query reports payStatus, and purchase
 * data is signed with an HMAC key drawn at random for each server instance.
 */
public class BillingServer {
    /** A product: price, its currency symbol and code, and its discount ("0" for none). */
    public static class Product {
        final String price, symbol, currency, discount;

        public Product(String price, String symbol, String currency, String discount) {
            this.price = price;
            this.symbol = symbol;
            this.currency = currency;
            this.discount = discount;
        }
    }

    /** An order and what paying it means. */
    public static class Order {
        public final String orderNo, productId, payType, developerPayload;
        public final boolean recharge;
        public final BigDecimal amount;
        /** What a paid recharge adds to the balance. */
        final BigDecimal credit;
        public final String currency;
        public volatile boolean paid;
        final long purchaseTime = System.currentTimeMillis();
        final String purchaseToken = UUID.randomUUID().toString();

        Order(String orderNo, boolean recharge, String productId, String payType, BigDecimal amount,
              BigDecimal credit, String currency, String developerPayload) {
            this.orderNo = orderNo;
            this.recharge = recharge;
            this.productId = productId;
            this.payType = payType;
            this.amount = amount;
            this.credit = credit;
            this.currency = currency;
            this.developerPayload = developerPayload;
        }
    }

    interface Route {
        void handle(Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    /** id, payType, name, colour of its logo; sorted by position in the list. */
    static final String[][] METHODS = {
            {"1", "balance", "Balance", "2E7D32"},
            {"2", "braintreePayPal", "PayPal", "1565C0"},
            {"3", "braintreeCreditCard", "Credit Card", "6A1B9A"},
            {"4", "bitpay", "BitPay", "F9A825"},
            {"5", "rapyd", "Rapyd", "00838F"},
            {"6", "adyen", "Cards (drop-in)", "D84315"},
    };
    /** id, price (what the balance gets), marketPrice (what is paid), discount (percent paid). */
    static final String[][] QUANTITIES = {
            {"11", "5", "4.5", "90"}, {"12", "10", "9", "90"}, {"13", "50", "45", "90"},
    };

    public final Map<String, Product> products = new LinkedHashMap<>();
    /** Read by the caller while the server's one dispatcher thread answers requests. */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Every request path, in order of arrival. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    /**
     * The caller's own replies, sent for a path instead of its route's answer: JSON with 200,
     * anything else as a 502 error page, as a gateway in front of a failing server sends it.
     */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public volatile BigDecimal userCash = new BigDecimal("10.00");
    public final String userSymbol = "$";
    public final String userCurrency = "USD";
    final Gson gson = new Gson();
    final HttpServer server;
    final String loginToken;
    final String packageName;
    final Map<String, Route> routes = new LinkedHashMap<>();
    public final BraintreeGateway braintree;
    final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private volatile boolean paymentsOn;
    private int nextOrder = 1000;

    /**
     * Starts the server on a free port of 127.0.0.1. It accepts requests signed with loginToken;
     * packageName is the game whose purchases it records.
     */
    public BillingServer(String loginToken, String packageName) throws IOException {
        this.loginToken = loginToken;
        this.packageName = packageName;
        products.put("coins_100", new Product("0.99", "$", "USD", "0"));
        products.put("sword", new Product("4.99", "$", "USD", "20"));
        products.put("castle", new Product("49.99", "$", "USD", "0"));
        products.put("cape_eur", new Product("2.99", "€", "EUR", "0"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        routes.put("/v1/order/beforeCreateShowData", this::beforeCreateShowData);
        routes.put("/v1/payment/payTypeList", this::payTypeList);
        routes.put("/v1/goodsRecharge/showListData", this::showListData);
        routes.put("/v1/order/create", (p, ex) -> createOrder(p, ex, false));
        routes.put("/v1/orderRecharge/create", (p, ex) -> createOrder(p, ex, true));
        routes.put("/v1/pay/execPay", this::execPay);
        routes.put("/v1/order/query", this::query);
        routes.put("/v1/orderRecharge/query", this::query);
        routes.put("/v1/order/formatOrderData", this::formatOrderData);
        braintree = new BraintreeGateway(this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The test's own switch: payments are refused until it turns them on. */
    public void setPaymentsOn(boolean on) {
        paymentsOn = on;
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            Route route = routes.get(path);
            if (path.startsWith("/logo/")) {
                logo(exchange, path.substring(6).replace(".png", ""));
            } else if (path.startsWith("/checkout/")) {
                checkout(exchange, path.substring(10));
            } else if (route == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                lastParams.put(path, params);
                String error = checkSignature(params);
                String reply = replies.get(path);
                if (error != null) {
                    json(exchange, refuse(error));
                } else if (reply != null) {
                    boolean json = reply.startsWith("{");
                    send(exchange, json ? 200 : 502, json ? "application/json" : "text/html", reply.getBytes(StandardCharsets.UTF_8));
                } else {
                    route.handle(params, exchange);
                }
            }
        } catch (RuntimeException e) {
            json(exchange, refuse("Server error: " + e));
        }
    }

    /** The form body as NGGRequest writes it: key=value pairs joined by "&", not URL-encoded. */
    static Map<String, String> form(String body) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * NGGRequest's rule: MD5 of the values in key order (signature left out), each followed by "|",
     * then the login token.
     */
    String checkSignature(Map<String, String> params) {
        if (!params.containsKey("signature") || !params.containsKey("timestamp") || !params.containsKey("nonce")) {
            return "Unsigned request";
        }
        StringBuilder joined = new StringBuilder();
        params.forEach((key, value) -> {
            if (!key.equals("signature")) {
                joined.append(value).append('|');
            }
        });
        return md5(joined + loginToken).equals(params.get("signature")) ? null : "Invalid signature";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject ok(Object data) {
        JsonObject root = new JsonObject();
        root.addProperty("success", true);
        root.add("data", new Gson().toJsonTree(data));
        return root;
    }

    static JsonObject refuse(String codeMsg) {
        JsonObject root = new JsonObject();
        root.addProperty("success", false);
        root.addProperty("codeMsg", codeMsg);
        return root;
    }

    static JsonObject list(JsonArray items) {
        JsonObject outer = new JsonObject();
        outer.add("data", items);
        return outer;
    }

    void json(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void beforeCreateShowData(Map<String, String> p, HttpExchange ex) throws IOException {
        Product product = products.get(p.get("productId"));
        if (product == null) {
            json(ex, refuse("Unknown product " + p.get("productId")));
            return;
        }
        JsonObject sku = new JsonObject();
        sku.addProperty("price", product.price);
        sku.addProperty("symbol", product.symbol);
        JsonObject appSkuInfo = new JsonObject();
        appSkuInfo.add("data", sku);
        JsonObject user = new JsonObject();
        user.addProperty("userCash", userCash.toPlainString());
        user.addProperty("symbol", userSymbol);
        JsonObject data = new JsonObject();
        data.addProperty("goodsDiscount", product.discount);
        data.add("appSkuInfo", appSkuInfo);
        data.add("userData", user);
        json(ex, ok(data));
    }

    /** useType 2 (purchase) offers every method, useType 1 (recharge) all but the balance. */
    private void payTypeList(Map<String, String> p, HttpExchange ex) throws IOException {
        JsonArray methods = new JsonArray();
        for (int i = 0; i < METHODS.length; i++) {
            if ("1".equals(p.get("useType")) && METHODS[i][1].equals("balance")) {
                continue;
            }
            JsonObject method = new JsonObject();
            method.addProperty("id", METHODS[i][0]);
            method.addProperty("payType", METHODS[i][1]);
            method.addProperty("name", METHODS[i][2]);
            method.addProperty("logo", url() + "/logo/" + METHODS[i][0] + ".png");
            method.addProperty("state", "UNITED_STATES");
            method.addProperty("sort", i + 1);
            methods.add(method);
        }
        json(ex, ok(list(methods)));
    }

    private void showListData(Map<String, String> p, HttpExchange ex) throws IOException {
        JsonArray quantities = new JsonArray();
        for (int i = 0; i < QUANTITIES.length; i++) {
            JsonObject q = new JsonObject();
            q.addProperty("id", QUANTITIES[i][0]);
            q.addProperty("price", QUANTITIES[i][1]);
            q.addProperty("marketPrice", QUANTITIES[i][2]);
            q.addProperty("discount", QUANTITIES[i][3]);
            q.addProperty("sort", i + 1);
            quantities.add(q);
        }
        json(ex, ok(list(quantities)));
    }

    static String[] method(String id) {
        for (String[] m : METHODS) {
            if (m[0].equals(id)) {
                return m;
            }
        }
        return null;
    }

    private void createOrder(Map<String, String> p, HttpExchange ex, boolean recharge) throws IOException {
        String[] method = method(p.get("payType"));
        if (method == null || (recharge && method[1].equals("balance"))) {
            json(ex, refuse("Unsupported pay type " + p.get("payType")));
            return;
        }
        BigDecimal amount;
        BigDecimal credit = BigDecimal.ZERO;
        String currency;
        String productId;
        if (recharge) {
            String goodsId = p.getOrDefault("goodsId", "0");
            String price = null;
            String paid = null;
            for (String[] q : QUANTITIES) {
                if (q[0].equals(goodsId)) {
                    price = q[1];
                    paid = q[2];
                }
            }
            if (goodsId.equals("0")) {
                price = paid = p.get("customPrice");
            }
            if (price == null || !price.matches("\\d+(\\.\\d+)?") || new BigDecimal(price).signum() <= 0) {
                json(ex, refuse("Invalid recharge amount"));
                return;
            }
            amount = new BigDecimal(paid);
            credit = new BigDecimal(price);
            currency = userCurrency;
            productId = "recharge_" + goodsId;
        } else {
            Product product = products.get(p.get("productId"));
            if (product == null) {
                json(ex, refuse("Unknown product " + p.get("productId")));
                return;
            }
            amount = new BigDecimal(product.price);
            currency = product.currency;
            productId = p.get("productId");
        }
        Order order = new Order("BS" + (nextOrder++), recharge, productId, method[1], amount, credit, currency,
                p.get("developerPayload"));
        JsonObject payData = new JsonObject();
        JsonObject result = new JsonObject();
        switch (method[1]) {
            case "balance":
                if (!paymentsOn) {
                    json(ex, refuse("Payments are not enabled"));
                    return;
                }
                if (userCash.compareTo(amount) < 0) {
                    json(ex, refuse("Insufficient balance"));
                    return;
                }
                userCash = userCash.subtract(amount);
                order.paid = true;
                payData.addProperty("isPullPay", 0);
                break;
            case "bitpay":
            case "rapyd":
                result.addProperty("redirectUrl", URLEncoder.encode(url() + "/checkout/" + order.orderNo, StandardCharsets.UTF_8));
                break;
            case "braintreePayPal":
            case "braintreeCreditCard":
                result.addProperty("token", braintree.clientToken("fp-" + order.orderNo));
                break;
            default:
                JsonArray paymentMethods = new JsonArray();
                JsonObject scheme = new JsonObject();
                scheme.addProperty("type", "scheme");
                scheme.addProperty("name", "Credit Card");
                paymentMethods.add(scheme);
                result.add("paymentMethods", paymentMethods);
        }
        if (!order.paid) {
            payData.addProperty("isPullPay", 1);
            payData.add("result", result);
        }
        orders.put(order.orderNo, order);
        JsonObject amounts = new JsonObject();
        amounts.addProperty("orderNo", order.orderNo);
        amounts.addProperty("currency", currency);
        amounts.addProperty("realAmount", amount.toPlainString());
        amounts.addProperty("realAmountMicros", amount.movePointRight(6).intValueExact());
        JsonObject data;
        if (recharge) {
            data = new JsonObject();
            data.add("orderData", amounts);
        } else {
            data = amounts.deepCopy();
            data.add("orderData", order.paid ? purchase(order) : new JsonObject());
        }
        data.add("payData", payData);
        json(ex, ok(data));
    }

    /** Marks the order paid, crediting the balance for a recharge; null when that is refused. */
    String pay(Order order) {
        if (order == null) {
            return "Unknown order";
        }
        if (!paymentsOn) {
            return "Payment declined";
        }
        if (!order.paid) {
            order.paid = true;
            if (order.recharge) {
                userCash = userCash.add(order.credit);
            }
        }
        return null;
    }

    /** A Braintree order is paid with a nonce its gateway issued; any order needs payment data. */
    String checkPaymentData(Order order, Map<String, String> params) {
        String extraData = params.get("extraData");
        if (extraData == null) {
            return "Missing payment data";
        }
        if (order.payType.startsWith("braintree")) {
            JsonObject data = com.google.gson.JsonParser.parseString(extraData).getAsJsonObject();
            if (!data.has("nonce") || !braintree.nonces.containsKey(data.get("nonce").getAsString())) {
                return "Invalid payment method nonce";
            }
        }
        return null;
    }

    private void execPay(Map<String, String> p, HttpExchange ex) throws IOException {
        Order order = orders.get(p.get("orderNo"));
        String error = order == null ? "Unknown order" : checkPaymentData(order, p);
        if (error == null) {
            error = pay(order);
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderNo", p.get("orderNo"));
        json(ex, error == null ? ok(data) : refuse(error));
    }

    private void query(Map<String, String> p, HttpExchange ex) throws IOException {
        Order order = orders.get(p.get("orderNo"));
        if (order == null) {
            json(ex, refuse("Unknown order"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderNo", order.orderNo);
        data.addProperty("payStatus", order.paid ? "1" : "0");
        json(ex, ok(data));
    }

    private void formatOrderData(Map<String, String> p, HttpExchange ex) throws IOException {
        Order order = orders.get(p.get("orderNo"));
        json(ex, order == null || !order.paid ? refuse("Order not paid") : ok(purchase(order)));
    }

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA and its signature (HMAC-SHA256 of the data's JSON). */
    JsonObject purchase(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.orderNo);
        data.addProperty("packageName", packageName);
        data.addProperty("productId", order.productId);
        data.addProperty("purchaseTime", order.purchaseTime);
        data.addProperty("purchaseState", 0);
        data.addProperty("developerPayload", order.developerPayload);
        data.addProperty("purchaseToken", order.purchaseToken);
        JsonObject orderData = new JsonObject();
        orderData.addProperty("RESPONSE_CODE", 0);
        orderData.add("INAPP_PURCHASE_DATA", data);
        orderData.addProperty("INAPP_DATA_SIGNATURE", sign(gson.toJson(data)));
        return orderData;
    }

    /** The signature of purchase data, as purchase() computes it. */
    public String sign(String purchaseData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(purchaseData.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The web checkout page (BitPay, Rapyd); its pay link is what the player taps. */
    private void checkout(HttpExchange ex, String rest) throws IOException {
        String orderNo = rest.replace("/pay", "");
        Order order = orders.get(orderNo);
        if (order == null) {
            send(ex, 404, "text/plain", "Unknown order".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String page;
        if (rest.endsWith("/pay")) {
            String error = pay(order);
            page = error == null ? "Paid" : error;
        } else {
            page = "<html><body><h1>" + order.payType + "</h1><p>" + order.amount + " " + order.currency
                    + "</p><a href=\"/checkout/" + orderNo + "/pay\">Pay</a></body></html>";
        }
        send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A 24x24 PNG of the method's colour. */
    private void logo(HttpExchange ex, String id) throws IOException {
        String[] m = method(id);
        if (m == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int rgb = Integer.parseInt(m[3], 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 24; y++) {
            raw.write(0);
            for (int x = 0; x < 24; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 24, 0, 0, 0, 24, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }
}
