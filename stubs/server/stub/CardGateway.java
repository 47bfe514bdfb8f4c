// Stand-in for the card gateway that the in-app card payment (app.evrivex.pecco.com.pecpayment)
// calls at https://pec-gateway.example/pec/..., a billing service: its routes live on the charge
// stand-in's server (ChargeServer), which the "charge.host" setting points the app at. It looks a
// token up among the charge stand-in's orders, holds an RSA key pair, decrypts and checks the card
// data (card number check digit, expiry) and answers unpaid unless a test's own call has marked the
// order paid (ChargeServer.markPaid). It takes no money and marks nothing paid itself.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class CardGateway {

    private static KeyPair keys;
    /** The session ("sessionId|requestId") each token was given by init or key. */
    private static final Map<String, String> sessions = new HashMap<>();
    private static final AtomicLong requestIds = new AtomicLong(1000);

    public static void attach(ChargeServer server) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.http().createContext("/pec/", exchange -> {
            try {
                handle(server, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                ChargeServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static void handle(ChargeServer server, HttpExchange exchange) throws Exception {
        String route = exchange.getRequestURI().getPath().substring("/pec/".length());
        if (route.equals("logo.png")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xFB8C00));
            g.fillOval(4, 4, 56, 56);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ChargeServer.send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        Map<String, String> form = ChargeServer.params(exchange);
        String token = form.get("token");
        Order order = token == null ? null : server.orderByToken(token);
        Map<String, Object> answer;
        if (order == null) {
            answer = ChargeServer.object("status", 404L, "message", "\u062a\u0631\u0627\u06a9\u0646\u0634 \u0628\u0627 \u0627\u06cc\u0646 \u0634\u0646\u0627\u0633\u0647 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.");
        } else if (route.equals("pay")) {
            answer = pay(order, form);
        } else if (route.equals("init") || route.equals("key") || route.equals("rootCheck")) {
            RSAPublicKey key = (RSAPublicKey) keys.getPublic();
            String title = "\u0622\u0641\u062a\u0627\u0628 \u0634\u0627\u0631\u0698 - " + order.productName;
            Map<String, Object> data = ChargeServer.object("publicKey", "<RSAKeyValue><Modulus>" + base64(key.getModulus()) + "</Modulus><Exponent>" + base64(key.getPublicExponent()) + "</Exponent></RSAKeyValue>",
                    "title", title, "amount", String.valueOf(order.amount),
                    "logoUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pec/logo.png",
                    "token", order.token, "terminalId", "24000615", "merchantId", "11122233");
            if (!route.equals("rootCheck")) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String requestId = String.valueOf(requestIds.incrementAndGet());
                synchronized (sessions) {
                    sessions.put(order.token, sessionId + "|" + requestId);
                }
                data.put("sessionId", sessionId);
                data.put("requestId", requestId);
            }
            // "Pay <amount> rials to <title>?"
            answer = ChargeServer.object("status", 0L, "message", "\u067e\u0631\u062f\u0627\u062e\u062a " + order.amount + " \u0631\u06cc\u0627\u0644 \u0628\u0647 " + title + "\u061f", "data", data);
        } else {
            ChargeServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ChargeServer.send(exchange, 200, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** cardData: RSA (PKCS#1) of "pan|pin2|cvv2|expiry YYMM|sessionId|requestId", Base64. */
    private static Map<String, Object> pay(Order order, Map<String, String> form) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String[] card = new String(cipher.doFinal(Base64.getDecoder().decode(form.get("cardData"))), StandardCharsets.UTF_8).split("\\|", -1);
        String session;
        synchronized (sessions) {
            session = sessions.get(order.token);
        }
        long status;
        String message;
        if (card.length != 6 || !card[0].matches("\\d{16}") || !luhn(card[0]) || !card[1].matches("\\d{5,12}") || !card[2].matches("\\d{3,4}") || !card[3].matches("\\d\\d(0[1-9]|1[0-2])")) {
            status = 55L;
            message = "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u06a9\u0627\u0631\u062a \u0646\u0627\u062f\u0631\u0633\u062a \u0627\u0633\u062a.";
        } else if (Integer.parseInt(card[3]) < jalaliYearMonth()) {
            status = 54L;
            message = "\u06a9\u0627\u0631\u062a \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a.";
        } else if (session != null && !session.equals(card[4] + "|" + card[5])) {
            status = 58L;
            message = "\u0646\u0634\u0633\u062a \u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.";
        } else if (!order.paid) {
            status = 51L;
            message = "\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.";
        } else {
            status = 0L;
            message = "\u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f.";
        }
        String receipt = new JSONObject(ChargeServer.object("token", order.token, "orderId", form.get("orderId"), "amount", order.amount, "status", status, "rrn", String.valueOf(requestIds.incrementAndGet()))).toString();
        return ChargeServer.object("status", status, "message", message, "enData", Base64.getEncoder().encodeToString(receipt.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Today as the YYMM of the Iranian calendar that card expiries use (year from Nowruz, 21 March). */
    private static int jalaliYearMonth() {
        LocalDate today = LocalDate.now();
        LocalDate nowruz = LocalDate.of(today.getYear(), 3, 21);
        if (today.isBefore(nowruz)) {
            nowruz = nowruz.minusYears(1);
        }
        long days = ChronoUnit.DAYS.between(nowruz, today);
        int month = days < 186 ? (int) (days / 31) + 1 : (int) ((days - 186) / 30) + 7;
        return (nowruz.getYear() - 621) % 100 * 100 + Math.min(month, 12);
    }

    private static String base64(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = bytes[0] == 0 ? 1 : 0;
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
    }
}
