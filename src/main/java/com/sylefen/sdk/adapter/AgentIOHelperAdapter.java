package com.sylefen.sdk.adapter;

import android.content.Context;

import com.sylefen.embeddedagent.AgentIOHelper;

/**
 * Hands the sdk packages the agent's file storage for one context.
 */
public class AgentIOHelperAdapter {

	private final Context context;

	public AgentIOHelperAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The name is passed on unchanged; ConfigurationItem builds it from the id and updated_at.
	 */
	public void writeFile(String name, byte[] data) {
		AgentIOHelper.writeFile(context, name, data);
	}
}
