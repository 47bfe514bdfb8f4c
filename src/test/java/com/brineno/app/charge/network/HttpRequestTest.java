package com.brineno.app.charge.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests go to a server in this test, which echoes method, path, query and form body as JSON. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static HttpServer server;
    private static String base;
    private static String previousHost;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            String uri = exchange.getRequestURI().toString();
            int status = uri.startsWith("/fail") ? 500 : 200;
            byte[] answer = (status == 500 ? "down " + uri : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"uri\":\"" + uri
                    + "\",\"body\":\"" + body.toString("UTF-8") + "\",\"status\":\"\u0645\u0648\u0641\u0642\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        previousHost = System.getProperty("charge.host");
        System.setProperty("charge.host", base);
    }

    @AfterClass
    public static void stopServer() {
        if (previousHost == null) System.clearProperty("charge.host");
        else System.setProperty("charge.host", previousHost);
        server.stop(0);
    }

    @Test
    public void postsFormFieldsToChargeHostAndAnswersOnMainThread() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("amount", "10000");
        params.put("cellphone", "09120000000");
        final Object[] result = new Object[3];
        new HttpRequest("https://recharge.example/services/v3/EasyCharge/topup?lang=fa")
                .setMethod(1).setPriority((byte) 1).setTimeout(30).setRetryCount(1).setParams(params)
                .send(new ServiceCallback() {
                    @Override
                    public void onResponse(JSONObject response, String stringResponse) {
                        result[0] = response;
                        result[1] = stringResponse;
                        result[2] = Thread.currentThread();
                    }

                    @Override
                    public void onError(int errorCode, String response) {
                        result[1] = errorCode + " " + response;
                    }
                });
        waitFor(result);

        JSONObject echo = (JSONObject) result[0];
        assertEquals("POST", echo.getString("method"));
        assertEquals("/services/v3/EasyCharge/topup?lang=fa", echo.getString("uri"));
        assertTrue(echo.getString("body").contains("amount=10000"));
        assertTrue(echo.getString("body").contains("cellphone=09120000000"));
        assertEquals("\u0645\u0648\u0641\u0642", echo.getString("status"));
        assertSame(Looper.getMainLooper().getThread(), result[2]);
    }

    @Test
    public void reportsStatusAndBodyOfFailureWithUrlUnchangedWhenChargeHostUnset() throws Exception {
        final Object[] result = new Object[2];
        System.clearProperty("charge.host");
        try {
            new HttpRequest(base + "/fail?id=7").setMethod(1).send(new ServiceCallback() {
                @Override
                public void onResponse(JSONObject response, String stringResponse) {
                    result[1] = stringResponse;
                }

                @Override
                public void onError(int errorCode, String response) {
                    result[0] = errorCode;
                    result[1] = response;
                }
            });
        } finally {
            System.setProperty("charge.host", base);
        }
        waitFor(result);

        assertEquals(500, result[0]);
        assertEquals("down /fail?id=7", result[1]);
    }

    private static void waitFor(Object[] result) throws InterruptedException {
        for (int i = 0; i < 200 && result[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
