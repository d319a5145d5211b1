/*
 * Builds a JSON upload body for one session and posts it. buildEntity combines the session
 * metadata with the logs, private logs, generic events and finished timed events loaded from
 * storage under the session's UUID. makeSessionRequest sends that body in a POST request to a URL
 * built from two config entries. Collections that are empty are left out of the body.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class AgentSessionConnection extends AgentConnection {

	private static HttpEntity buildEntity(Context context, AgentSession session) {
		JSONObject jsonReturn = new JSONObject();
		JSONObject jsonSession = new JSONObject();
		try {
			// The session UUID is also the start ID that keys the per-session storage directory,
			// so it selects which stored logs and events are included.
			String start_id = session.getUuid();

			// All session fields are sent as strings, including the numeric duration and epoch
			// seconds.
			jsonSession.put("duration", String.valueOf(session.getDuration()));
			jsonSession.put("start_time_epoch", Long.toString(session.getStartTimeEpochSeconds()));
			jsonSession.put("uuid", session.getUuid());
			double[] location = session.getLocation();
			// Index 0 is sent as latitude and index 1 as longitude; both are omitted when no
			// location is known.
			if (location != null) {
				jsonSession.put("location_lat", String.valueOf(location[0]));
				jsonSession.put("location_long", String.valueOf(location[1]));
			}
			jsonReturn.put("session", jsonSession);
			JSONArray jsonLogs = AgentLogIOHelper.loadLogs(context, start_id);
			// The loaders return an empty array rather than null, so the length check is what
			// keeps empty sections out of the body.
			if (jsonLogs != null && jsonLogs.length() > 0) {
				jsonReturn.put("logs", jsonLogs);
			}
			JSONArray jsonPrivateLogs = AgentLogIOHelper.loadPrivateLogs(context, start_id);
			if (jsonPrivateLogs != null && jsonPrivateLogs.length() > 0) {
				jsonReturn.put("app47logs", jsonPrivateLogs);
			}

			JSONArray jsonEvents = AgentEventsIOHelper.loadGenericEvents(context, start_id);
			if (jsonEvents != null && jsonEvents.length() > 0) {
				Log.d("EA", "adding Generic Events" + jsonEvents.toString());
				jsonReturn.put("events", jsonEvents);
			}

			JSONArray jsonTimedEvents = AgentEventsIOHelper.loadFinishedEvents(
					context, start_id);
			if (jsonTimedEvents != null && jsonTimedEvents.length() > 0) {
				jsonReturn.put("timedevents", jsonTimedEvents);
			}
			Log.d("EA", "jsonReturn: " + jsonReturn.toString());

			// The body is encoded as UTF-8; StringEntity can throw for an unsupported encoding,
			// and the catch below turns that into null.
			return new StringEntity(jsonReturn.toString(), "UTF-8");
		} catch (Exception e) {
			// no entity can be built
		}
		// Any failure while building yields null, and that null is passed on as the entity of the
		// post request.
		return null;
	}

	public static HttpResponse makeSessionRequest(Context context, HashMap<Integer, String> config, AgentSession session) {
		Log.d("EA", "Sending session data");
		// The URL is config 9 followed by "bulk/" and config 6, with no separator added: for
		// example "base/" and "K" give "base/bulk/K", so config 9 must end with a slash.
		String url = config.get(9) + "bulk/" + config.get(6);
		Log.d("EA", "URL for Session: " + url);
		return AgentConnection.makeConnection(AgentConnection.buildPostRequest(url, buildEntity(context, session)));
	}
}
