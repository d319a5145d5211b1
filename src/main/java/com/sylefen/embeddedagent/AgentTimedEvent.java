package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>JSONObject</code> wrapper class for timed events
 */
class AgentTimedEvent extends AgentEvent {

	public AgentTimedEvent(JSONObject json) {
		super(json);
	}

	public AgentTimedEvent(Map<Integer, String> config, String eventName, List<String> labels, double[] gps)
			throws JSONException {
		super(config, eventName, labels, gps);
		// A duration of -1 marks an event that has not been finished.
		put("duration", -1);
	}

	public long getDuration() {
		try {
			return getLong("duration");
		} catch (JSONException e) {
			return -1;
		}
	}

	public void finish(HashMap<Integer, String> config) {
		try {
			long now = System.currentTimeMillis();
			long epochOffset = AgentConfigHelper.getSafeEpochOffset(config);
			// Duration is in seconds, with the start time treated as epoch seconds. Now
			// 1,700,000,123,456 ms, offset 0 and start 1,700,000,100 give 23.
			put("duration", (double) ((now / 1000)+epochOffset - getStartTime()));
		} catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying finish", e);
		}
	}

	public boolean isFinished() {
		// Only the -1 marker means not finished; an event finished within the same second it
		// started has duration 0.
		if (getDuration() >= 0) {
			return true;
		}
		return false;
	}
}
