/*
 * Forwards resume, pause and upload requests to AgentSessionService as start-service intents
 * tagged with a "type" extra, but only when the agent is enabled. It also holds broadcast action
 * names, a delay constant and UUID generation.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

class AgentSessionHelper {

	public static final String SESSION_BROADCAST_ACTION = "com.sylefen.embeddedagent.SESSIONS_UPDATED";
	
	public static final long SESSION_ACTIVITY_DELAY = 5000; // 5 seconds
	
	public static final String LOGGING_BROADCAST_ACTION = "com.sylefen.embeddedagent.LOGGING_UPDATED";
	
	public static void onResumeSessionCheck(Context context) {
		if (AgentConfigHelper.agentIsEnabled(context)) {
			Intent sessionService = new Intent(context, AgentSessionService.class);
			// The service tells the three requests apart by the value of the "type" extra.
			sessionService.putExtra("type", "resume");
			context.startService(sessionService);
		}
	}

	public static void onPauseSessionCheck(Context context) {
		if (AgentConfigHelper.agentIsEnabled(context)) {

			Intent sessionService = new Intent(context, AgentSessionService.class);
			sessionService.putExtra("type", "pause");
			context.startService(sessionService);
		}
	}

	public static void uploadSessionData(Context context) {
		// The log line runs before the enabled check, so it appears even when no upload is
		// started.
		Log.d("EA", "in uploadSessionData, calling the AgentSessionService with upload task");
	
		if (AgentConfigHelper.agentIsEnabled(context)) {
			Intent sessionService = new Intent(context, AgentSessionService.class);
			sessionService.putExtra("type", "upload");
			
			context.startService(sessionService);
		}
	}
	
	/**
	 * Generates a pretty guaranteed unique UUID.
	 * 
	 * @return A String representation of the UUID
	 */
	public static String generateUUID() {
		// Uses a random (version 4) UUID formatted as a 36-character string.
		return UUID.randomUUID().toString();
	}
}
