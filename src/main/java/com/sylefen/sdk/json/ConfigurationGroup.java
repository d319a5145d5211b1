package com.sylefen.sdk.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A configuration group as the agent config lists it: {"id", "updated_at"}.
 */
public class ConfigurationGroup {

	private final JSONObject group;

	public ConfigurationGroup(JSONObject group) {
		this.group = group;
	}

	/**
	 * Expired when no cached group has this id, or its updated_at differs.
	 */
	public boolean hasGroupExpired(JSONArray oldGroups) {
		JSONObject oldGroup = findIn(oldGroups);
		// updated_at is compared as exact text; a value missing on both sides counts as equal.
		return oldGroup == null || !group.optString("updated_at").equals(oldGroup.optString("updated_at"));
	}

	/**
	 * The cached group with this group's id, or null when there is none.
	 */
	public JSONObject findIn(JSONArray oldGroups) {
		// optString turns a numeric id 1 into "1", so numeric and string ids match. Entries that
		// are not objects are skipped.
		String id = group.optString("id");
		for (int i = 0; i < oldGroups.length(); i++) {
			JSONObject oldGroup = oldGroups.optJSONObject(i);
			if (oldGroup != null && id.equals(oldGroup.optString("id"))) {
				return oldGroup;
			}
		}
		return null;
	}
}
