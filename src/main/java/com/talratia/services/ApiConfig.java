package com.talratia.services;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;

import app.booking.Customer;
import app.booking.JsonValues;
import app.booking.Product;

import common.Result;
import common.ResultCallback;

import http.HttpPatch;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the booking server. Async calls run on a background thread and deliver their Result on
 * the main thread; a request aborted by the caller delivers nothing.
 */
public class ApiConfig {
    /** Server root, ending in "/". */
    public static String urlBase = "http://127.0.0.1:8080/";
    /** The test server's root, which LicensePreview's server switch offers. */
    public static final String testUrlBase = "http://127.0.0.1:8081/";
    public static final Map<String, String> EmptyExtraHeaders = Collections.emptyMap();

    /**
     * One client is created on first use and shared by every ApiConfig. The pool reuses
     * connections across requests.
     */
    private static CloseableHttpClient client;
    /**
     * A cached pool gives each concurrent request its own thread. Daemon threads do not keep the
     * process alive for pending requests.
     */
    private static final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ApiConfig");
        thread.setDaemon(true);
        return thread;
    });

    /** This client's server root; empty means the current urlBase. */
    private final String base;

    public ApiConfig(String base) {
        this.base = base;
    }

    private interface Converter {
        Object convert(Object json) throws JSONException;
    }

    // Plain http only: HttpClient's SSL socket factory clashes with the org.apache.http.conn.ssl
    // classes the Android runtime carries.
    private static synchronized CloseableHttpClient client() {
        if (client == null) {
            client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
        }
        return client;
    }

    private String url(String path, Object... query) {
        // An empty base reads urlBase on every call, so a changed server URL applies to existing
        // clients.
        String root = base.isEmpty() ? urlBase : base;
        StringBuilder url = new StringBuilder(root.endsWith("/") ? root : root + "/").append(path);
        try {
            // query holds name/value pairs. Null values are skipped and an odd trailing name is
            // ignored. For example, url("stores", "lat", 1.5, "location", null) gives
            // ".../stores?lat=1.5".
            for (int i = 0; i + 1 < query.length; i += 2) {
                if (query[i + 1] != null) {
                    // The first parameter takes '?', later ones '&'. Values are form-encoded, so
                    // spaces become '+'. Names are appended as given.
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(query[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(query[i + 1]), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    private static <R extends HttpEntityEnclosingRequestBase> R withBody(R request, JSONObject body) {
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * Sends the request and returns the parsed JSON answer (JSONObject, JSONArray or null for an
     * empty body). A non-2xx answer throws HttpException with the server's message and code.
     */
    public Object executeJsonRequest(HttpUriRequest request, Map<String, String> extraHeaders)
            throws IOException, JSONException, HttpException {
        // setHeader replaces, so an extra header named Accept overrides this one.
        request.setHeader("Accept", "application/json");
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        // Closing the response returns its connection to the pool.
        try (CloseableHttpResponse response = client().execute(request)) {
            int code = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Only 2xx answers succeed. A 304 or 3xx answer also throws.
            if (code / 100 != 2) {
                String message = response.getStatusLine().getReasonPhrase();
                try {
                    // A JSON body's "message" replaces the reason phrase. For example, "Not Found
                    // (404)".
                    message = new JSONObject(body).optString("message", message);
                } catch (JSONException ignored) {
                    // Not a JSON error body: the status line's reason is used.
                }
                throw HttpException.companion.fromMessage(message + " (" + code + ")");
            }
            // A blank body gives null. Otherwise the first JSON value is returned, which can also
            // be a bare string or number.
            return body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
        }
    }

    private <R extends HttpUriRequest> R send(R request, Object tag, ResultCallback<Object> callback) {
        return send(request, tag, callback, json -> json);
    }

    private <R extends HttpUriRequest> R send(R request, Object tag, ResultCallback<Object> callback,
            Converter converter) {
        // The caller's stack goes with an error, since the worker thread's own stack says nothing.
        List<StackTraceElement> callingStack = Arrays.asList(new Throwable().getStackTrace());
        executor.execute(() -> {
            Result<Object> result;
            try {
                // Converter failures, such as a ClassCastException, also become an error Result.
                result = new Result<>(converter.convert(executeJsonRequest(request, EmptyExtraHeaders)), tag);
            } catch (Exception e) {
                result = new Result<>(e, callingStack, tag);
            }
            // With no callback, the result is dropped, errors included.
            if (callback != null && !request.isAborted()) {
                Result<Object> delivered = result;
                // Callbacks always run on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(delivered));
            }
        });
        return request;
    }

    /** The brand configuration: a JSONObject of LocalizedStrings JSON keyed by brand name. */
    public void fetchConfiguration(ResultCallback<Object> callback) {
        send(new HttpGet(url("config")), null, callback);
    }

    /** Delivers the LatLng of the best match for the address, or null when none; tag = address. */
    public void lookupAddress(String address, ResultCallback<Object> callback) {
        send(new HttpGet(url("geocode", "q", address)), address, callback, json -> {
            // An answer that is not an array throws here and is delivered as an error.
            JSONArray matches = (JSONArray) json;
            if (matches == null || matches.length() == 0) {
                return null;
            }
            JSONObject match = matches.getJSONObject(0);
            return new LatLng(match.getDouble("latitude"), match.getDouble("longitude"));
        });
    }

    /** Stores nearest to the point first (JSONArray); tag = payload. */
    public void fetchStores(LatLng point, int maxResults, Object locationId, Object filter,
            ResultCallback<Object> callback, Object payload) {
        // A null locationId or filter is left out of the query.
        send(new HttpGet(url("stores", "lat", point.latitude, "lng", point.longitude, "max", maxResults,
                "location", locationId, "filter", filter)), payload, callback);
    }

    public void fetchProducts(long storeId, ResultCallback<Object> callback) {
        send(new HttpGet(url("stores/" + storeId + "/products")), storeId, callback);
    }

    public void fetchEmployees(long storeId, ResultCallback<Object> callback) {
        send(new HttpGet(url("stores/" + storeId + "/employees")), storeId, callback);
    }

    /** Employee id to wait minutes (JSONObject); tag = store id. */
    public void fetchWaitTimes(long storeId, ResultCallback<Object> callback) {
        send(new HttpGet(url("stores/" + storeId + "/waittimes")), storeId, callback);
    }

    /** Asks for the wait minutes of the stores of a location; the answer is not read. */
    public void fetchWaitTimes(Object locationId) {
        send(new HttpGet(url("waittimes", "location", locationId)), locationId, null);
    }

    /** {wait, appt} of the store; tag = store id. */
    public void fetchStoreInfo(long storeId, ResultCallback<Object> callback) {
        send(new HttpGet(url("stores/" + storeId + "/info")), storeId, callback);
    }

    /** The free appointment times (JSONArray of date-time strings); employeeId -1 = anyone. */
    public HttpPost getTimes(long storeId, long employeeId, List productIds, ResultCallback<Object> callback) {
        try {
            JSONObject body = new JSONObject().put("employeeId", employeeId).put("productIds", new JSONArray(productIds));
            return send(withBody(new HttpPost(url("stores/" + storeId + "/times")), body), storeId, callback);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not handle it.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks the guest in with the app's chosen employee, services, appointment time and form
     * values; tag = store id.
     */
    public HttpPut checkIn(long storeId, String token, ResultCallback<Object> callback) {
        NCIApp app = NCIApp.getInstance();
        JSONObject body = new JSONObject();
        try {
            // -1 asks for anyone, as in getTimes.
            Customer employee = app.getRequestedEmployee();
            JSONArray productIds = new JSONArray();
            for (Product product : app.getSelectedProducts()) {
                productIds.put(product.getId());
            }
            // When the value is not a Date, put with null leaves the appointmentTime key out of
            // the body.
            Object appointment = app.getAppointmentTime();
            body.put("token", token)
                    .put("employeeId", employee != null ? employee.getId() : -1L)
                    .put("productIds", productIds)
                    .put("appointmentTime", appointment instanceof Date ? JsonValues.formatDateTime((Date) appointment) : null)
                    .put("form", new JSONObject(app.getSessionStore().getFormValues()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The request is returned so the caller can abort it. An aborted request delivers nothing.
        return send(withBody(new HttpPut(url("stores/" + storeId + "/checkins")), body), storeId, callback);
    }

    /** The queue status of a check-in (JSONObject); tag = queue id. A gone check-in answers 404. */
    public void getQueueStatus(long queueId, long guestId, ResultCallback<Object> callback) {
        send(new HttpGet(url("checkins/" + queueId, "guest", guestId)), queueId, callback);
    }

    public void fetchQueueStatus(long queueId, long guestId, ResultCallback<Object> callback) {
        getQueueStatus(queueId, guestId, callback);
    }

    /** Cancels the check-in; the answer echoes its id at objectId.idSnapshot.id. */
    public void cancelCheckIn(long queueId, long guestId, ResultCallback<Object> callback) {
        send(new HttpDelete(url("checkins/" + queueId, "guest", guestId)), queueId, callback);
    }

    /** The guest confirms arrival at the store; the answer holds the new {status}. */
    public HttpPost postNearbyStatus(long queueId, long guestId, ResultCallback<Object> callback) {
        try {
            JSONObject body = new JSONObject().put("arrived", true);
            // Sent as PATCH. The returned request lets the caller abort it.
            return send(withBody(new HttpPatch(url("checkins/" + queueId, "guest", guestId)), body), queueId, callback);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The address the geofence receiver POSTs to when the guest comes near the store. */
    public String getNearbyUrl(long queueId, long guestId) {
        // Built from this client's base, so an empty base uses the current urlBase.
        return url("checkins/" + queueId + "/nearby", "guest", guestId);
    }
}
