package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;

/**
 * Log operations bound to one context.
 */
class AgentLogHelper {

    private Context context;

    AgentLogHelper(Context context) {
        this.context = context;
    }

    /**
     * Loads the config dictionary and calls pushLogs(config dictionary)
     */
    void pushLogs() {
        Map<Integer, String> configDict = AgentConfigIOHelper.loadConfig(context);
        pushLogs(configDict);
    }

    /**
     * Intentionally does nothing with the config.
     */
    void pushLogs(Map<Integer, String> configDict) {

    }

    /**
     * Clears the logs and private logs in persistent storage.
     * @param configDict
     */
    void clearLogs(Map<Integer, String> configDict) {
        Log.d("EA", "Clearing logs");
        JSONArray myLogs = new JSONArray();
        AgentLogIOHelper.writeLogs(context, myLogs);
        AgentLogIOHelper.writePrivateLogs(context, myLogs);
    }

}
