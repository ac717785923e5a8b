/*
 * Sends JSON requests to a pairing service and wraps payloads with PairCrypto. The base address is
 * fixed except in debuggable builds, where a stored override may replace it. call adds the action
 * name to the body, posts it to the api.php path under that base and returns the parsed reply,
 * turning non-2xx statuses into ApiError. envelope and open encrypt and decrypt a payload tied to
 * the same action string.
 */
package com.gallatia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Calls the pairing endpoint. */
final class PairApi {
    static final String SITE = "https://pairing.example";
    private final String base;
    PairApi(Context context) {
        /* Debuggable builds may override the pairing host; other builds always use SITE. */
        String configured = SITE;
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            configured = context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                    .getString("pairing_test_url", SITE);
        }
        // Trailing slashes are stripped so appending the path cannot produce a double slash; a
        // base ending in two slashes ends in none.
        base = configured.replaceAll("/+$", "");
    }
    JSONObject call(String action, JSONObject body) throws Exception {
        // The caller's body object is changed in place, with its action field set or overwritten.
        body.put("action", action);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api.php").openConnection();
        // Redirects are not followed, and connecting and reading give up after 10 and 12 seconds.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(12000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "GallaTia/0.1.21");
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies over 500000 bytes are rejected before anything is written.
        if (raw.length > 500000) throw new IOException("Hesap aktarımı çok büyük.");
        connection.setFixedLengthStreamingMode(raw.length);
        JSONObject result;
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(raw); }
            // Non-2xx replies are read from the error stream, which can be null, hence the check
            // below.
            int status = connection.getResponseCode(); InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("Hızlı giriş hizmetine ulaşılamıyor.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The reply is capped: reading stops with an error once more than 510000 bytes have
            // been buffered.
            try (InputStream stream = in) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) { out.write(buffer, 0, count); if (out.size() > 510000) throw new IOException("Yanıt çok büyük."); } }
            // The body is parsed before the status check, so an error reply's error and message
            // fields become the ApiError code and text; a body that is not JSON makes the
            // constructor throw instead.
            result = new JSONObject(out.toString("UTF-8")); if (status < 200 || status >= 300) throw new ApiError(result.optString("error"), result.optString("message", "Hızlı giriş hizmetine ulaşılamıyor."));
        } finally { connection.disconnect(); }
        return result;
    }
    static JSONObject envelope(PairCrypto crypto, JSONObject payload, String action) throws Exception {
        // The encrypt result is read as the iv at index 0 and the data at index 1, and open passes
        // the same action back into decrypt.
        String[] encrypted = crypto.encrypt(payload.toString(), action); return new JSONObject().put("iv", encrypted[0]).put("data", encrypted[1]);
    }
    static JSONObject open(PairCrypto crypto, JSONObject envelope, String action) throws Exception { return new JSONObject(crypto.decrypt(envelope.getString("iv"), envelope.getString("data"), action)); }
    /**
     * Extends IOException, so handlers for IOException also catch it; code holds the service's
     * error field, empty when absent.
     */
    static final class ApiError extends java.io.IOException { final String code; ApiError(String code, String message) { super(message); this.code = code; } }
}
