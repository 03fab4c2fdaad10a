/*
 * ServerBase's request rules are checked against the test server and against small local
 * HttpServers on a free loopback port. A 401 without a stored user id makes the client create an
 * account and then sign in. A reply of HTTP 200 with success false is an error whose text carries
 * the error code. The first start sends the new password in the request body. The retry test
 * counts the hits a single request makes for each status it receives.
 */
package com.quabetra.spider.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The request rules the server jobs rest on: sign-in by challenge, app errors, retries. */
public class ServerBaseTest extends AppTestBase {
    @Test
    public void aChallengeWithoutAnAccountCreatesOneAndAppErrorsCarryTheirCode() throws IOException {
        GetUser user = new GetUser(null);
        // After this, the user id, client id and username are all stored.
        user.run(); // 401: the authenticator has no user id yet, so it creates the account and then signs in
        assertFalse(user.getResponeString(), user.isResponseError());
        assertFalse(Utils.getUserid().isEmpty() || Utils.getClientId().isEmpty() || Utils.getUsername().isEmpty());

        // A second account is made by a direct request, so its userName can be asked for as a
        // duplicate.
        String other = new String(new URL(server.url() + "/create_account.json?appkey=k&password=p").openStream().readAllBytes());
        SetUsername rename = new SetUsername(other.replaceAll(".*\"userName\":\"(\\w+)\".*", "$1"), null);
        rename.run(); // HTTP 200 with success:false, errorMsg and errorCode
        assertTrue(rename.isResponseError() && rename.isDuplicateUser());
        // The error text is errorMsg, a newline, then "Code: " and errorCode.
        assertEquals("This name is already taken\nCode: 102", rename.getResponeString());
    }

    @Test
    public void theFirstStartPostsTheAccountPasswordOutsideTheUrl() throws IOException {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> { // an api that records each request and answers it as a new account
            // Each request is recorded as URI, a space, then the body, so the check can tell the
            // query string from the posted form.
            seen.add(x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes()));
            byte[] body = "{\"success\":true,\"userid\":\"1\",\"userName\":\"P\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        try {
            // The endpoint pref is set before launch so the first start talks to this server.
            Utils.setSimplePref("api-endpoint", "http://127.0.0.1:" + s.getAddress().getPort());
            launch();
            assertTrue(waitFor(() -> !Utils.getClientId().isEmpty(), 10));
            // The first request creates the account; the password appears only in the body, equal
            // to the client id that was then stored.
            assertTrue(seen.get(0), seen.get(0).startsWith("/create_account.json?")
                    && seen.get(0).endsWith("&createusername=true password=" + Utils.getClientId()));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void onlyTimeoutsUnavailableNoContentAndNotAcceptableAreRetried() throws IOException {
        AtomicInteger hits = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> { // answers the status named by the path, with no body
            hits.incrementAndGet();
            // A length of -1 sends the status with no body.
            x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getPath().substring(1)), -1);
            x.close();
        });
        s.start();
        try {
            // 503 gets six hits, the first try plus five retries; 404, 500 and an empty 200 fail
            // after one hit.
            int[][] attempts = {{503, 6}, {400, 6}, {404, 1}, {500, 1}, {200, 1}}; // 400 counts as 204; an empty 200 is an error
            for (int[] a : attempts) {
                // The counter is reset for each status so every count stands alone.
                hits.set(0);
                // Only TAG is overridden, so run follows ServerBase's own retry rules.
                ServerBase request = new ServerBase("http://127.0.0.1:" + s.getAddress().getPort() + "/" + a[0], null) {
                    @Override
                    protected String TAG() {
                        return "Request";
                    }
                };
                request.run();
                assertTrue(request.isResponseError());
                assertEquals("HTTP " + a[0], a[1], hits.get());
            }
        } finally {
            s.stop(0);
        }
    }
}
