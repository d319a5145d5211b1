/*
 * Value object filled once from a version_management JSON object by manufacture. It has no
 * setters.
 */
package com.sylefen.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app version the server wants running, from the agent config's version_management.
 */
public class ActiveBuild {

	private String activeVersion;
	private String fileURL;
	private String message;
	private int ignoreUpgradeLimit;

	/**
	 * Throws JSONException if any of the four keys is missing or ignore_upgrade_limit can't be
	 * read as an int, so no half-filled object is returned.
	 */
	public static ActiveBuild manufacture(JSONObject versionManagement) throws JSONException {
		ActiveBuild activeBuild = new ActiveBuild();
		activeBuild.activeVersion = versionManagement.getString("active_version");
		activeBuild.fileURL = versionManagement.getString("file_url");
		activeBuild.message = versionManagement.getString("message");
		activeBuild.ignoreUpgradeLimit = versionManagement.getInt("ignore_upgrade_limit");
		return activeBuild;
	}

	public String getActiveVersion() {
		return activeVersion;
	}

	public String getFileURL() {
		return fileURL;
	}

	public String getMessage() {
		return message;
	}

	public int getIgnoreUpgradeLimit() {
		return ignoreUpgradeLimit;
	}
}
