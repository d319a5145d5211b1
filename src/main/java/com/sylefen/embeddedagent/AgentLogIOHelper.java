/*
 * Stores log arrays as JSON strings and reads them back per session, and keeps a marker file for
 * an unhandled-exception flag. Writes go to the current session's directory, or to the app-wide
 * file of the same name when no session ID is known. Only writes of the regular log file broadcast
 * LOGGING_BROADCAST_ACTION; private log writes send no broadcast. Loads return an empty array for
 * a null session, a missing file or unparsable content.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;

class AgentLogIOHelper extends AgentIOHelper {
	/**
	 * file name of the unhandled-exception marker
	 */
	private static final String EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED = "EmbeddedAgentHasCaughtUnhandled";

	/**
	 * file name of the private logs
	 */
	private static final String EMBEDDED_AGENT_PRIVATE_LOGS = "EmbeddedAgentPrivateLogs";

	/**
	 * file name of the logs
	 */
	private static final String EMBEDDED_AGENT_LOGS = "EmbeddedAgentLogs";

	public static void writePrivateLogs(Context context, JSONArray logs) {
		write(context, logs, EMBEDDED_AGENT_PRIVATE_LOGS);
	}
	
	public static void writeLogs(Context context, JSONArray logs) {
		write(context, logs, EMBEDDED_AGENT_LOGS);
		// The broadcast is sent after the write, so receivers that reload will see the new logs.
		doIntent(context);
	}
	
	private static void write(Context context, JSONArray logs, String logFile) {
		String start_id = AgentSessionIOHelper.loadCurrentSessionStartID(context);
		if(start_id != null) {
			writeObjectForSession(context, start_id, logFile, logs.toString());
		} else {
			writeObject(context, logFile, logs.toString());
		}
	}
	
	public static JSONArray loadPrivateLogs(Context context, String start_id) {
		return load(context, start_id, EMBEDDED_AGENT_PRIVATE_LOGS);
	}
	
	public static JSONArray loadLogs(Context context, String start_id) {
		return load(context, start_id, EMBEDDED_AGENT_LOGS);
	}

	/**
	 * Reads the logs of whichever session is current at call time.
	 */
	public static JSONArray loadLogs(Context context) {
		return load(context, AgentSessionIOHelper.loadCurrentSessionStartID(context), EMBEDDED_AGENT_LOGS);
	}
	
	private static JSONArray load(Context context, String start_id, String filename) {
		try {
			// A null from loadObjectForSession makes the JSONArray constructor throw, and the
			// catch turns that into an empty array.
			return new JSONArray((String) loadObjectForSession(context,
					start_id, filename));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static void doIntent(Context context) {
		context.sendBroadcast(getIntent());
	}

	private static Intent getIntent() {
		Intent intent = new Intent();
		intent.setAction(AgentSessionHelper.LOGGING_BROADCAST_ACTION);
		return intent;
	}

	public static boolean hasCaughtUnhandled(Context context) {
		try {
			// The flag is true only when some object is stored. A missing, empty or unreadable
			// file makes loadObject return null, which reads as false.
			return (String) loadObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static void setHasCaughtUnhandled(Context context, boolean value) {
		if (value) {
			// The stored value is never inspected; only its presence sets the flag.
			writeObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED, "yes");
		} else {
			// deleteFile returns false when the file is absent, and that result is ignored.
			context.deleteFile(EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED);
		}

	}
	
	/**
	 * Deletes both log files from the given session's directory; getDir creates the directory if
	 * it is missing, and failed deletes are ignored.
	 */
	public static void clearLogsForSession(Context context, String session_start_id) {
			try {
				Log.d("EA", "Clearing logs for session: " + session_start_id);
				File dir = context.getDir(session_start_id, Context.MODE_PRIVATE);
				File logs = new File(dir, EMBEDDED_AGENT_LOGS);
				File privateLogs = new File(dir, EMBEDDED_AGENT_PRIVATE_LOGS);
				
				logs.delete();
				privateLogs.delete();
			} catch(Exception e) {
				Log.d("EA", "Exception deleting log files");
			}
	}
}
