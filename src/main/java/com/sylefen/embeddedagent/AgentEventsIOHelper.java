/*
 * Persists event collections as JSON text through the AgentIOHelper serialization methods and
 * announces each write with a broadcast. Active timed events form one JSONObject keyed by event
 * UUID in a single app-wide file. Generic and finished timed events are JSONArrays stored in the
 * current session's directory. Callers load a whole collection, change it and write it back, so
 * each write replaces the earlier contents. Loads never throw: missing, null or unparsable data
 * comes back as an empty JSON container.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AgentEventsIOHelper extends AgentIOHelper {
	
	public static void writeActiveTimedEvents(Context context, JSONObject events) {
		writeEvents(context, events, AgentEventHelper.ACTIVE_TIMED_EVENT_ACTION,
				"EmbeddedAgentActiveTimedEvents");
	}

	public static void writeGenericEvents(Context context, JSONArray events) {
		writeEventsArray(context, events, AgentEventHelper.GENERIC_EVENT_ACTION,
				"EmbeddedAgentGenericEvents");
	}

	public static void writeFinishedEvents(Context context, JSONArray events) {
		writeEventsArray(context, events, AgentEventHelper.FINISHED_EVENT_ACTION,
				"EmbeddedAgentFinshedTimedEvents");
	}

	public static JSONObject loadActiveTimedEvents(Context context) {
		return loadEvents(context, "EmbeddedAgentActiveTimedEvents");
	}

	public static JSONArray loadGenericEvents(Context context, String start_id) {
		return loadEventsArray(context, start_id, "EmbeddedAgentGenericEvents");
	}

	public static JSONArray loadFinishedEvents(Context context, String start_id) {
		return loadEventsArray(context, start_id,
				"EmbeddedAgentFinshedTimedEvents");
	}

	/**
	 * Stores the object in the app files directory by name, never per session, and sends an intent
	 * with only an action and no extras, so receivers must reload the file to see the change.
	 */
	private static void writeEvents(Context context, JSONObject events,
			String action, String name) {
		writeObject(context, name, events.toString());
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	private static void writeEventsArray(Context context, JSONArray events,
			String action, String name) {
		String start_id;
		start_id =  AgentSessionIOHelper.loadCurrentSessionStartID(context);
		// With no current session ID the array goes to the app-wide file of the same name instead
		// of a session directory.
		if(start_id !=null) {
			writeObjectForSession(context, start_id, name, events.toString());
		} else {
			writeObject(context, name, events.toString());
		}
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	private static JSONArray loadEventsArray(Context context,
			String start_id, String name) {		
		// A null start_id or a missing file makes loadObjectForSession return null, and new
		// JSONArray(null) then throws. The catch turns that into an empty array, as it does for a
		// stored non-String object or for malformed JSON.
		try {
			return new JSONArray(
					(String) loadObjectForSession(context, start_id, name));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static JSONObject loadEvents(Context context, String name) {
		JSONObject buff;
		try {
			String data = (String) loadObject(context, name);
			// loadObject returns null for a missing or empty file, which is treated as having no
			// active timed events.
			if (data == null) {
				buff = new JSONObject();
			} else {
				buff = new JSONObject(data);
			}
		} catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying loadEvents", e);
			buff = new JSONObject();
		}
		return buff;
	}
	
	/**
	 * Removes only the generic and finished event files of one session; the app-wide active timed
	 * events are left alone. The results of delete are ignored, so files that are already absent
	 * cause no error.
	 */
	public static void clearEventsForSession(Context context, String session_start_id) {
		try {
			Log.d("EA", "Clearing events for session: " + session_start_id);
			File dir = context.getDir(session_start_id, Context.MODE_PRIVATE);
			File events = new File(dir, "EmbeddedAgentGenericEvents");
			File finishedEvents = new File(dir, "EmbeddedAgentFinshedTimedEvents");
			
			events.delete();
			finishedEvents.delete();
		} catch(Exception e) {
			Log.d("EA", "Exception deleting event files");
		}
	}
	
}
