// Stands in for the app's backend on this machine: the push channels of the replacement server.
// Each channel keeps its messages in order; a subscriber asks for those from a sequence number on.
package com.syvovik.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PushChannels {

    private final Map<String, List<JsonObject>> channels = new HashMap<>();
    /** Channels a subscriber has asked for messages on. */
    private final Set<String> polled = new HashSet<>();

    synchronized void publish(String channel, JsonObject event) {
        channels.computeIfAbsent(channel, k -> new ArrayList<>()).add(event.deepCopy());
        notifyAll();
    }

    synchronized List<JsonObject> messages(String channel) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : channels.getOrDefault(channel, Collections.emptyList())) {
            out.add(o.deepCopy());
        }
        return out;
    }

    /**
     * Answers the messages numbered since and later, waiting up to waitMs for one to arrive. A
     * since beyond the end counts as the end.
     */
    synchronized JsonObject poll(String channel, long since, long waitMs) throws InterruptedException {
        polled.add(channel);
        long deadline = System.currentTimeMillis() + waitMs;
        List<JsonObject> list = channels.getOrDefault(channel, Collections.emptyList());
        long from = Math.max(0, Math.min(since, list.size()));
        while (list.size() <= from) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
            list = channels.getOrDefault(channel, Collections.emptyList());
        }
        JsonArray messages = new JsonArray();
        for (int i = (int) from; i < list.size(); i++) {
            messages.add(list.get(i).deepCopy());
        }
        JsonObject out = new JsonObject();
        out.addProperty("next", list.size());
        out.add("messages", messages);
        return out;
    }

    synchronized boolean polled(String channel) {
        return polled.contains(channel);
    }

    synchronized void wakeAll() {
        notifyAll();
    }
}
