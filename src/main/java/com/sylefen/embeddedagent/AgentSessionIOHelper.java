/*
 * Stores session bookkeeping through the inherited writeObject/loadObject under fixed keys: start
 * and end times in milliseconds, the current session id, and the queue of finished sessions. It
 * also creates and removes a private directory named after each session id. Each loader turns a
 * NullPointerException from loading into null, which the session service reads as nothing stored
 * yet.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Queue;

class AgentSessionIOHelper extends AgentIOHelper {

	// Session data in IO
	public static void writeSessionEnd(Context context, long sessionEnd) {
		AgentSessionIOHelper.writeObject(context, "EmbeddedAgentsession_end", sessionEnd);
	}

	public static Long loadSessionEnd(Context context) {
		try {
			return (Long) AgentSessionIOHelper.loadObject(context, "EmbeddedAgentsession_end");
		}
		catch (NullPointerException e) {
			return null;
		}
	}

	public static void writeSessionStart(Context context, long lastSessionStart) {
		AgentSessionIOHelper.writeObject(context, "EmbeddedAgentsession_start",	lastSessionStart);
	}
	
	public static Long loadSessionStart(Context context) {
		try {
			return (Long) AgentSessionIOHelper.loadObject(context, "EmbeddedAgentsession_start");
		}
		catch (NullPointerException e) {
			return null;
		}
	}

	public static void writeCurrentSessionID(Context context, String UUID) {
		AgentSessionIOHelper.writeObject(context, "EmbeddedAgentcurrent_session_id", UUID);
	}
	
	public static String loadCurrentSessionStartID(Context context) {
		try {
			return (String) AgentSessionIOHelper.loadObject(context, "EmbeddedAgentcurrent_session_id");
		}
		catch (NullPointerException e) {
			return null;
		}
	}
	
	public static void writeSessions(Context context, Queue<AgentSession> sessions) {
		AgentSessionIOHelper.writeObject(context,"EmbeddedAgentsessions", sessions);
		Intent sessionsUpdated = new Intent();
		// The broadcast fires after every write, even when the queue is now empty after an upload.
		sessionsUpdated.setAction(AgentSessionHelper.SESSION_BROADCAST_ACTION);
		context.sendBroadcast(sessionsUpdated);
	}

	public static Queue<AgentSession> loadSessions(Context context) {
		try {
			// Unchecked cast: a stored object of another type throws ClassCastException, which is
			// not caught here.
			return (Queue<AgentSession>) AgentSessionIOHelper
					.loadObject(context, "EmbeddedAgentsessions");
		}
		catch (NullPointerException e) {
			return null;
		}
	}

	public static void prepSessionDir(Context context, String UUID) {
		try { 
			// getDir creates the directory if it does not exist yet, so calling this is enough to
			// prepare it.
			context.getDir(UUID, Context.MODE_PRIVATE);
		}
		catch (Exception e) {
			Log.d("EA", "Could not create directory " + UUID + " for session");
		}
	}
	
	public static void removeDirectoryForSession(Context context, String sessionUUID) {
		try { 
			Log.d("EA", "Deleting Session Directory " + sessionUUID);
			// File.delete removes only an empty directory, so the session's logs and events must
			// be cleared first, as cleanupSession does.
			context.getDir(sessionUUID, Context.MODE_PRIVATE).delete();
		}
		catch (Exception e) {
			Log.d("EA", "Could not delete session directory");
		}
	}

}
