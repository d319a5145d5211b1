package com.sylefen.sdk.json;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a configuration group from the server into the local form that
 * EmbeddedAgent.configuration*ForKey read: {key: {"id", "type", "value", "updated_at"}}.
 */
public class ConfigurationItem {

	private final JSONObject group;
	private AgentIOHelperAdapter adapter;

	public ConfigurationItem(JSONObject group) {
		this.group = group;
	}

	public void setAgentIOHelperAdapter(AgentIOHelperAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * A File item's file is downloaded and stored under the name that
	 * EmbeddedAgent.configurationFileForKey looks for.
	 */
	public JSONObject convertToLocalConfiguration() throws JSONException {
		JSONObject local = new JSONObject();
		JSONArray items = group.getJSONArray("configuration_items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject localItem = new JSONObject();
			// get throws on a missing field, so one incomplete item aborts the whole group.
			localItem.put("id", item.get("id"));
			localItem.put("type", item.get("type"));
			localItem.put("value", item.get("value"));
			localItem.put("updated_at", item.get("updated_at"));
			// A later item with the same key replaces the earlier one.
			local.put(item.getString("key"), localItem);

			// Without an adapter nothing is downloaded, but the item is still listed.
			if ("File".equals(item.getString("type")) && adapter != null) {
				byte[] file = new ConfigurationHelper().downloadFileToBytes(item.getString("value"));
				if (file != null) {
					// "yyyy-MM-dd HH:mm:ss UTC" becomes "MM-dd_HH:mm:ss", which is appended to the
					// id to name the file.
					String updatedAt = item.getString("updated_at").substring(5, 19).replace(" ", "_");
					adapter.writeFile(item.getString("id") + updatedAt, file);
				}
			}
		}
		return local;
	}
}
