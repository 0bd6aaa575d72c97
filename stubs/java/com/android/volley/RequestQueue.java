/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. Runs requests on worker threads over HttpURLConnection, uses the Cache for
 * requests that allow it, and delivers results on the main looper.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request in a single attempt with fixed 30-second connect and read timeouts, unlike
 * Volley, whose requests are timed and retried by their RetryPolicy.
 */
public class RequestQueue {

    private static final int THREADS = 4;
    private static final int TIMEOUT_MS = 30000;

    private final Cache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests added and not yet finished. */
    private final Set<Request<?>> current = new HashSet<Request<?>>();
    /** Requests added before start(). */
    private final List<Request<?>> waiting = new ArrayList<Request<?>>();
    private ExecutorService executor;

    /** cache may be null: then nothing is cached. */
    public RequestQueue(Cache cache) {
        this.cache = cache;
    }

    public <T> Request<T> add(Request<T> request) {
        synchronized (current) {
            current.add(request);
            if (executor == null) {
                waiting.add(request);
            } else {
                submit(request);
            }
        }
        return request;
    }

    /** Starts the workers; does nothing on a running queue. */
    public void start() {
        synchronized (current) {
            if (executor != null) {
                return;
            }
            executor = Executors.newFixedThreadPool(THREADS);
            for (Request<?> request : waiting) {
                submit(request);
            }
            waiting.clear();
        }
    }

    /** Cancels every queued or running request with this tag: nothing is delivered for them. */
    public void cancelAll(Object tag) {
        // A null tag throws NullPointerException here, and only while a request is pending;
        // Volley's cancelAll throws IllegalArgumentException for any null tag.
        synchronized (current) {
            for (Request<?> request : current) {
                if (tag.equals(request.getTag())) {
                    request.canceled = true;
                }
            }
        }
    }

    private void submit(final Request<?> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                process(request);
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (current) {
            current.remove(request);
        }
    }

    private <T> void process(final Request<T> request) {
        if (request.canceled) {
            finish(request);
            return;
        }
        boolean useCache = cache != null && request.shouldCache();
        Response<T> parsed;
        try {
            Cache.Entry entry = useCache ? cache.get(request.getUrl()) : null;
            NetworkResponse response = entry != null && entry.isFresh()
                    ? new NetworkResponse(200, entry.data, entry.responseHeaders)
                    : perform(request, entry);
            parsed = request.parseNetworkResponse(response);
            // Only a still-fresh entry is stored, so an already stale response is not kept for
            // revalidation; Volley stores any non-null entry of a request that should cache.
            if (useCache && parsed.error == null && parsed.cacheEntry != null
                    && parsed.cacheEntry.isFresh()) {
                cache.put(request.getUrl(), parsed.cacheEntry);
            }
        } catch (VolleyError e) {
            parsed = Response.error(e);
        } catch (IOException e) {
            // I/O failures, timeouts included, become a plain VolleyError with no response, where
            // Volley uses subclasses such as TimeoutError or NoConnectionError.
            VolleyError error = new VolleyError(null);
            error.initCause(e);
            parsed = Response.error(error);
        } catch (RuntimeException e) {
            // A parser that throws counts as a parse failure.
            parsed = Response.error(new ParseError(e));
        }
        final Response<T> result = parsed;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(request);
                if (request.canceled) {
                    return;
                }
                if (result.error == null) {
                    request.deliverResponse(result.result);
                } else {
                    request.deliverError(result.error);
                }
            }
        });
    }

    /**
     * One HTTP exchange. A stale cached entry with an ETag is revalidated; a 304 then answers
     * with the cached body. Any other non-2xx status throws a VolleyError carrying the response.
     */
    private NetworkResponse perform(Request<?> request, Cache.Entry cached)
            throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (cached != null && cached.etag != null) {
                connection.setRequestProperty("If-None-Match", cached.etag);
            }
            int method = request.getMethod();
            byte[] body = null;
            if (method == Request.Method.POST || method == Request.Method.PUT
                    || method == Request.Method.PATCH || method == Request.Method.DEPRECATED_GET_OR_POST) {
                body = request.getBody();
            }
            connection.setRequestMethod(methodName(method, body != null));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<String, String>();
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null) {
                    headers.put(name, connection.getHeaderField(name));
                }
            }
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                Map<String, String> merged = new HashMap<String, String>(cached.responseHeaders);
                merged.putAll(headers);
                return new NetworkResponse(status, cached.data, merged);
            }
            NetworkResponse response = new NetworkResponse(status,
                    read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()),
                    headers);
            if (status < 200 || status > 299) {
                // Any non-2xx status, 401 and 403 included, gives a plain VolleyError; Volley
                // raises AuthFailureError for those two.
                throw new VolleyError(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String methodName(int method, boolean hasBody) {
        switch (method) {
        case Request.Method.POST:
            return "POST";
        case Request.Method.PUT:
            return "PUT";
        case Request.Method.DELETE:
            return "DELETE";
        case Request.Method.HEAD:
            return "HEAD";
        case Request.Method.PATCH:
            return "PATCH";
        case Request.Method.DEPRECATED_GET_OR_POST:
            return hasBody ? "POST" : "GET";
        default:
            return "GET";
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
