package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers over the stored agent configuration.
 */
class AgentConfigHelper {

	/**
	 * Default configuration endpoint; a configured endpoint replaces it.
	 */
	static String EmbeddedAgent_API_URL = "http://localhost:8047/";

	/**
	 * The agent is enabled once an app id is stored, unless the server said agent_enabled false.
	 */
	public static boolean agentIsEnabled(Context context) {
		Map<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		// loadConfig never returns null, so only a missing app id needs checking.
		if (config.get(1) == null) {
			return false;
		}
		// Compared case-insensitively: "FALSE" disables, while a missing or any other value leaves
		// the agent enabled.
		return !"false".equalsIgnoreCase(config.get(5));
	}

	/**
	 * Starts AgentConfigService's update; the service itself checks the update frequency.
	 */
	public static void checkForConfigUpdates(Context context) {
		Intent intent = new Intent(context, AgentConfigService.class);
		intent.putExtra("update", true);
		// Returns at once; the update happens when the service handles the intent.
		context.startService(intent);
	}

	/**
	 * Returns the stored item under key in the named group, or null.
	 */
	public static JSONObject getConfigGroupItem(String group, String key) {
		// Reads through EmbeddedAgent's stored context, which must already be set.
		JSONObject configGroup = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), group);
		if (configGroup == null) {
			return null;
		}
		// Also null when the key holds a value that is not an object.
		return configGroup.optJSONObject(key);
	}

	/**
	 * The server clock's offset in seconds (key 12), 0 when absent or unparsable.
	 */
	public static long getSafeEpochOffset(Map<Integer, String> config) {
		try {
			// parseLong(null) throws too, so a missing key 12 gives 0; "-3" gives -3.
			return Long.parseLong(config.get(12));
		} catch (Exception e) {
			return 0;
		}
	}
}
