/*
 * Sends the agent's three configuration calls to the endpoint stored under key 13:
 * makeInitialRequest POSTs a new agent, makeUpdateRequest PUTs to the agent id stored under key 6,
 * and makeConfigGroupRequest GETs one group by id. The two agent calls send the same body from
 * agentBody. Every call passes through data, so callers see null for any response that
 * isSuccessResponse rejects.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the configuration endpoint (key 13). Each returns the "data" object of a 200
 * answer, else null.
 */
class AgentConfigConnection extends AgentConnection {

	public static JSONObject makeInitialRequest(Context context, HashMap<Integer, String> config) {
		// The path is the endpoint plus "agents", so key 13 must end with a slash.
		return data(buildPostRequest(config.get(13) + "agents", JSONToEntity(agentBody(context, config))));
	}

	public static JSONObject makeUpdateRequest(Context context, HashMap<Integer, String> config) {
		// Key 6 must already hold the agent id that this PUT updates.
		return data(buildPutRequest(config.get(13) + "agents/" + config.get(6), JSONToEntity(agentBody(context, config))));
	}

	public static JSONObject makeConfigGroupRequest(HashMap<Integer, String> config, String id) {
		return data(new HttpGet(config.get(13) + "configuration_groups/" + id));
	}

	private static JSONObject data(HttpUriRequest request) {
		HttpResponse response = makeConnection(request);
		return isSuccessResponse(response) ? responseToJSON(response) : null;
	}

	private static JSONObject agentBody(Context context, HashMap<Integer, String> config) {
		JSONObject body = new JSONObject();
		try {
			body.put("app_id", config.get(1));
			body.put(EmbeddedAgent.API_VERSION_KEY, EmbeddedAgent.API_VERSION);
			body.put("app_version", AgentEnvironmentHelper.getAppVersion(context));
			body.put("environment", config.get(17));
			// The device id is sent only when key 4 is exactly "true". Any other value, or none,
			// leaves the field out.
			if ("true".equals(config.get(4))) {
				body.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
		} catch (JSONException e) {
			// A failed put leaves only the fields added before it, and that partial body is still
			// sent.
			Log.w("EA", "Normal behavior: Exception caught trying agentBody", e);
		}
		return body;
	}
}
