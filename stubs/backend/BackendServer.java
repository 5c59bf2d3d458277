/*
 * Stand-in for the SDK's backend: the HTTP API behind com.xd.intl.payment.api.PaymentApi (products,
 * orders, certificates, QR order status, repay orders, Google third-party check) and behind
 * com.xd.intl.common.net.Api (CommonApiService: server config, config upload, device preferences;
 * IpApiService: IP area) and the captcha challenge page CaptchaDialogFragment loads. Not part of
 * the SDK: it serves 127.0.0.1 for the example and the tests.
 */
package backend;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The JSON it speaks is that of the SDK's Gson models; errors are a 4xx status with
 * {"code", "msg", "detail"}, as NetworkUtils reads them. Every SDK endpoint requires the client_id
 * query parameter that Api adds, equal to the data file's "clientId".
 *
 * <p>State lives in memory: the orders it created (trade number, status, certificates), the repay
 * orders, uploaded configs and device preferences. Products, repay orders and the server config
 * come from the data file (stubs/backend/backend-data.json unless another is named).
 *
 * <p>An order's status changes by a certificate upload (paid: "success") or through the stand-in's
 * own control surface, which the SDK never calls: {@link #setOrderStatus} and
 * {@code POST /stub/orders/{tradeNo}?status=success|failure|cancel}, plus
 * {@code GET /stub/orders/{tradeNo}} to read an order. {@link #setPaymentLimit} sets a user's
 * anti-addiction pay limit, past which CN orders are refused.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8787;
    public static final String DEFAULT_DATA_FILE = "stubs/backend/backend-data.json";
    /** System property naming another data file. */
    public static final String DATA_FILE_PROPERTY = "backend.dataFile";

    private static final String PENDING = "pending";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    private final String clientId;
    private final JsonObject serverConfig;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> repayOrders = new HashMap<>();
    private final Map<String, String> ipAreas = new HashMap<>();
    private final List<String> thirdPartyCountries = new ArrayList<>();
    private final int qrPollingSeconds;
    private final long qrExpireSeconds;
    private final int paymentEnvCode;

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final List<JsonObject> uploadedConfigs = new ArrayList<>();
    private final Map<String, String> devicePreferences = new LinkedHashMap<>();
    private final Map<String, BigDecimal> paymentLimits = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong orderSeq = new AtomicLong();

    private static final class Order {
        String tradeNo;
        boolean qr;
        int channelType;
        String subChannelCode;
        String productId;
        String userId;
        String roleId;
        String serverId;
        String gameOrderId;
        String price;
        String currency;
        String repayTradeNo;
        String status = PENDING;
        long createdAt;
        Long timeExpire;
        final List<JsonObject> certificates = new ArrayList<>();
    }

    private BackendServer(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        clientId = str(data, "clientId");
        serverConfig = data.has("serverConfig") ? data.getAsJsonObject("serverConfig") : new JsonObject();
        if (data.has("products")) {
            for (JsonElement p : data.getAsJsonArray("products")) {
                products.put(str(p.getAsJsonObject(), "productId"), p.getAsJsonObject());
            }
        }
        if (data.has("repayOrders")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("repayOrders").entrySet()) {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement o : e.getValue().getAsJsonArray()) {
                    list.add(o.getAsJsonObject().deepCopy());
                }
                repayOrders.put(e.getKey(), list);
            }
        }
        if (data.has("ipAreas")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("ipAreas").entrySet()) {
                ipAreas.put(e.getKey(), e.getValue().getAsString());
            }
        }
        JsonObject third = data.has("googleThirdParty") ? data.getAsJsonObject("googleThirdParty") : new JsonObject();
        if (third.has("countryCodes")) {
            for (JsonElement c : third.getAsJsonArray("countryCodes")) {
                thirdPartyCountries.add(c.getAsString().toUpperCase(Locale.ROOT));
            }
        }
        JsonObject qr = data.has("qrOrder") ? data.getAsJsonObject("qrOrder") : new JsonObject();
        qrPollingSeconds = qr.has("pollingTime") ? qr.get("pollingTime").getAsInt() : 3;
        qrExpireSeconds = qr.has("expireSeconds") ? qr.get("expireSeconds").getAsLong() : 900;
        paymentEnvCode = data.has("paymentEnvCode") ? data.get("paymentEnvCode").getAsInt() : 0;

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port) with the state of dataFile.
     */
    public static BackendServer start(int port, String dataFile) throws IOException {
        BackendServer server = new BackendServer(port, Paths.get(dataFile));
        server.http.start();
        return server;
    }

    /**
     * Arguments: [port] [data file]; the data file may also be named by -Dbackend.dataFile.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataFile = args.length > 1 ? args[1] : System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE);
        BackendServer server = start(port, dataFile);
        System.out.println("[backend] serving " + server.baseUrl() + " with " + dataFile);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "METHOD path" of every request served so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Control surface: sets an order's status ("success", "failure", "cancel", "pending"). */
    public synchronized boolean setOrderStatus(String tradeNo, String status) {
        Order order = orders.get(tradeNo);
        if (order == null || !isStatus(status)) {
            return false;
        }
        order.status = status;
        return true;
    }

    /**
     * Control surface: the anti-addiction pay limit of a user, in yuan (null removes it). A CN
     * order that would take the user's paid CN orders past it is refused with code 42902 and the
     * dialog's "title" and "content" in "data".
     */
    public synchronized void setPaymentLimit(String userId, String limitYuan) {
        if (limitYuan == null) {
            paymentLimits.remove(userId);
        } else {
            paymentLimits.put(userId, new BigDecimal(limitYuan));
        }
    }

    /** Control surface: a snapshot of an order as JSON, or null when there is none. */
    public synchronized JsonObject order(String tradeNo) {
        Order order = orders.get(tradeNo);
        return order == null ? null : orderJson(order);
    }

    /** Control surface: the device preferences received so far, push token to push type. */
    public synchronized Map<String, String> devicePreferences() {
        return new LinkedHashMap<>(devicePreferences);
    }

    /** A snapshot of all orders, oldest first. */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> list = new ArrayList<>();
        for (Order o : orders.values()) {
            list.add(orderJson(o));
        }
        return list;
    }

    // ---- dispatch ----

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class BadRequest extends Exception {
        final int status;
        final int code;
        JsonObject data;

        BadRequest(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        Reply reply;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            reply = route(ex, method, path, query, new String(raw, StandardCharsets.UTF_8));
        } catch (BadRequest e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("msg", e.getMessage());
            err.addProperty("detail", method + " " + path + ": " + e.getMessage());
            if (e.data != null) {
                err.add("data", e.data);
            }
            reply = new Reply(e.status, "application/json", err.toString());
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 50000);
            err.addProperty("msg", "stand-in error: " + e);
            reply = new Reply(500, "application/json", err.toString());
        }
        requests.add(method + " " + path);
        System.out.println("[backend] " + method + " " + path + " -> " + reply.status);
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> query, String body)
            throws BadRequest {
        String[] seg = path.substring(1).split("/");
        if (path.startsWith("/stub/orders/") && seg.length == 3) {
            return json(control(method, decode(seg[2]), query));
        }
        if (path.startsWith("/web/") && "GET".equals(method)) {
            return webPage(path, query);
        }
        if ("/captcha/v1/challenge".equals(path) && "GET".equals(method)) {
            return captchaPage(query);
        }
        requireClient(query);
        if ("GET".equals(method)) {
            switch (path) {
                case "/config/v1/client/tds-core":
                    return json(tdsCoreConfig());
                case "/ip/v1/area":
                    return json(ipArea(ex));
                case "/payment/product/v1/query/game/skus":
                    return json(productSkus(query.get("skus"), query.get("region")));
                case "/payment/product/v2/query/game/skus":
                    return json(productSkus(query.get("skus"), null));
                case "/order/v1/user/repayOrders":
                    return json(repayOrders(query.get("userId")));
                default:
                    if (path.startsWith("/order/v1/web/") && seg.length == 5) {
                        return json(orderStatus(decode(seg[3]), decode(seg[4])));
                    }
            }
        } else if ("POST".equals(method)) {
            JsonObject req = parseBody(body);
            switch (path) {
                case "/config/v1/client/upload":
                    return json(uploadConfig(req, query));
                case "/device/v1/preferences":
                    return json(devicePreferences(req));
                case "/trade/v1/client/createOrder":
                    return json(createOrder(req));
                case "/callback/v1/client/pay/notify":
                    return json(uploadCertificate(req));
                case "/payment/config/v1/google/thirdParty":
                    return json(googleThirdParty(req));
                default:
            }
        }
        throw new BadRequest(404, 40400, "no such endpoint");
    }

    // ---- common services ----

    private JsonObject tdsCoreConfig() {
        JsonObject reply = new JsonObject();
        reply.add("configs", serverConfig.deepCopy());
        return reply;
    }

    /** The area of the caller's address: the data file's ipAreas entry for it, else its "*" entry. */
    private JsonObject ipArea(HttpExchange ex) throws BadRequest {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String area = ipAreas.containsKey(ip) ? ipAreas.get(ip) : ipAreas.get("*");
        if (area == null) {
            throw new BadRequest(404, 40400, "no area known for " + ip);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("countryCode", area);
        return reply;
    }

    private synchronized JsonObject uploadConfig(JsonObject req, Map<String, String> query) throws BadRequest {
        if (!req.has("config") || !req.get("config").isJsonObject()) {
            throw new BadRequest(400, 40000, "config is required");
        }
        JsonObject config = req.getAsJsonObject("config");
        if (!query.get("client_id").equals(str(config, "client_id"))) {
            throw new BadRequest(400, 40000, "config.client_id does not match client_id");
        }
        uploadedConfigs.add(config.deepCopy());
        JsonObject reply = new JsonObject();
        reply.addProperty("uploads", uploadedConfigs.size());
        return reply;
    }

    private synchronized JsonObject devicePreferences(JsonObject req) throws BadRequest {
        JsonObject device = req.has("deviceConfig") && req.get("deviceConfig").isJsonObject()
                ? req.getAsJsonObject("deviceConfig") : null;
        String type = device == null ? null : str(device, "pushType");
        String token = device == null ? null : str(device, "pushToken");
        if (!"ALI".equals(type) && !"FIREBASE".equals(type)) {
            throw new BadRequest(400, 40000, "pushType must be ALI or FIREBASE");
        }
        if (isEmpty(token)) {
            throw new BadRequest(400, 40000, "pushToken is required");
        }
        devicePreferences.put(token, type);
        JsonObject reply = new JsonObject();
        reply.addProperty("pushType", type);
        reply.addProperty("pushToken", token);
        return reply;
    }

    // ---- payment ----

    /** Known products among the comma-separated ids, in the asked order; a region price wins. */
    private JsonArray productSkus(String skus, String region) throws BadRequest {
        if (isEmpty(skus)) {
            throw new BadRequest(400, 40000, "skus is required");
        }
        JsonArray list = new JsonArray();
        for (String id : skus.split(",")) {
            JsonObject p = products.get(id.trim());
            if (p == null) {
                continue;
            }
            JsonObject price = priceFor(p, region);
            JsonObject sku = new JsonObject();
            sku.addProperty("productSkuName", str(p, "productSkuName"));
            sku.addProperty("salePrice", str(price, "salePrice"));
            sku.addProperty("currency", str(price, "currency"));
            list.add(sku);
        }
        return list;
    }

    private static JsonObject priceFor(JsonObject product, String region) {
        if (!isEmpty(region) && product.has("regionPrices")) {
            JsonObject byRegion = product.getAsJsonObject("regionPrices");
            String key = region.toUpperCase(Locale.ROOT);
            if (byRegion.has(key)) {
                return byRegion.getAsJsonObject(key);
            }
        }
        return product;
    }

    /**
     * One endpoint, two bodies: a QR order (ScanQRCodeCheckPayParams) carries paymentType, a native
     * or Google order (CheckPayParams) does not.
     */
    private synchronized JsonObject createOrder(JsonObject req) throws BadRequest {
        boolean qr = req.has("paymentType");
        String productId = str(req, "productId");
        JsonObject product = productId == null ? null : products.get(productId);
        if (product == null) {
            throw new BadRequest(400, 40000, "unknown productId: " + productId);
        }
        int channelType = req.has("channelType") ? req.get("channelType").getAsInt() : 0;
        Order order = new Order();
        order.qr = qr;
        order.channelType = channelType;
        order.productId = productId;
        order.userId = str(req, "xdUid");
        order.roleId = str(req, "xdRoleId");
        order.serverId = str(req, "xdServerId");
        order.gameOrderId = str(req, "gameOrderId");
        order.price = str(req, "price");
        order.currency = str(req, "currency");
        order.subChannelCode = str(req, "subChannelCode");

        boolean cn = qr || channelType == 3 || channelType == 4 || channelType == 21;
        if (qr) {
            if (channelType == 13 && !"alipay_qr".equals(order.subChannelCode) && !"wx_pub_qr".equals(order.subChannelCode)) {
                throw new BadRequest(400, 40000, "unsupported subChannelCode: " + order.subChannelCode);
            }
            if (channelType != 13 && channelType != 21) {
                throw new BadRequest(400, 40000, "unsupported QR channelType: " + channelType);
            }
        } else if (!cn && channelType != 2) {
            throw new BadRequest(400, 40000, "unsupported channelType: " + channelType);
        }
        if (cn) {
            // CN orders are priced by the server: the client's price must be the product's.
            String salePrice = str(product, "salePrice");
            if (isEmpty(order.price) || new BigDecimal(order.price).compareTo(new BigDecimal(salePrice)) != 0) {
                throw new BadRequest(400, 40000, "price " + order.price + " does not match " + salePrice);
            }
            checkPaymentLimit(order);
        } else {
            // A Google repay order names the repay trade number in giftCode with country (orderType) 1.
            String giftCode = str(req, "giftCode");
            int orderType = req.has("country") ? req.get("country").getAsInt() : 0;
            if (orderType == 1 && findRepayOrder(order.userId, giftCode) != null) {
                order.repayTradeNo = giftCode;
            }
        }

        order.createdAt = System.currentTimeMillis();
        order.tradeNo = newTradeNo(order.createdAt);
        orders.put(order.tradeNo, order);

        JsonObject reply = new JsonObject();
        reply.addProperty("tradeNo", order.tradeNo);
        reply.addProperty("paymentEnvCode", paymentEnvCode);
        if (qr) {
            order.timeExpire = order.createdAt + qrExpireSeconds * 1000L;
            reply.addProperty("payUrl", baseUrl + "web/qr-pay/" + order.tradeNo);
            reply.addProperty("pollingTime", qrPollingSeconds);
            reply.addProperty("timeExpire", order.timeExpire);
        } else if (channelType == 4) {
            reply.addProperty("payUrl", alipayOrderString(order, product));
        } else if (channelType == 3) {
            reply.addProperty("payUrl", weChatPayRequest(order));
        } else if (channelType == 21) {
            // CloudQuickPayActivity reads the UnionPay transaction number from {"tn": ...}.
            JsonObject tn = new JsonObject();
            // The tn here is the trade number itself, whereas a UnionPay transaction number is
            // issued by UnionPay's server for the order.
            tn.addProperty("tn", order.tradeNo);
            reply.addProperty("payUrl", tn.toString());
        }
        return reply;
    }

    private void checkPaymentLimit(Order order) throws BadRequest {
        BigDecimal limit = order.userId == null ? null : paymentLimits.get(order.userId);
        if (limit == null) {
            return;
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (Order o : orders.values()) {
            boolean cn = o.qr || o.channelType == 3 || o.channelType == 4 || o.channelType == 21;
            if (cn && order.userId.equals(o.userId) && "success".equals(o.status)) {
                paid = paid.add(new BigDecimal(o.price));
            }
        }
        if (paid.add(new BigDecimal(order.price)).compareTo(limit) > 0) {
            BadRequest refused = new BadRequest(400, 42902, "payment limit reached");
            refused.data = new JsonObject();
            refused.data.addProperty("title", "Payment limit");
            refused.data.addProperty("content", "Paying " + order.price + " would exceed your limit of "
                    + limit.toPlainString() + " (already paid " + paid.toPlainString() + ").");
            throw refused;
        }
    }

    private String newTradeNo(long now) {
        return String.format(Locale.ROOT, "%d%04d", now, orderSeq.incrementAndGet() % 10000);
    }

    /** The order string handed to the Alipay SDK. */
    private String alipayOrderString(Order order, JsonObject product) {
        // This stub's order string has only these four fields and no sign or sign_type, unlike an
        // Alipay app-pay order string, which the merchant's server signs with its private key
        // before the Alipay SDK accepts it.
        return "app_id=" + enc(str(serverConfig, "appId"))
                + "&out_trade_no=" + enc(order.tradeNo)
                + "&total_amount=" + enc(order.price)
                + "&subject=" + enc(str(product, "productSkuName"));
    }

    /** The pay request fields WechatPayTaskImpl reads, signed with a digest of the others. */
    private String weChatPayRequest(Order order) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        fields.put("package", "Sign=WXPay");
        fields.put("partnerid", str(serverConfig, "appId"));
        // The prepay id is made up here from the trade number, whereas a WeChat Pay prepay id is
        // issued by WeChat's order API. The sign below is a bare SHA-256 of the fields, whereas
        // WeChat Pay signs the sorted fields with the merchant key appended.
        fields.put("prepayid", "wx" + order.tradeNo);
        fields.put("timestamp", String.valueOf(order.createdAt / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        JsonObject req = new JsonObject();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            req.addProperty(e.getKey(), e.getValue());
        }
        req.addProperty("sign", sha256(signed.toString()));
        return req.toString();
    }

    /**
     * Marks the order paid when the certificate fits it: a known trade number, the same product, a
     * purchase token not used for another order and held as paid by the store, and an order neither failed nor cancelled. A
     * certificate with neither a trade number nor a Google order id is a promotion purchase redeemed
     * outside the SDK's orders: a known product with an unused token gets a new order for it.
     */
    private synchronized JsonObject uploadCertificate(JsonObject req) {
        String tradeNo = str(req, "tradeNo");
        String token = str(req, "rawCallback");
        if (isEmpty(tradeNo) && isEmpty(str(req, "bankTradeNo")) && !isEmpty(token)
                && !tokenOwners.containsKey(token) && products.containsKey(str(req, "productId"))) {
            tradeNo = promotionOrder(req).tradeNo;
        }
        Order order = tradeNo == null ? null : orders.get(tradeNo);
        boolean ok = order != null
                && !isEmpty(token)
                && order.productId.equals(str(req, "productId"))
                && (tokenOwners.containsKey(token) ? tokenOwners.get(token).equals(tradeNo) : paidInStore(token))
                && (PENDING.equals(order.status) || "success".equals(order.status));
        if (ok) {
            if (!tokenOwners.containsKey(token)) {
                tokenOwners.put(token, tradeNo);
                order.certificates.add(req.deepCopy());
            }
            order.status = "success";
            if (order.repayTradeNo != null) {
                JsonObject repay = findRepayOrder(order.userId, order.repayTradeNo);
                if (repay != null) {
                    repay.addProperty("supplyStatus", 5);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("isSuccess", ok);
        return reply;
    }

    /**
     * The real backend verifies a new token with the store: here the billing stand-in must hold it
     * as a paid purchase.
     */
    private static boolean paidInStore(String token) {
        for (Purchase p : StandInPlayStore.getOwnedPurchases()) {
            if (p.getPurchaseToken().equals(token)) {
                return p.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            }
        }
        return false;
    }

    private Order promotionOrder(JsonObject req) {
        Order order = new Order();
        order.channelType = 2;
        order.productId = str(req, "productId");
        order.roleId = str(req, "roleId");
        order.serverId = str(req, "serverId");
        order.gameOrderId = str(req, "outTradeNo");
        order.createdAt = System.currentTimeMillis();
        order.tradeNo = newTradeNo(order.createdAt);
        orders.put(order.tradeNo, order);
        return order;
    }

    private synchronized JsonObject orderStatus(String appId, String tradeNo) throws BadRequest {
        if (!appId.equals(str(serverConfig, "appId"))) {
            throw new BadRequest(404, 40400, "unknown appId: " + appId);
        }
        Order order = orders.get(tradeNo);
        if (order == null) {
            throw new BadRequest(404, 40400, "unknown tradeNo: " + tradeNo);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", order.status);
        return reply;
    }

    private synchronized JsonObject repayOrders(String userId) throws BadRequest {
        if (isEmpty(userId)) {
            throw new BadRequest(400, 40000, "userId is required");
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : repayOrders.getOrDefault(userId, Collections.emptyList())) {
            list.add(o.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("list", list);
        return reply;
    }

    private JsonObject findRepayOrder(String userId, String tradeNo) {
        if (userId == null || tradeNo == null) {
            return null;
        }
        for (JsonObject o : repayOrders.getOrDefault(userId, Collections.emptyList())) {
            if (tradeNo.equals(str(o, "tradeNo"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * A web pay page for the countries the data file lists, built from the order's url params;
     * elsewhere no url, so the SDK keeps to Google Play billing.
     */
    private JsonObject googleThirdParty(JsonObject req) throws BadRequest {
        String country = str(req, "countryCode");
        String productId = str(req, "productSkuCode");
        if (isEmpty(productId)) {
            throw new BadRequest(400, 40000, "productSkuCode is required");
        }
        JsonObject reply = new JsonObject();
        if (country != null && thirdPartyCountries.contains(country.toUpperCase(Locale.ROOT))
                && products.containsKey(productId)) {
            JsonObject url = req.has("urlParams") ? req.getAsJsonObject("urlParams") : new JsonObject();
            reply.addProperty("url", baseUrl + "web/third-party-pay"
                    + "?productId=" + enc(productId)
                    + "&country=" + enc(country)
                    + "&orderId=" + enc(str(url, "orderId"))
                    + "&lang=" + enc(str(url, "lang"))
                    + "&redirect_uri=" + enc(str(url, "redirect_uri")));
        }
        return reply;
    }

    // ---- control surface and web pages (not SDK endpoints) ----

    private synchronized JsonObject control(String method, String tradeNo, Map<String, String> query) throws BadRequest {
        Order order = orders.get(tradeNo);
        if (order == null) {
            throw new BadRequest(404, 40400, "unknown tradeNo: " + tradeNo);
        }
        if ("POST".equals(method)) {
            String status = query.get("status");
            if (!isStatus(status)) {
                throw new BadRequest(400, 40000, "status must be success, failure, cancel or pending");
            }
            order.status = status;
        }
        return orderJson(order);
    }

    /** Placeholder for the web URLs the config names (report, web pay, QR content). */
    private static Reply webPage(String path, Map<String, String> query) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(path)).append("</h1><ul>");
        for (Map.Entry<String, String> e : query.entrySet()) {
            html.append("<li>").append(escape(e.getKey())).append(" = ").append(escape(e.getValue())).append("</li>");
        }
        return new Reply(200, "text/html", html.append("</ul></body></html>").toString());
    }

    /**
     * The captcha challenge, passed at once: the page navigates to xdcaptcha://result with a token
     * derived from the client and scene, or with code and message when either is missing or unknown.
     */
    private Reply captchaPage(Map<String, String> query) {
        String client = query.get("client_id");
        String scene = query.get("scene_id");
        String result;
        if (isEmpty(client) || !client.equals(clientId)) {
            result = "xdcaptcha://result?code=40001&message=" + enc("unknown client_id: " + client);
        } else if (isEmpty(scene)) {
            result = "xdcaptcha://result?code=40000&message=" + enc("scene_id is required");
        } else {
            result = "xdcaptcha://result?token=" + sha256("captcha|" + client + "|" + scene);
        }
        return new Reply(200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url="
                + escape(result) + "\"></head><body></body></html>");
    }

    private JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("tradeNo", o.tradeNo);
        j.addProperty("status", o.status);
        j.addProperty("qr", o.qr);
        j.addProperty("channelType", o.channelType);
        j.addProperty("subChannelCode", o.subChannelCode);
        j.addProperty("productId", o.productId);
        j.addProperty("userId", o.userId);
        j.addProperty("roleId", o.roleId);
        j.addProperty("serverId", o.serverId);
        j.addProperty("gameOrderId", o.gameOrderId);
        j.addProperty("price", o.price);
        j.addProperty("currency", o.currency);
        j.addProperty("repayTradeNo", o.repayTradeNo);
        j.addProperty("timeExpire", o.timeExpire);
        JsonArray certs = new JsonArray();
        for (JsonObject c : o.certificates) {
            certs.add(c.deepCopy());
        }
        j.add("certificates", certs);
        return j;
    }

    // ---- helpers ----

    private void requireClient(Map<String, String> query) throws BadRequest {
        String id = query.get("client_id");
        if (isEmpty(id) || !id.equals(clientId)) {
            throw new BadRequest(400, 40001, "unknown client_id: " + id);
        }
    }

    private static boolean isStatus(String s) {
        return "success".equals(s) || "failure".equals(s) || "cancel".equals(s) || PENDING.equals(s);
    }

    private Reply json(JsonElement body) {
        return new Reply(200, "application/json", gson.toJson(body));
    }

    private static JsonObject parseBody(String body) throws BadRequest {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (!e.isJsonObject()) {
                throw new BadRequest(400, 40000, "a JSON object body is required");
            }
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BadRequest(400, 40000, "invalid JSON body");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            q.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
