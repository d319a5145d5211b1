package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes entries into the current session's logs; they go up as "logs" with the session.
 */
public class EmbeddedAgentLogger {

	/**
	 * Logs a failure that should never happen, with the throwable's trace.
	 */
	public static void wtf(String message, Throwable throwable) {
		// Any failure below, including a missing context, is only logged; the caller never sees an
		// exception.
		Context context = EmbeddedAgent.getContext();
		try {
			if (!AgentConfigHelper.agentIsEnabled(context)) {
				return;
			}
			JSONObject entry = new JSONObject();
			entry.put("level", "wtf");
			entry.put("message", message);
			entry.put("stack", Log.getStackTraceString(throwable));
			// Seconds on the server's clock, as in AgentEvent's start_time.
			entry.put("time", System.currentTimeMillis() / 1000
					+ AgentConfigHelper.getSafeEpochOffset(AgentConfigIOHelper.loadConfig(context)));
			JSONArray logs = AgentLogIOHelper.loadLogs(context);
			logs.put(entry);
			AgentLogIOHelper.writeLogs(context, logs);
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying wtf", e);
		}
	}
}
