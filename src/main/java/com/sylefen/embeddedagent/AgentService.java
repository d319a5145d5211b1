package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

/**
 * Base of the agent's services: makes sure EmbeddedAgent has a context before a service reads it.
 */
public class AgentService extends IntentService {

	public AgentService() {
		super("AgentService");
	}

	/**
	 * Runs on the IntentService worker thread; an existing context is kept, and only a missing one
	 * is filled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (EmbeddedAgent.getContext() == null) {
			EmbeddedAgent.setContext(getApplicationContext());
		}
	}
}
