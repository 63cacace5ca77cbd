/*
 * Turns a JSON notification string into an Event through Gson, with EventDeserializer registered
 * for the DtoTypes.NOTIFICATION type.
 */
package com.syvovik.client.notification;

import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.gson.EventDeserializer;
import com.syvovik.client.notification.model.Event;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class EventFactory {

    private static final Logger LOGGER = Logger.getInstance(EventFactory.class);

    public static Event eventFromJson(String jsonEvent) {
        // A new Gson instance is built on every call; nothing is cached between calls.
        Gson gson = new GsonBuilder().registerTypeAdapter(DtoTypes.NOTIFICATION, new EventDeserializer()).create();
        Event notification = gson.fromJson(jsonEvent, DtoTypes.NOTIFICATION);
        LOGGER.v("Created event: " + notification);
        return notification;
    }

}
