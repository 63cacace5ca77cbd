// Stand-in for the outside push service's client (Pubnub): long-polls our stub server's push endpoint instead.
package com.syvovik.client.business.pubnub;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Push client. subscribe() long-polls GET {root}/push/subscribe?channel=&since= on the app's
 * server (root = base URL without a trailing /api/v2) and blocks until unsubscribe() is called
 * for that channel. The keys are accepted for the callers' sake and not used.
 */
public class Pubnub {

    private static final String TAG = "Pubnub";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final long RETRY_DELAY_MS = 1500;

    /** One running subscription. */
    private static final class Subscription {
        volatile boolean stopped;
        volatile HttpURLConnection connection;
    }

    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    /** Channels unsubscribed before their subscribe() started. */
    private final Set<String> cancelled = new HashSet<String>();

    public Pubnub(String publishKey, String subscribeKey, String secretKey, String cipherKey, boolean ssl) {
        Log.d(TAG, "created");
    }

    /**
     * Receives the channel's messages until unsubscribed. Each message goes to
     * callback.subscribeCallback as a JSON object (its toString() is the message JSON).
     */
    public void subscribe(String channel, Callback callback) {
        // The public client returns from subscribe at once and delivers on its own worker thread;
        // here the calling thread runs the whole loop, so a caller needs a thread it can give up
        // until unsubscribe.
        Subscription sub = new Subscription();
        synchronized (this) {
            // An unsubscribe that arrived first cancels this call outright, so the callback sees
            // only disconnectCallback; the public client keeps no record of earlier unsubscribes.
            if (cancelled.remove(channel)) {
                callback.disconnectCallback(channel);
                return;
            }
            Subscription previous = subscriptions.put(channel, sub);
            if (previous != null) {
                stop(previous);
            }
        }
        // Past the channel's end, which the server takes as its end: a subscription receives
        // what is published after it starts.
        long since = Long.MAX_VALUE;
        boolean connected = false;
        boolean failed = false;
        try {
            while (!sub.stopped) {
                JsonObject answer;
                try {
                    answer = poll(sub, channel, since);
                } catch (Exception e) {
                    if (sub.stopped) {
                        break;
                    }
                    Log.w(TAG, "poll failed on " + channel + ": " + e);
                    failed = true;
                    callback.errorCallback(channel, e.toString());
                    pause(sub);
                    continue;
                }
                if (sub.stopped) {
                    break;
                }
                if (!connected) {
                    connected = true;
                    failed = false;
                    callback.connectCallback(channel);
                } else if (failed) {
                    failed = false;
                    callback.reconnectCallback(channel);
                }
                JsonElement next = answer.get("next");
                if (next != null && !next.isJsonNull()) {
                    since = next.getAsLong();
                }
                JsonElement messages = answer.get("messages");
                if (messages != null && messages.isJsonArray()) {
                    for (JsonElement message : messages.getAsJsonArray()) {
                        if (sub.stopped) {
                            break;
                        }
                        if (message == null || message.isJsonNull()) {
                            continue;
                        }
                        // A message sent as a JSON string is handed on as that string.
                        Object value = message.isJsonPrimitive() && message.getAsJsonPrimitive().isString()
                                ? message.getAsString() : message;
                        // Other messages arrive as Gson elements, where the public client hands
                        // org.json objects.
                        callback.subscribeCallback(channel, value);
                    }
                }
            }
        } finally {
            synchronized (this) {
                if (subscriptions.get(channel) == sub) {
                    subscriptions.remove(channel);
                }
            }
        }
        callback.disconnectCallback(channel);
    }

    /** Stops the subscription named by args.get("channel"); its subscribe() returns promptly. */
    public void unsubscribe(HashMap<String, Object> args) {
        Object value = args == null ? null : args.get("channel");
        if (value == null) {
            return;
        }
        String channel = value.toString();
        synchronized (this) {
            Subscription sub = subscriptions.remove(channel);
            if (sub == null) {
                cancelled.add(channel);
                return;
            }
            stop(sub);
        }
    }

    private void stop(Subscription sub) {
        synchronized (sub) {
            sub.stopped = true;
            sub.notifyAll();
        }
        HttpURLConnection connection = sub.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void pause(Subscription sub) {
        synchronized (sub) {
            if (!sub.stopped) {
                try {
                    sub.wait(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    sub.stopped = true;
                }
            }
        }
    }

    private JsonObject poll(Subscription sub, String channel, long since) throws IOException {
        URL url = new URL(rootUrl() + "/push/subscribe?channel=" + URLEncoder.encode(channel, "UTF-8")
                + "&since=" + since);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        sub.connection = connection;
        try {
            if (sub.stopped) {
                throw new IOException("unsubscribed");
            }
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                JsonElement body = JsonParser.parseString(out.toString("UTF-8"));
                if (!body.isJsonObject()) {
                    throw new IOException("unexpected answer");
                }
                return body.getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            sub.connection = null;
            connection.disconnect();
        }
    }

    private static String rootUrl() throws IOException {
        SyvoVikApplication app = SyvoVikApplication.getInstance();
        String base = app == null ? null : app.getBaseURL();
        if (base == null || base.length() == 0) {
            throw new IOException("no base URL");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.endsWith("/api/v2")) {
            base = base.substring(0, base.length() - "/api/v2".length());
        }
        return base;
    }
}
