/*
 * Queues analytics events and sends each as a signed GET request to the server named by the
 * TRACKING_BASE_URL property. The object is itself a low-priority daemon thread, started by its
 * constructor, that drains the queue every 30 seconds when a network is connected; an activity
 * stop can also trigger a drain on a new thread. Both paths go through the synchronized
 * dispatchEvents, so one drain runs at a time while producers add to a lock-free queue. Requests
 * carry Basic authorization built from a per-install user id kept in SharedPreferences.
 */
package com.cyrelor.base.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.cyrelor.base.Application;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tracking backend class for the app's own tracking server
 *
 */

public class RemoteTrackingBackend extends Thread implements Analytics.Tracker {

    private final Context context;
    private final String userId;
    private final String authorization;

    private final ConcurrentLinkedQueue<TrackingEvent> eventQueue;

    /**
     * Set at activity start and read at stop; it is 0 until the first start, so a stop before any
     * start always passes the 2.5 s check.
     */
    private long lastStartTime;

    public RemoteTrackingBackend(Context context) {
        super("mf-tr");
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);

        this.context = context;
        eventQueue = new ConcurrentLinkedQueue<>();
        userId = loadUserId(context);
        authorization = buildAuthorization(userId);

        Log.d("CyrelorTrackingBackend", "start");
        start();
    }

    @SuppressLint("CommitPrefEdits")
    private String loadUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
        String userId = preferences.getString("userId", null);
        // The id is generated once and stored, so after restarts the same value feeds the
        // authorization header, URLs and signatures.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("userId", userId).apply();
        }

        Log.d("CyrelorTrackingBackend", "getAuthorization: userId loaded");
        return userId;
    }

    private String buildAuthorization(String userId) {
        // The credentials are the user id with an empty password, as "id:", Base64-encoded without
        // line breaks.
        String cred = String.format(Locale.US, "%s:", userId);
        return String.format(Locale.US, "Basic %s", Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP));
    }

    @Override
    public void onEvent(String name, String description) {
        // Not implemented
    }

    @Override
    public void onEventWithParams(String event, HashMap<String, String> params) {
        // A null map is replaced so buildUrl and computeSignature can iterate and count params
        // without null checks.
        if (params == null) params = new HashMap<>();
        eventQueue.add(new TrackingEvent(event, params, System.currentTimeMillis()));
    }

    @Override
    public void onActivityStart(Activity activity) {
        lastStartTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStop(Activity activity) {
        // submit if more than 2.5 s have passed since the activity started
        if (System.currentTimeMillis() - lastStartTime > 2500 && isNetworkAvailable()) {
            new Thread(){
                @Override public void run() {
                    dispatchEvents();
                }
            }.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            Log.d("CyrelorTrackingBackend", "run: loop");
            try {
                // An interrupt is the only exit from this loop; as a daemon the thread also ends
                // with the process.
                Thread.sleep(30000);
                if (isNetworkAvailable()) dispatchEvents();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private synchronized void dispatchEvents() {
        if (eventQueue.isEmpty()) {
            Log.d("CyrelorTrackingBackend", "dispatch: empty");
            return;
        }

        // The queue is drained into a local list first, so events added while sending wait for the
        // next drain and requeued events are not retried in the same pass.
        LinkedList<TrackingEvent> dispatchQueue = new LinkedList<>();
        while (true) {
            TrackingEvent event = eventQueue.poll();
            if (event == null) break;
            dispatchQueue.add(event);
        }

        Log.d("CyrelorTrackingBackend", "dispatch: events.size=" + dispatchQueue.size());

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        for (TrackingEvent event : dispatchQueue) {
            // queueEvent is true only when this event's URL had not been built before, i.e. on its
            // first attempt. A first attempt ending in any status other than 204, or in an
            // exception, puts the event back; a second attempt finds the URL cached and drops the
            // event whatever the result.
            boolean queueEvent = event.isUrlPending();
            try {
                Request request = new Request.Builder()
                        .url(event.buildUrl(userId))
                        .addHeader("Authorization", authorization)
                        .addHeader("User-Agent", Application.properties.getAppCode())
                        .addHeader("Device-Type", Application.deviceType == Application.DeviceType.TV ? "android-tv" : "android")
                        .build();
                Response response = httpClient.newCall(request).execute();
                response.body().close();
                if (response.code() == 204) {
                    queueEvent = false; // server processed event and responded "All OK"
                }
            } catch (IOException e) { /* requeued below if this was the first attempt */ }

            if (queueEvent) eventQueue.add(event);
        }
    }

    private static final class TrackingEvent {
        private final String name;
        private final HashMap<String, String> params;
        private final long timestamp;
        private URL url;

        private TrackingEvent(String name, HashMap<String, String> params, long timestamp) {
            this.name = name;
            this.params = params;
            this.timestamp = timestamp;
            this.url = null;
        }

        public boolean isUrlPending() {
            return url == null;
        }

        /**
         * The URL is built once and cached so a retry reuses the same timestamp and signature. The
         * path is base/v2/<name>/, with the trailing slash from the empty segment, then the
         * _device, _t, _s and _app parameters and each event param.
         */
        public URL buildUrl(String userId) throws MalformedURLException {
            if (url == null) {
                Uri.Builder urlBuilder = Uri.parse(Application.properties.getProperty("TRACKING_BASE_URL")).buildUpon()
                        .appendPath("v2").appendPath(name).appendPath("")
                        .appendQueryParameter("_device", Application.deviceType == Application.DeviceType.TV ? "android-tv" : "android")
                        .appendQueryParameter("_t", String.valueOf(timestamp))
                        .appendQueryParameter("_s", computeSignature(userId, name, params))
                        .appendQueryParameter("_app", Application.properties.getAppCode());
                for (Map.Entry<String, String> e : params.entrySet()) {
                    urlBuilder.appendQueryParameter(e.getKey(), e.getValue());
                }
                url = new URL(urlBuilder.build().toString());
            }

            return url;
        }

        private String computeSignature(String user, String name, HashMap<String, String> params) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // The signed text joins the user id, the /v2/<name>/ path, the param count and the
                // timestamp with "+" and ends in a fixed constant; param keys and values are not
                // signed. The SHA-1 digest is written as lowercase hex, two digits per byte, 40
                // characters.
                String text = String.format(Locale.US, "%s+/v2/%s/+%d+%d+SIGNING_SECRET_PLACEHOLDER", user, name, params.size(), timestamp);
                byte[] bytes = text.getBytes("UTF-8");
                digest.update(bytes, 0, bytes.length);
                StringBuilder sb = new StringBuilder();
                for (byte b : digest.digest()) {
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                return sb.toString();
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                Log.i("CyrelorTrackingBackend", "signature: failed", e);
                // On failure the literal "failed" is sent as the _s value.
                return "failed";
            }
        }

    }

}
