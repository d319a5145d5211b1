/*
 * Builds the JSON events the agent records. One constructor copies an existing JSON object field
 * by field. The others create a new event with a fresh uuid, a name, optional tags, a start time
 * on the server's clock and optional coordinates. The property constructor runs the basic one
 * first and then adds each property as a top-level field, so a property named "name" or "uuid"
 * overwrites the built-in one.
 */
package com.sylefen.embeddedagent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>JSONObject</code> wrapper class for events
 */
class AgentEvent extends JSONObject {

	public AgentEvent(JSONObject json) {
		super();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			try {
				put(key, json.opt(key));
			} catch (JSONException e) {
				// a value that can't be held is left out
			}
		}
	}

	public AgentEvent(Map<Integer, String> config, String name, List<String> tags, double[] gps)
			throws JSONException {
		super();
		put("uuid", AgentSessionHelper.generateUUID());
		put("name", name);
		if (tags != null) {
			put("tags", new JSONArray(tags));
		}
		// Epoch seconds on the server's clock
		put("start_time", System.currentTimeMillis() / 1000 + AgentConfigHelper.getSafeEpochOffset(config));
		if (gps != null) {
			put("location_lat", gps[0]);
			put("location_long", gps[1]);
		}
	}

	/**
	 * Each property becomes a field of the event.
	 */
	public AgentEvent(Map<Integer, String> config, String name, List<String> tags,
			Map<String, String> properties, double[] gps) throws JSONException {
		this(config, name, tags, gps);
		for (Map.Entry<String, String> property : properties.entrySet()) {
			put(property.getKey(), property.getValue());
		}
	}

	public String getUuid() {
		return optString("uuid", null);
	}

	public long getStartTime() {
		return optLong("start_time");
	}

	public void addTags(List<String> tags) {
		// Appends in place to the stored array, creating one when the event has no tags. For
		// example, ["a"] plus ["b"] gives ["a","b"].
		JSONArray allTags = optJSONArray("tags");
		if (allTags == null) {
			allTags = new JSONArray();
		}
		for (String tag : tags) {
			allTags.put(tag);
		}
		try {
			put("tags", allTags);
		} catch (JSONException e) {
			// not reached for an array
		}
	}
}
