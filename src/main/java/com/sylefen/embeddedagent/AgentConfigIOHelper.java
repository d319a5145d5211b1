/*
 * Keeps the agent's configuration map and its configuration groups in the agent's object storage,
 * each under a fixed name. The list of groups is stored as one JSON array string. Each group's
 * items are stored as a JSON object string under a per-group name. Reads parse these strings back
 * and turn a missing or unreadable value into an empty array or null instead of throwing.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the agent configuration and the configuration groups.
 */
class AgentConfigIOHelper extends AgentIOHelper {

	private static final String EMBEDDED_AGENT_CONFIG = "EmbeddedAgentConfig";
	private static final String EMBEDDED_AGENT_CONFIG_GROUPS = "EmbeddedAgentConfigGroups";
	/**
	 * The group's name is appended to this prefix, so group "Limits" is stored under
	 * "EmbeddedAgentConfigGroup_Limits".
	 */
	private static final String EMBEDDED_AGENT_CONFIG_GROUP = "EmbeddedAgentConfigGroup_";

	/**
	 * Never null: an empty map when nothing is stored.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<Integer, String> loadConfig(Context context) {
		// Unchecked cast: the types of the entries are checked only when a caller reads them.
		HashMap<Integer, String> config = (HashMap<Integer, String>) loadObject(context, EMBEDDED_AGENT_CONFIG);
		return (config == null) ? new HashMap<Integer, String>() : config;
	}

	public static void writeConfig(Context context, HashMap<Integer, String> config) {
		writeObject(context, EMBEDDED_AGENT_CONFIG, config);
	}

	/**
	 * Null for a group that is not stored.
	 */
	public static JSONObject loadConfigGroup(Context context, String name) {
		// A failed cast or parse gives null, the same answer as for a group that was never stored.
		try {
			String data = (String) loadObject(context, EMBEDDED_AGENT_CONFIG_GROUP + name);
			return (data == null) ? null : new JSONObject(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeConfigGroup(Context context, JSONObject items, String name) {
		writeObject(context, EMBEDDED_AGENT_CONFIG_GROUP + name, items.toString());
	}

	/**
	 * Never null: an empty array when nothing is stored.
	 */
	public static JSONArray loadConfigGroups(Context context) {
		// A failed cast or parse falls back to an empty array, the same as when nothing is stored.
		try {
			String data = (String) loadObject(context, EMBEDDED_AGENT_CONFIG_GROUPS);
			return (data == null) ? new JSONArray() : new JSONArray(data);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	public static void writeConfigGroups(Context context, JSONArray groups) {
		writeObject(context, EMBEDDED_AGENT_CONFIG_GROUPS, groups.toString());
	}
}
