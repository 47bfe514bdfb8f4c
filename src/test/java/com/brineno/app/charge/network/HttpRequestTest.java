/*
 * Checks that HttpRequest passes a server failure's status and body to onError. A local server
 * drains each request and answers 500 with "down " followed by the request path and query.
 * charge.host is cleared so the URL is used as given, and the echoed path shows it arrived
 * unchanged. The test sends one request and pumps the main looper until a callback fills the
 * result.
 */
package com.brineno.app.charge.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests go to a server in this test, which fails every request with its path and query. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static HttpServer server;
    private static String base;
    private static String previousHost;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads the whole request body before answering, so any body the client sends is
            // consumed first.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = ("down " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The base URL uses the port the system chose when the server was bound to port 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        previousHost = System.getProperty("charge.host");
        // The previous value is kept for stopServer to restore, or to clear again if it was unset.
        System.clearProperty("charge.host");
    }

    @AfterClass
    public static void stopServer() {
        if (previousHost == null) System.clearProperty("charge.host");
        else System.setProperty("charge.host", previousHost);
        server.stop(0);
    }

    @Test
    public void reportsStatusAndBodyOfFailureWithUrlUnchangedWhenChargeHostUnset() throws Exception {
        // Slot 0 holds the error code and slot 1 the body. onResponse fills only slot 1, so a
        // success still ends the wait and then fails on the code.
        final Object[] result = new Object[2];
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
        waitFor(result);

        assertEquals(500, result[0]);
        assertEquals("down /fail?id=7", result[1]);
    }

    private static void waitFor(Object[] result) throws InterruptedException {
        // Pumps the main looper for at most 200 × 25 ms = 5 s, stopping as soon as a callback has
        // stored a body.
        for (int i = 0; i < 200 && result[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
