/*
 * Gson deserializer that builds an Event from a JSON object. It copies the scalar fields, shifts
 * the time window onto the device clock and hands the actions list to ActionDeserializer. Actions
 * may arrive either as a JSON array or as a string that holds a JSON array. Both forms are turned
 * into a string and parsed through a Gson instance that has ActionDeserializer registered.
 */
package com.syvovik.client.notification.gson;

import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.Event;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventDeserializer implements JsonDeserializer<Event> {

	@Override
	public Event deserialize(JsonElement json,
			Type typeOfT, JsonDeserializationContext jContext)
			throws JsonParseException {
		Event event = new Event();
		JsonObject eventJson = json.getAsJsonObject();
		
		// Every key read here with getAsJsonPrimitive is required, except event and actions; a
		// missing one throws.
		event.setLine1(eventJson.getAsJsonPrimitive("line1").getAsString());
		event.setLine2(eventJson.getAsJsonPrimitive("line2").getAsString());
		event.setTime(eventJson.getAsJsonPrimitive("time").getAsLong());
		event.setExpires(eventJson.getAsJsonPrimitive("expires").getAsLong());
		// Must run after both time and expires are set, because it uses their difference.
		updateTimestamps(event);
		event.setSticky(eventJson.getAsJsonPrimitive("sticky").getAsBoolean());
		event.setMessageId(eventJson.getAsJsonPrimitive("messageId").getAsString());
		event.setType(eventJson.getAsJsonPrimitive("type").getAsString());
		event.setIconName(eventJson.getAsJsonPrimitive("iconName").getAsString());
		if (eventJson.has("event")) {
			event.setEvent(eventJson.getAsJsonPrimitive("event").getAsString());
		}
		event.setNotificationClass(eventJson.getAsJsonPrimitive("notificationClass").getAsInt());
		List<Action> actions = new ArrayList<Action>();
		JsonElement jsonElement = eventJson.get("actions");
		// With no actions key, setActions is skipped and the Event keeps its own default; when the
		// key exists, the list is set even if it stays empty.
		if (jsonElement != null) {
			if (!jsonElement.isJsonArray()) {
				JsonPrimitive actionsJson = eventJson.getAsJsonPrimitive("actions");
				if (actionsJson != null) {
					String actionsString = actionsJson.getAsString();
					parseActionsString(actions, actionsString);
				}
			} else {
				JsonArray actionsJson = jsonElement.getAsJsonArray();
				// The array is written back to a string, so both input forms share one parse path.
				String actionsString = actionsJson.toString();
				parseActionsString(actions, actionsString);
			}
			event.setActions(actions);
		}
		return event;
	}

	private void parseActionsString(List<Action> actions, String actionsString) {
		// A new Gson is built on each call, with ActionDeserializer registered under
		// DtoTypes.ACTION, and then reads the string as an Action array.
		Gson gson = new GsonBuilder().registerTypeAdapter(DtoTypes.ACTION,
				new ActionDeserializer()).create();
		if (actionsString != null) {
			Action[] actionList = gson.fromJson(actionsString, Action[].class);
			actions.addAll(Arrays.asList(actionList));
		}
	}

	// shifts the event's lifetime so that it starts at the current time (in seconds)
	private void updateTimestamps(Event event) {
		// Example: time 1000 and expires 1600 give diff 600; with the clock at 5000 s, the event
		// becomes time 5000 and expires 5600, so its lifetime length is kept.
		long diff = event.getExpires() - event.getTime();
		long currentTime = System.currentTimeMillis();
		long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime);
		event.setTime(currentTimeSeconds);
		event.setExpires(currentTimeSeconds + diff);
	}

}
