// Stand-in for the charge web service the app calls (its vendor's service cannot be had here).
// It runs in-process on 127.0.0.1 (com.sun.net.httpserver), sets the system property
// "charge.host" so the app's requests reach it whatever host they name, and routes by path. Its
// data (products, operator services, app version, bill and fine rules) is stubs/server/data.json.
// It keeps the orders it accepts; the gateway page answers unpaid unless a test marks an order
// paid through markPaid. Started by the tests (ChargeServer.start()). JSON is Android's org.json.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeServer {

    private static ChargeServer instance;

    private final HttpServer http;
    private final String base;
    private final JSONObject data;
    private final Random random = new SecureRandom();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> cellphoneBills = new LinkedHashMap<>();
    private final Map<String, List<Object>> drivingBills = new LinkedHashMap<>();
    private final Map<String, byte[]> captchaImages = new LinkedHashMap<>();
    private final String lastUpdate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    private String captchaCode;
    private String lastFcmToken;
    private String updateStatus;
    private int version;
    private int minVersion;
    private String updateError;

    /**
     * Starts the stand-in once per class loader and points "charge.host" at it. Robolectric gives
     * each sandbox its own class loader, so each sandbox has its own stand-in; every call points
     * the host setting back at the caller's, so a test class's @BeforeClass claims it.
     */
    public static synchronized ChargeServer start() {
        if (instance == null) {
            try {
                instance = new ChargeServer();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("charge stand-in could not start", e);
            }
            CardGateway.attach(instance);
        }
        System.setProperty("charge.host", instance.base);
        return instance;
    }

    private ChargeServer() throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
        JSONObject application = data.optJSONObject("application");
        updateStatus = application.optString("Status");
        version = application.optInt("Version");
        minVersion = application.optInt("MinVersion");
        updateError = application.optString("ErrorMessage");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "charge-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    private static File dataFile() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File file = new File(dir, "stubs/server/data.json");
            if (file.exists()) {
                return file;
            }
        }
        throw new IllegalStateException("stubs/server/data.json not found");
    }

    public HttpServer http() {
        return http;
    }

    public String base() {
        return base;
    }

    public synchronized Order orderByToken(String token) {
        for (Order order : orders.values()) {
            if (order.token.equals(token)) {
                return order;
            }
        }
        return null;
    }

    public synchronized Order order(String orderHash) {
        return orders.get(orderHash);
    }

    @SuppressWarnings("unchecked")
    public synchronized void markPaid(String orderHash) {
        Order order = orders.get(orderHash);
        if (order == null || order.paid) {
            return;
        }
        if (order.needsPins()) {
            boolean card = !order.productType.startsWith("CC");
            ((List<Object>) order.details).add(object("pin", code(card ? 16 : 14, card), "serial", digits(10)));
        }
        order.refId = digits(9);
        order.date = now();
        order.paid = true;
    }

    /** What the update check answers: Status "Success" with the versions, or "Error" with the message. */
    public synchronized void setUpdateAnswer(String status, int version, int minVersion, String errorMessage) {
        this.updateStatus = status;
        this.version = version;
        this.minVersion = minVersion;
        this.updateError = errorMessage;
    }

    public synchronized String lastFcmToken() {
        return lastFcmToken;
    }

    /** The code drawn in the last captcha handed out, still unused. */
    public synchronized String captchaCode() {
        return captchaCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange, exchange.getRequestURI().getPath(), params(exchange));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
        if (path.endsWith("/applicationInitializeData")) {
            json(exchange, object("status", "Success", "products", data.opt("products"),
                    "ussd", data.opt("ussd"), "operatorsServices", data.opt("operatorsServices"),
                    "paymentGateways", data.opt("paymentGateways"), "features", data.opt("features")));
        } else if (path.endsWith("/downloadApplication/android")) {
            Map<String, Object> result = object("Status", updateStatus);
            if (updateStatus.equals("Error")) {
                result.put("ErrorMessage", updateError);
            } else {
                result.put("Version", (long) version);
                result.put("MinVersion", (long) minVersion);
                result.put("DownloadURL", base + "/download/" + version + ".apk");
                result.put("OnlinePaymentGateway", data.optJSONObject("application").opt("OnlinePaymentGateway"));
            }
            json(exchange, object("result", result));
        } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk(path.substring(10, path.length() - 4)));
        } else if (path.endsWith("/drivingBillLastUpdate")) {
            json(exchange, object("status", "Success", "lastUpdate", lastUpdate));
        } else if (path.endsWith("/getCellphoneBill")) {
            json(exchange, cellphoneBill(p.get("cellphone"), p.get("period")));
        } else if (path.endsWith("/getDrivingBillCaptcha")) {
            json(exchange, newCaptcha());
        } else if (path.startsWith("/captcha/") && captchaImages.containsKey(path.substring(9))) {
            send(exchange, 200, "image/png", captchaImages.get(path.substring(9)));
        } else if (path.endsWith("/getDrivingBill")) {
            json(exchange, drivingBill(p.get("barcode"), p.get("captchaCode")));
        } else if (path.endsWith("/topup") || path.endsWith("/BuyProduct") || path.endsWith("/bill") || path.endsWith("/internetRecharge")) {
            json(exchange, newOrder(path.substring(path.lastIndexOf('/') + 1), p));
        } else if (path.startsWith("/gateway/") && orders.containsKey(path.substring(9))) {
            Order order = orders.get(path.substring(9));
            String encoded = Base64.getEncoder().encodeToString(new JSONObject(order.result()).toString().getBytes(StandardCharsets.UTF_8));
            String location = order.redirectUrl + (order.redirectUrl.contains("?") ? "&" : "?") + "data=" + URLEncoder.encode(encoded, "UTF-8");
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, "text/html; charset=utf-8", ("<a href=\"" + location + "\">" + location + "</a>").getBytes(StandardCharsets.UTF_8));
        } else if (path.contains("/verifyOrder/") || path.contains("/verify/")) {
            Order order = orders.get(path.substring(path.lastIndexOf('/') + 1));
            json(exchange, order != null ? order.result() : error("\u0633\u0641\u0627\u0631\u0634 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f."));
        } else if (path.endsWith("/udateFcmToken")) {
            if (empty(p.get("fcmToken")) || empty(p.get("webserviceId"))) {
                json(exchange, error("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0627\u0642\u0635 \u0627\u0633\u062a."));
            } else {
                lastFcmToken = p.get("fcmToken");
                json(exchange, object("status", "Success"));
            }
        } else {
            send(exchange, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /* ---------------------------------- orders ---------------------------------- */

    private Map<String, Object> newOrder(String kind, Map<String, String> p) {
        if (empty(p.get("webserviceId"))) {
            return error("\u0634\u0646\u0627\u0633\u0647 \u0648\u0628 \u0633\u0631\u0648\u06cc\u0633 \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.");
        }
        if (empty(p.get("redirectUrl"))) {
            return error("\u0622\u062f\u0631\u0633 \u0628\u0627\u0632\u06af\u0634\u062a \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.");
        }
        String cellphone = p.get("cellphone");
        boolean validPhone = cellphone != null && cellphone.matches("09[0-9]{9}");
        Order order = new Order();
        switch (kind) {
            case "topup": {
                JSONObject topUp = data.optJSONObject("topUp");
                String type = p.get("type");
                if (!contains(topUp.optJSONArray("types"), type)) {
                    return error("\u0627\u067e\u0631\u0627\u062a\u0648\u0631 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
                }
                long amount = number(p.get("amount"));
                if (amount < topUp.optLong("minAmount") || amount > topUp.optLong("maxAmount")) {
                    return error("\u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.");
                }
                if (!validPhone) {
                    return error("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
                }
                order.type = "TopUp";
                order.productType = "TopUp-" + type;
                order.productName = "\u0634\u0627\u0631\u0698 \u0645\u0633\u062a\u0642\u06cc\u0645 " + type;
                order.amount = amount;
                order.details = object("cellphone", cellphone);
                break;
            }
            case "BuyProduct": {
                JSONObject product = product(p.get("productId"));
                if (product == null) {
                    return error("\u0645\u062d\u0635\u0648\u0644 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.");
                }
                order.type = product.optString("id");
                order.productType = product.optString("id");
                order.productName = product.optString("name");
                order.amount = product.optLong("price");
                order.details = new ArrayList<Object>();
                break;
            }
            case "bill": {
                String billId = p.get("billId"), paymentId = p.get("paymentId");
                String invalid = Bills.invalid(billId, paymentId);
                if (invalid != null) {
                    return error(invalid);
                }
                for (Order other : orders.values()) {
                    if (other.paid && other.type.equals("Bill") && billId.equals(other.fields.get("billId")) && paymentId.equals(other.fields.get("paymentId"))) {
                        return error("\u0627\u06cc\u0646 \u0642\u0628\u0636 \u0642\u0628\u0644\u0627 \u067e\u0631\u062f\u0627\u062e\u062a \u0634\u062f\u0647 \u0627\u0633\u062a.");
                    }
                }
                order.type = "Bill";
                order.productType = "Bill";
                order.productName = "\u0642\u0628\u0636 " + billId;
                order.amount = Bills.amount(paymentId);
                order.details = object("billType", Bills.type(billId), "billId", billId, "paymentId", paymentId);
                break;
            }
            default: {
                JSONObject pack = internetPackage(p.get("packageId"));
                if (pack == null) {
                    return error("\u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.");
                }
                if (!validPhone) {
                    return error("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
                }
                order.type = "INTERNET";
                order.productType = pack.optString("id");
                order.productName = pack.optString("name");
                order.amount = pack.optLong("price");
                order.details = object("cellphone", cellphone);
            }
        }
        order.orderHash = code(32, true).toLowerCase();
        order.token = digits(12);
        order.fields = p;
        order.redirectUrl = p.get("redirectUrl");
        orders.put(order.orderHash, order);
        return object("status", "Success", "orderHash", order.orderHash,
                "paymentInfo", object("url", base + "/gateway/" + order.orderHash,
                        "paymentGateway", object("authority", order.token)));
    }

    /** A pin "CC-<operator>-<amount>" of an amount the operator sells, or a gift card or antivirus. */
    private JSONObject product(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.split("-");
        if (parts.length == 3 && parts[0].equals("CC")) {
            JSONArray amounts = data.optJSONObject("pins").optJSONArray(parts[1]);
            if (amounts != null && parts[2].matches("[0-9]{1,9}") && contains(amounts, Long.valueOf(parts[2]))) {
                return new JSONObject(object("id", id, "name", "\u0634\u0627\u0631\u0698 " + parts[1] + " " + parts[2], "price", Long.valueOf(parts[2])));
            }
            return null;
        }
        JSONObject products = data.optJSONObject("products");
        JSONObject found = find(products.optJSONObject("giftCard"), id);
        return found != null ? found : find(products.optJSONObject("antivirus"), id);
    }

    private JSONObject internetPackage(String id) {
        JSONObject operators = data.optJSONObject("products").optJSONObject("internetPackage");
        for (Iterator<String> names = operators.keys(); names.hasNext(); ) {
            JSONObject found = find(operators.optJSONObject(names.next()), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item with this id in any of the groups' lists. */
    private static JSONObject find(JSONObject groups, String id) {
        for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
            JSONArray items = groups.optJSONArray(names.next());
            for (int i = 0; i < items.length(); i++) {
                if (items.optJSONObject(i).optString("id").equals(id)) {
                    return items.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /* ----------------------------- bills and fines ------------------------------ */

    /** One bill per number and period ("0" mid-period, "1" end of period), kept once issued. */
    private Map<String, Object> cellphoneBill(String cellphone, String period) {
        if (cellphone == null || !cellphone.matches("(091[0-9]{8})|(0990[0-9]{7})")) {
            return error("\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u062e\u0637 \u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644 \u0646\u06cc\u0633\u062a.");
        }
        if (!"0".equals(period) && !"1".equals(period)) {
            return error("\u062f\u0648\u0631\u0647 \u0635\u0648\u0631\u062a\u062d\u0633\u0627\u0628 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
        }
        Map<String, Object> bill = cellphoneBills.get(cellphone + period);
        if (bill == null) {
            JSONObject rules = data.optJSONObject("cellphoneBill");
            long min = rules.optLong("minAmount") / 1000, max = rules.optLong("maxAmount") / 1000;
            long amount = (min + (long) random.nextInt((int) (max - min + 1))) * 1000;
            String billId = Bills.billId(cellphone.substring(3), rules.optString("companyCode"), rules.optString("billType"));
            int month = java.time.LocalDate.now().getMonthValue();
            bill = object("status", "Success", "billId", billId, "paymentId", Bills.paymentId(billId, amount, month * 2 - 1 + Integer.parseInt(period)), "amount", amount);
            cellphoneBills.put(cellphone + period, bill);
        }
        return bill;
    }

    private Map<String, Object> newCaptcha() {
        captchaCode = digits(5);
        String id = code(16, true).toLowerCase() + ".png";
        BufferedImage image = new BufferedImage(130, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2EA));
        g.fillRect(0, 0, 130, 44);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xAAAAAA)));
            g.drawLine(random.nextInt(130), random.nextInt(44), random.nextInt(130), random.nextInt(44));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < captchaCode.length(); i++) {
            g.setColor(new Color(random.nextInt(0x606060)));
            g.drawString(captchaCode.substring(i, i + 1), 10 + i * 23, 30 + random.nextInt(8));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        captchaImages.put(id, png.toByteArray());
        return object("status", "Success", "captchaImageUrl", base + "/captcha/" + id);
    }

    /** The fines on a vehicle card's barcode, kept once looked up; each captcha serves one inquiry.
     *  A fine's amount is in rials (CarFineAdapter drops its last digit); its payment id carries tomans. */
    private Map<String, Object> drivingBill(String barcode, String code) {
        boolean captchaOk = captchaCode != null && captchaCode.equals(code);
        captchaCode = null;
        if (!captchaOk) {
            return error("\u06a9\u062f \u0627\u0645\u0646\u06cc\u062a\u06cc \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.");
        }
        if (barcode == null || !barcode.matches("[0-9]{8,}")) {
            return error("\u0628\u0627\u0631\u06a9\u062f \u06a9\u0627\u0631\u062a \u062e\u0648\u062f\u0631\u0648 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
        }
        List<Object> fines = drivingBills.get(barcode);
        if (fines == null) {
            JSONObject rules = data.optJSONObject("drivingFines");
            JSONArray kinds = rules.optJSONArray("kinds"), cities = rules.optJSONArray("cities");
            JSONArray locations = rules.optJSONArray("locations"), letters = rules.optJSONArray("plaqueLetters");
            String plaque = "\u067e\u0644\u0627\u06a9 \u0627\u06cc\u0631\u0627\u0646 " + (10 + random.nextInt(90)) + " "
                    + (100 + random.nextInt(900)) + letters.optString(random.nextInt(letters.length())) + (10 + random.nextInt(90));
            fines = new ArrayList<>();
            int count = 1 + random.nextInt(3);
            for (int i = 0; i < count; i++) {
                JSONObject kind = kinds.optJSONObject(random.nextInt(kinds.length()));
                long amount = kind.optLong("amount");
                String billId = Bills.billId(String.valueOf(10000000 + random.nextInt(90000000)), rules.optString("companyCode"), rules.optString("billType"));
                Date when = new Date(System.currentTimeMillis() - (1 + random.nextInt(90)) * 86400000L);
                fines.add(object("plaque", plaque, "description", kind.opt("description"), "amount", String.valueOf(amount),
                        "datetime", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(when), "type", kind.opt("type"),
                        "city", cities.opt(random.nextInt(cities.length())), "location", locations.opt(random.nextInt(locations.length())),
                        "bill_id", billId, "payment_id", Bills.paymentId(billId, amount / 10, 1 + random.nextInt(24))));
            }
            drivingBills.put(barcode, fines);
        }
        return object("status", "Success", "totalCount", String.valueOf(fines.size()), "billsInfo", fines);
    }

    /* --------------------------------- helpers ---------------------------------- */

    /** A small installable-looking package: a zip with a manifest entry naming the version. */
    private byte[] apk(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"ir.aftabcharge.app\" android:versionCode=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[2048]);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The query's and the form body's fields. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            form(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), params);
        }
        return params;
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, Map<String, Object> json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> error(String message) {
        return object("status", "Error", "errorMessage", message);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long number(String s) {
        return s != null && s.matches("[0-9]{1,12}") ? Long.parseLong(s) : -1;
    }

    /** Builds an ordered object from key, value pairs, written as JSON through org.json. */
    static Map<String, Object> object(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        while (sb.length() < n) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String code(int n, boolean letters) {
        String alphabet = letters ? "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ" : "0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }
}
