package com.sylefen.embeddedagent;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;

/**
 * <code>AgentSessionService</code> handles session resume, pause and upload
 * requests.
 */
public class AgentSessionService extends AgentService {
	/**
	 * Dispatches on the "type" extra of the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		// The "type" extra must be set. Only "resume", "pause" and "upload" are handled; any other
		// value is just printed.
		if (intent.getStringExtra( "type" ).equals("resume")) {
			onResumeSessionCheck();
		}
		else if (intent.getStringExtra( "type" ).equals("pause")) {
			onPauseSessionCheck();
		}
		else if (intent.getStringExtra( "type" ).equals("upload")) {
			onUploadSessions();
		}
		else {
			System.out.println("Session Service not provided valid type");
		}
	}

	private void onResumeSessionCheck() {
		// Reset so that the first uncaught exception after this resume is reported again.
		AgentLogIOHelper.setHasCaughtUnhandled(this, false);
		
		Log.d("EA", "onResumeSessionCheck - starting");
		Long currentTime = System.currentTimeMillis();

		Long lastSessionStart = AgentSessionIOHelper.loadSessionStart(this);
		// On first run the resume time is used as the session start.
		if (lastSessionStart == null){
			Log.d("EA", "onResumeSessionCheck - lastSessionStart was null");
			AgentSessionIOHelper.writeSessionStart(this,currentTime);
			lastSessionStart = currentTime;
		}

		String currentSessionUUID = AgentSessionIOHelper.loadCurrentSessionStartID(this);
		if (currentSessionUUID == null) {
			Log.d("EA", "onResumeSessionCheck - currentSessionUUID was null");
			currentSessionUUID = AgentSessionHelper.generateUUID();
			AgentSessionIOHelper.writeCurrentSessionID(this, currentSessionUUID);
			AgentSessionIOHelper.prepSessionDir(this, currentSessionUUID);
			Log.d("EA", "onResumeSessionCheck - created session dir " + currentSessionUUID);
		}
		
		// If the last session ended more than 5 seconds ago, record it as a session
		Long lastSessionEnd = AgentSessionIOHelper.loadSessionEnd(this);
		// A gap of more than 5000 ms since the last pause closes the previous session. A shorter
		// gap continues it under the same UUID and start time. With no stored end time, nothing is
		// closed.
		if (lastSessionEnd != null && currentTime - lastSessionEnd > AgentSessionHelper.SESSION_ACTIVITY_DELAY) {
			Log.d("EA", "onResumeSessionCheck - Creating new session now with ID = " + currentSessionUUID);
			// Create a session with start time, duration
			AgentSession nextSession = new AgentSession();
			// Duration is in whole seconds, truncated: a start of 10,000 ms and an end of 14,999
			// ms give 4.
			nextSession.setDuration((lastSessionEnd-lastSessionStart)/1000);
			nextSession.setStartTime(lastSessionStart);
			long epochOffset = AgentConfigHelper.getSafeEpochOffset(AgentConfigIOHelper.loadConfig(this));
			// Epoch seconds are the start in ms divided by 1000, plus the config offset. For
			// example, 1,000,000 ms with an offset of 50 gives 1,050.
			nextSession.setStartTimeEpochSeconds((lastSessionStart/1000) + epochOffset);
			nextSession.setUuid(currentSessionUUID);
					
			double[] gpsValues = AgentEnvironmentHelper.getGPS(this);
			if (gpsValues != null){
				nextSession.setLocation(gpsValues);
			}
			
			// Sessions shorter than one second are not queued, but the start time and UUID below
			// are still renewed.
			if (nextSession.getDuration() > 0) {
				Log.d("EA", "onResumeSessionCheck - Saving session on disk");
				// Get the stored sessions and add the new session to the queue
				Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);
				if (sessions == null)
					sessions = new LinkedList<AgentSession>();
				sessions.offer(nextSession);
				// Write the queue back to disk
				AgentSessionIOHelper.writeSessions(this,sessions);
			}
	
			// set new start time
			AgentSessionIOHelper.writeSessionStart(this,currentTime);
			
			// set Current Session UUID for new session
			currentSessionUUID = AgentSessionHelper.generateUUID();	
			Log.d("EA", "Next Session UUID will be " + currentSessionUUID);
			AgentSessionIOHelper.writeCurrentSessionID(this,currentSessionUUID);
			
		}

		// try uploading data
		onUploadSessions();	
		
		Log.d("EA", "onResumeSessionCheck - leaving");
	}

	private void onUploadSessions() {
		Log.d("EA", "onUploadSession");

		// Get the instance of the current sessions
		Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);
		HashMap<Integer,String> config = AgentConfigIOHelper.loadConfig(this);
		
		// Try to upload locally cached data
		// If we have successful uploads, delete session data
		boolean successfulUpload = true;
		boolean pushed = false;
		if (sessions != null && config != null) {
			// At this point we know we have sessions to upload
			Log.d("EA", "onUploadSession - there are sessions");
			
			// Uploads oldest first and stops at the first failure. This keeps queue order, and the
			// rest are retried on a later call.
			while (successfulUpload == true && sessions.peek() != null){
				AgentSession currentSession = sessions.peek();
				Log.d("EA", "onResumeSessionCheck - uploading data for session "+ currentSession.getUuid());
				HttpResponse response = AgentSessionConnection.makeSessionRequest(getApplicationContext(),config, currentSession);
				if (AgentConnection.isSuccessResponse(response)) {
					// Local data for the session is removed before the session leaves the queue.
					cleanupSession(config,currentSession.getUuid());
					sessions.poll();
					pushed = true;
				}
				else{
					successfulUpload = false;
				}
			}
			// The queue is written back even when nothing was uploaded, which also sends the
			// update broadcast again.
			AgentSessionIOHelper.writeSessions(this,sessions);
		}
		// Tell the host once when at least one session went up in this run.
		if (pushed) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EmbeddedAgent.LOGS_PUSHED_COMPLETE_BROADCAST));
		}
	}
	
	private void cleanupSession(HashMap<Integer,String> config, String UUID) {
		// Delete all logs for this session
		AgentLogIOHelper.clearLogsForSession(getApplicationContext(), UUID);
		// Delete all events for this session
		AgentEventsIOHelper.clearEventsForSession(getApplicationContext(), UUID);
		// Delete the session dir
		AgentSessionIOHelper.removeDirectoryForSession(getApplicationContext(), UUID);
	}
	
	private void onPauseSessionCheck() {
		// Only the end time is stored here. The next resume check decides whether this pause ended
		// the session.
		AgentSessionIOHelper.writeSessionEnd(this, System.currentTimeMillis());	
	}

}
