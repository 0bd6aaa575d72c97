/*
 * Sends the app's Volley request classes to the backend and to a local HttpServer, and checks what
 * comes back to callers. Every request uses one Listener object for both replies and errors. That
 * listener asserts it runs on the main thread and appends to replies, and waitForReply polls until
 * the last entry has the expected class. The tests cover main-thread delivery, how refusals become
 * GTVolleyError or plain VolleyError and which toast each gives, the multipart Authorization
 * header, cancelling by tag, and cache freshness.
 */
package com.drabetro.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.entity.ProfileDetail;
import com.drabetro.testing.AppTestBase;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestLayerTest extends AppTestBase {

    /** What the request layer handed back to its callers, in order. */
    private final List<Object> replies = new ArrayList<Object>();

    @Test
    public void deliveryOnMainThreadAndErrorMapping() throws Exception {
        signIn("me@x.com", "Me Test");
        // The token signIn stored; this valid token yields the profile, while "stale" below does
        // not.
        String token = prefs().getString("access_token", "");
        queue(new DrabeTroGsonRequest<ProfileDetail>(Request.Method.POST, url("my_profile_detail"),
                ProfileDetail.class, null, params(token), this.<ProfileDetail>listener(), this.<Object>listener()));
        assertEquals("Me Test", ((ProfileDetail) waitForReply(ProfileDetail.class)).result.data.name);

        // A 2xx body whose result is no object is the server's error, shown with its description.
        queue(new DrabeTroGsonRequest<ProfileDetail>(Request.Method.POST, url("my_profile_detail"),
                ProfileDetail.class, null, params("stale"), this.<ProfileDetail>listener(), this.<Object>listener()));
        // A "stale" token still gets a 2xx answer, which the request turns into a GTVolleyError
        // carrying the server's error.
        GTVolleyError server = (GTVolleyError) waitForReply(GTVolleyError.class);
        assertEquals("Please log in again.", server.error.description);
        // handleError shows the server's own description as a toast for this kind of error.
        Utils.handleError(RuntimeEnvironment.getApplication(), server);
        waitForToast("Please log in again.");

        // A non-2xx answer is a plain VolleyError carrying the response.
        queue(new DrabeTroStringRequest(Request.Method.POST, url("edit_profile"), params("stale"),
                this.<String>listener(), this.<Object>listener()));
        VolleyError http = (VolleyError) waitForReply(VolleyError.class);
        assertFalse(http instanceof GTVolleyError);
        // The edit_profile call refuses the stale token with HTTP 401, readable from
        // networkResponse.
        assertEquals(401, http.networkResponse.statusCode);
        Utils.handleError(RuntimeEnvironment.getApplication(), http);
        // With no server description, handleError falls back to the generic message.
        waitForToast("Something went wrong, please try again");
    }

    @Test
    public void multipartSendsItsAuth() throws Exception {
        // The token given to the constructor is sent as the Authorization header exactly as
        // passed.
        assertEquals("token-1", new DrabeTroMultipartRequest(url("upload"), "token-1", null, null)
                .getHeaders().get("Authorization"));
    }

    @Test
    public void cancelByTagDeliversNothing() throws Exception {
        signIn("me@x.com", "Me Test");
        Request<String> request = new DrabeTroStringRequest(Request.Method.POST, url("get_friends"),
                params(prefs().getString("access_token", "")), this.<String>listener(), this.<Object>listener());
        // This tag is what cancelAll matches below.
        request.setTag("friends");
        queue(request);
        // The answer is back and waits on the main thread when the screen cancels by tag.
        long end = System.currentTimeMillis() + 10000;
        // Spins while the main looper is idle; once it has work queued, the answer is posted but
        // not yet delivered. The loop fails after 10 seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Cancelling while delivery still waits in the main queue must keep the listener from
        // hearing it.
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll("friends");
        idle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void cacheFreshness() throws Exception {
        // Counts requests that reach the origin; each answer reports its count as hit.
        final AtomicInteger hits = new AtomicInteger();
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ("{\"result\":{\"hit\":" + hits.incrementAndGet() + "}}").getBytes("UTF-8");
                // Only /fresh is marked cacheable for 600 seconds; /stale gets no cache header.
                if (ex.getRequestURI().getPath().equals("/fresh")) {
                    ex.getResponseHeaders().set("Cache-Control", "max-age=600");
                }
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        origin.start();
        try {
            String base = "http://127.0.0.1:" + origin.getAddress().getPort();
            // The app's cache keys an entry by the address without its query.
            assertEquals(" 1 1", get(base + "/fresh?page=1") + get(base + "/fresh?page=2"));
            // Both /stale calls reach the origin and get hits 2 and 3, since /fresh took hit 1 and
            // its second call was served from cache.
            assertEquals(" 2 3", get(base + "/stale") + get(base + "/stale"));
        } finally {
            origin.stop(0);
        }
    }

    /** The "hit" number a GET through the app's queue comes back with. */
    private String get(String url) {
        // Cleared so the wait below can only see this call's reply.
        replies.clear();
        queue(new DrabeTroGsonRequest<JsonObject>(url, JsonObject.class, null, this.<JsonObject>listener(),
                this.<Object>listener()));
        // The leading space lets two results join into a string such as " 1 1".
        return " " + ((JsonObject) waitForReply(JsonObject.class)).getAsJsonObject("result").get("hit").getAsInt();
    }

    private static String url(String call) {
        // Fills the url_base resource format with the call name.
        return RuntimeEnvironment.getApplication().getString(R.string.url_base, call);
    }

    private static ArrayMap<String, String> params(String token) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // The user id is fixed to the account the tests sign in with.
        params.put("userid", "me@x.com");
        params.put("access_token", token);
        return params;
    }

    private static void queue(Request<?> request) {
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        // Started after each add so the queue is running whichever test sends first.
        rq.start();
    }

    /** Hears replies and errors alike, and checks they come on the main thread. */
    @SuppressWarnings("unchecked")
    private <T> Listener<T> listener() {
        // One instance serves as both the response and the error listener; the cast to the needed
        // type is unchecked because of erasure, and heard only takes Object.
        return (Listener<T>) new Listener<Object>();
    }

    /**
     * Non-static so it can append to the enclosing test's replies list.
     */
    private class Listener<T> implements Response.Listener<T>, Response.ErrorListener {
        public void onResponse(T response) {
            heard(response);
        }

        public void onErrorResponse(VolleyError error) {
            heard(error);
        }

        private void heard(Object reply) {
            // Delivery on any other thread fails the test here.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            replies.add(reply);
        }
    }

    /**
     * Compares the exact class rather than using instanceof, so a reply of any other class,
     * subclasses included, does not end the wait.
     */
    private Object waitForReply(final Class<?> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !replies.isEmpty() && replies.get(replies.size() - 1).getClass() == type;
            }
        });
        return replies.get(replies.size() - 1);
    }
}
