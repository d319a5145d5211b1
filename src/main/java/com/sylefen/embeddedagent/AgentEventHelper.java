package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for generic and timed events; every public call is a no-op when the agent is
 * disabled.
 */
class AgentEventHelper {

	/**
	 * Broadcast actions sent after each events file is rewritten, one per store.
	 */
	public static final String GENERIC_EVENT_ACTION = "com.sylefen.embeddedagent.GENERIC_EVENTS_UPDATED";
	public static final String ACTIVE_TIMED_EVENT_ACTION = "com.sylefen.embeddedagent.ACTIVE_TIMED_EVENTS_UPDATED";
	public static final String FINISHED_EVENT_ACTION = "com.sylefen.embeddedagent.FINISHED_TIMED_EVENTS_UPDATED";

	/**
	 * Intentionally does nothing on resume.
	 */
	public static void onResumeEventCheck(Context context) {
	}

	/**
	 * End a started timed event
	 * 
	 * @param context
	 *            The application context
	 * @param uuid
	 *            The UUID returned from startTimedEvent
	 * @param tags
	 *            A list of additional tags to add to the event
	 */
	public static void endTimedEvent(Context context, String uuid,
			List<String> tags) {
		// Finishing moves the event from the active object store into the finished array for the
		// current session.
		if (AgentConfigHelper.agentIsEnabled(context)) {
			JSONObject myEvents = AgentEventsIOHelper
					.loadActiveTimedEvents(context);
			HashMap<Integer, String> config = AgentConfigIOHelper
					.loadConfig(context);

			try {
				AgentTimedEvent myEvent;
                // getJSONObject throws JSONException for an unknown uuid, so a missing event ends
                // up in the silent catch, not in the null branch below.
                myEvent = new AgentTimedEvent(myEvents.getJSONObject(uuid));

                if (myEvent == null) {
                    Log.w("EA", "Event " + uuid + " does not exist");

                } else {
                    if (tags != null) {
                        myEvent.addTags(tags);
                    }
                    // Finish before removing and appending so the stored finished entry carries
                    // its final state.
                    myEvent.finish(config);
                    // Remove and persist the active store before appending to the finished list.
                    myEvents.remove(myEvent.getUuid());
                    AgentEventsIOHelper.writeActiveTimedEvents(context, myEvents);

					// The finished list is loaded for the current session start id; with no
					// session, an empty array is returned.
					JSONArray buff = AgentEventsIOHelper
							.loadFinishedEvents(context, AgentSessionIOHelper
									.loadCurrentSessionStartID(context));
					Log.d("EA", "Finished Events after load:" + buff.toString());
					buff.put(myEvent);
					Log.d("EA", "Finished Events after put:" + buff.toString());
					AgentEventsIOHelper.writeFinishedEvents(context, buff);

                }
            } catch (JSONException e) {
                // fail silently
            }

		}
	}

	/**
	 * Start a new Timed Event
	 * 
	 * The UUID returned here can be used with endTimedEvent to associate a time
	 * with the event.
	 * 
	 * @param context
	 *            The application context
	 * @param name
	 *            A String describing the name of the event
	 * @param tags
	 *            Tags for grouping the event
	 * @return A uuid to identify the event.
	 */
	public static String startTimedEvent(Context context, String name,
			List<String> tags) {
        // Returns null when the agent is disabled or the event cannot be serialized.
        if (AgentConfigHelper.agentIsEnabled(context)) {
            try {
                AgentTimedEvent myEvent = new AgentTimedEvent(AgentConfigIOHelper.loadConfig(context),
                        name, tags, AgentEnvironmentHelper.getGPS(context));
                JSONObject myEvents = AgentEventsIOHelper.loadActiveTimedEvents(context);
                // Active timed events are keyed by uuid, so endTimedEvent can look them up
                // directly.
                myEvents.put(myEvent.getUuid(), myEvent);
                AgentEventsIOHelper.writeActiveTimedEvents(context, myEvents);
                return myEvent.getUuid();
            } catch (JSONException e) {
                // fail silently
            }
        }
        return null;
	}

	/**
	 * Clears generic and finished events for the current session only; active timed events are
	 * kept.
	 */
	public static void clearEvents(Context context) {
		Log.d("EA", "Clearing out events");
		JSONArray myEvents = new JSONArray();
		AgentEventsIOHelper.writeGenericEvents(context, myEvents);
		AgentEventsIOHelper.writeFinishedEvents(context, myEvents);
	}

	/**
	 * Store an event for the current session, expanding the properties
	 * 
	 * @param context
	 *            The application context
	 * @param name
	 *            A string describing the name of the event
	 * @param tags
	 *            A list of string describing additional tags
	 * @param properties
	 *            A dictionary of additional properties for this event
	 */
	public static void sendEvent(Context context, String name,
			List<String> tags, Map<String, String> properties) {
		if (AgentConfigHelper.agentIsEnabled(context)) {
			try {
				AgentEvent myEvent = null;
				// Null properties use the constructor without properties.
				if (properties != null) {
					myEvent = new AgentEvent(AgentConfigIOHelper
							.loadConfig(context), name, tags, properties,
							AgentEnvironmentHelper.getGPS(context));
				} else {
					myEvent = new AgentEvent(AgentConfigIOHelper
							.loadConfig(context), name, tags, AgentEnvironmentHelper.getGPS(context));
				}
				// Appends to the current session's list, so each call rereads and rewrites the
				// whole file.
				JSONArray buff = AgentEventsIOHelper.loadGenericEvents(context,
						AgentSessionIOHelper.loadCurrentSessionStartID(context));
				buff.put(myEvent);
				AgentEventsIOHelper.writeGenericEvents(context, buff);

			} catch (JSONException e) {
				// fail silently
			}
		}
	}
}
