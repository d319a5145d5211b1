/*
 * Builds and refreshes the agent's cached configuration, a map keyed by small integers, and acts
 * on it. onHandleIntent first seeds the map, either from an app id and options passed in the
 * intent or from string resources in the host package, and stores it through AgentConfigIOHelper.
 * When the "update" extra is true, it reloads the stored map and passes it to updateConfig.
 * updateConfig asks the config server for settings when the device is marked disabled or the
 * update interval has passed, then stores the reply and fetches any named configuration groups. It
 * then either posts a notification and kills the process for a disabled device or shows a
 * throttled upgrade prompt, and otherwise ends with a local broadcast.
 */
package com.sylefen.embeddedagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;
import com.sylefen.sdk.json.ConfigurationGroup;
import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.json.ConfigurationItem;
import com.sylefen.sdk.util.ActiveBuild;
import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for Agent configuration object
 */
public class AgentConfigService extends AgentService{
    /**
     * An appID extra takes precedence over resources, and the two setup paths are exclusive;
     * either one writes the map before any update step reads it back.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // A missing extra gives null, which selects the resource path below.
        String app_id = intent.getStringExtra("appID");

        Context agentApplicationContext = EmbeddedAgent.getContext();
        String appVersion = AgentEnvironmentHelper.getAppVersion(agentApplicationContext);
        Log.i("EA", "App47 SDK version " + EmbeddedAgent.EMBEDDED_AGENT_VERSION
                +" App version: "+appVersion+" SDK_INT: "+String.valueOf(Build.VERSION.SDK_INT));

        if (app_id != null) {
            Log.d("EA", "Configuring with defaults");


            HashMap<String, String> options = getOptions(intent);
            setupConfigWithDefaults(app_id, options);


        } else {
            Log.d("EA", "Loading from resources");


            setupConfigFromResources();
        }

        // Without the "update" extra only the stored map is refreshed and no server request is
        // made.
        boolean updateConfig = intent.getBooleanExtra("update", false);

        if (updateConfig) {
            Log.d("EA", "Updating config");
            // The map is reloaded from storage instead of reusing the setup map, so it reflects
            // what the setup step just wrote.
            HashMap<Integer, String> configHash = AgentConfigIOHelper.loadConfig(this);
            // Background update will check frequency and such, reuse it here
            updateConfig(configHash);
        }

    }

    /**
     * A missing extra yields null, which setupConfigWithDefaults treats as no options at all.
     */
    private HashMap<String, String> getOptions(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra("options");

    }

    /**
     * Returns the caller's original string, not a reformatted float, when it parses to a value
     * above zero. For example "0.5" stays "0.5", while "0", "-2", "abc" or null all give the
     * default, the last two through the caught exception.
     */
    private String getPositiveFloat(String valueString, String defaultValue) {
        Float valueFloat;
        try {
            valueFloat = Float.parseFloat(valueString);

            if (valueFloat <= 0) {
                return defaultValue;
            } else {
                return valueString;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A key of zero is what getIdentifier returns for a resource that does not exist, so the
     * default is used then and on any lookup failure.
     */
    private String getResourceFloat(Resources resources,int key, String defaultValue) {
        if ( key != 0) {
            try {
                return getPositiveFloat(resources.getString(key), defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Layers EmbeddedAgent_* string resources onto the stored map. If there is no application id
     * resource it returns before writing, so the stored map is left exactly as it was.
     */
    public void setupConfigFromResources(){

        // Store the options for this app in cache
        HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);

        String package_name = getPackageName();
        Resources resources = getResources();

        int app_id_resource = resources.getIdentifier("EmbeddedAgent_applicationID", "string", package_name);

        // Key 1 holds the app id that populateConfigWithDefaults later compares against to detect
        // an app switch.
        if ( app_id_resource != 0) {
            config.put(1, resources.getString(app_id_resource));
        } else {
            // This means no app_id was provided, we can not proceed
            Log.d("EA", "Leaving setupConfigFromResources, awaiting onResume to cause update");
            return;
        }

        // checkUpdateTime multiplies this value by the milliseconds in a day, so the default ".1"
        // means 0.1 × 86,400,000 = 8,640,000 ms, or 2.4 hours between server updates.
        config.put(2, getResourceFloat(resources,resources.getIdentifier("EmbeddedAgent_configurationUpdateFrequency", "string", package_name),".1"));

        // Falls back to "10" when the resource is absent, not above zero or not a number.
        config.put(3, getResourceFloat(resources,resources.getIdentifier("EmbeddedAgent_delayDataUploadInterval", "string", package_name), "10"));

        int actual_device_flag = resources.getIdentifier("EmbeddedAgent_sendActualDeviceIdentifier", "string", package_name);


        // The flag is stored as the raw resource text with no check that it is "true" or "false".
        if ( actual_device_flag != 0) {
            config.put(4, resources.getString(actual_device_flag));
        } else{
            // set the defaults

            config.put(4, "false");
          }


        int server_url_resource = resources.getIdentifier("EmbeddedAgent_configurationEndpoint", "string", package_name);


        if ( server_url_resource != 0) {

            String server_url = resources.getString(server_url_resource);
            // Guarantees the stored base URL ends in a slash, so a value ending in "api" becomes
            // "api/" and request paths can be appended directly.
            if (!server_url.endsWith("/")) {
                server_url += "/";
            }
            Log.i("EA", "Agent will use the following URL going forward: " + server_url);
            // Sets the static field as well as the map, so code in this process that reads
            // AgentConfigHelper directly also uses the resource endpoint.
            AgentConfigHelper.EmbeddedAgent_API_URL = server_url;
            // store this in the config cache
            config.put(13, server_url);

        } else {
            // Without an endpoint resource, whatever the static field currently holds is cached
            // instead.
            handleDefaultURL(config);
        }

        // Only whether an allowed_udids array resource exists matters; its contents are not read.
        // Its presence marks the environment "Test", otherwise "Production".
        int allowed_udids_resource = resources.getIdentifier("allowed_udids", "array", package_name);
        if ( allowed_udids_resource != 0 ) {
            config.put(17, "Test");
        } else {
            config.put(17, "Production");
        }

        AgentConfigIOHelper.writeConfig(this, config);

        Log.d("EA", "Leaving setupConfigFromResources, awaiting onResume to cause update");
        return;

    }

    /**
     * Copies the current static URL into key 13 without changing the static field itself.
     */
    private void handleDefaultURL(HashMap<Integer, String> config) {
        Log.i("EA", "Agent did not find URL in provided resource file, using default URL: " + AgentConfigHelper.EmbeddedAgent_API_URL);
        config.put(13, AgentConfigHelper.EmbeddedAgent_API_URL);
    }

    /**
     * Resets the core settings to their defaults through populateConfigWithDefaults and then
     * overrides them with any options given. A custom endpoint here is stored only in the map, not
     * in AgentConfigHelper's static field. When options is null, key 13 keeps whatever value was
     * cached.
     */
    public void setupConfigWithDefaults(String app_id,HashMap<String,String> options){

        HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);
        // The cast holds because populateConfigWithDefaults mutates and returns the same HashMap
        // that loadConfig produced.
        config = (HashMap<Integer, String>) populateConfigWithDefaults(app_id, config);

        // Store the options for this app in cache

        if (options != null) {
            if (options.containsKey("ConfigurationUpdateFrequency")) {
                String valueString = options.get("ConfigurationUpdateFrequency");
                config.put(2, getPositiveFloat(valueString, ".1"));
            }

            if (options.containsKey("DelayDataUploadInterval")) {
                String valueString = options.get("DelayDataUploadInterval");
                config.put(3, getPositiveFloat(valueString, "10"));
            }

            // Stored as given, without validation.
            if (options.containsKey("SendActualDeviceIdentifier")) {
                String valueString = options.get("SendActualDeviceIdentifier");
                config.put(4, valueString);
            }

            // When options are present but carry no endpoint, key 13 is reset to the default URL,
            // replacing any endpoint cached earlier.
            if (options.containsKey("ConfigurationEndpoint")) {
                String server_url = options.get("ConfigurationEndpoint");
                if (!server_url.endsWith("/")) {
                    server_url += "/";
                }
                Log.i("EA", "Agent will use the following URL going forward: " + server_url);
                config.put(13,server_url );
            } else {
                // Set the default URL
                handleDefaultURL(config);
            }
        }

        Log.d("EA", config.toString());
        AgentConfigIOHelper.writeConfig(this, config);
        Log.d("EA", "Leaving setupConfigWithDefaults, awaiting onResume to cause update");

    }

    /**
     * Mutates and returns the map passed in. When a different app id was cached, the old app's
     * agent id is recorded and key 0, the last update time, is cleared, so checkUpdateTime will
     * request new settings on the next update. Frequency, upload interval, identifier flag and
     * environment are overwritten on every call, while the log level is set only if none is
     * cached.
     */
    protected Map<Integer, String> populateConfigWithDefaults(String app_id, Map<Integer, String> config)  {

        String cachedAppId = config.get(1);
        if (cachedAppId != null && !cachedAppId.equals(app_id)) {
            // We know we have a new app id
            // try to get what was in the cache.
            // Store it in the previous app agent ids
            handleAppIdSwitch(cachedAppId, config, app_id);

            // Clearing the last update time ensures a new config request is made
            config.put(0, null);
        }
        // Otherwise this is our first time running or we just plainly are not gonna switch apps

        config.put(1, app_id);
        // These defaults replace cached values each time, which is why setupConfigWithDefaults
        // applies its options only after this call.
        config.put(2, ".1");
        config.put(3, "10");
        config.put(4, "false");
        config.put(17, "Production");
        // A log level the server sent earlier survives a restart of setup.
        if (config.get(7) == null) {
            // If agent log level is not set yet, then go ahead and set it to error
            config.put(7, "error");
        }

        return config;
    }

    /**
     * Appends the outgoing app id and its agent id to the JSON history kept in key 23, and
     * restores a previously recorded agent id for the incoming app into key 6. If the incoming app
     * has no recorded agent id, the has-run flag is reset through AgentIOHelper. Nothing changes
     * when no agent id is cached, and a JSONException leaves key 23 untouched.
     */
    private void handleAppIdSwitch(String cachedAppId, Map<Integer, String> config, String app_id) {
        try {

            JSONObject prevAppToAgentIds = new JSONObject();
            String cachedAgentId = config.get(6);
            if (cachedAgentId != null) {
                prevAppToAgentIds.put(cachedAppId, cachedAgentId);
                JSONObject appsAgents = null;
                String previous_apps_agents = config.get(23);

                // With no history yet there can be no earlier agent id for the new app.
                if (previous_apps_agents == null) {
                    appsAgents = new JSONObject();
                    AgentIOHelper.resetAgentHasRun(this);
                } else {
                    boolean foundPreviousAgentId = false;

                    appsAgents = new JSONObject(config.get(23));
                    // JSONObject.accumulate stores the first value as-is and turns repeated values
                    // into an array, so apps_agents is a single object after one switch and an
                    // array after two or more; both shapes are read here.
                    JSONArray appsAgentsArray = appsAgents.optJSONArray("apps_agents");
                    if (appsAgentsArray != null) {
                        for (int i=0; i<appsAgentsArray.length(); i++){
                            // The |= keeps the result true once any entry matches, and each match
                            // overwrites key 6, so the last matching entry wins.
                            foundPreviousAgentId |= checkForPreviousAgentId(config, app_id, appsAgentsArray.getJSONObject(i));
                        }
                    } else {
                        foundPreviousAgentId = checkForPreviousAgentId(config, app_id, appsAgents.optJSONObject("apps_agents"));
                    }
                    if (!foundPreviousAgentId) {
                        AgentIOHelper.resetAgentHasRun(this);
                    }
                }

                // Example: switching A to B with agent a1 stores {"apps_agents":{"A":"a1"}};
                // switching B to C with agent b1 then finds no entry for C, resets the has-run
                // flag and turns the value into an array holding {"A":"a1"} and {"B":"b1"}.
                appsAgents.accumulate("apps_agents", prevAppToAgentIds);
                config.put(23, appsAgents.toString());
            }


        } catch (JSONException e) {
            // If exception is thrown, we wont switch the pref for this app id
        }
    }

    /**
     * optString yields an empty string rather than null for a missing key, so the empty check is
     * what detects absence; a match copies the stored agent id into key 6.
     */
    private boolean checkForPreviousAgentId(Map<Integer, String> config, String app_id, JSONObject jsonObject) {
        boolean found = false;
        String prev_agent_id = jsonObject.optString(app_id);
        if (prev_agent_id != null && !prev_agent_id.equals("")) {
            config.put(6, prev_agent_id);
            found = true;
        }
        return found;
    }

    /**
     * Contacts the server only when the device is flagged disabled or the update interval has
     * passed, and mutates the caller's map in place. Whether or not a request was made, it then
     * applies the disabled state and the forced-upgrade rules from the map. A disabled device
     * kills the process before the completion broadcast at the end is sent.
     */
    public void updateConfig(HashMap<Integer, String> configHash) {

        Log.d("EA", "updateConfig - started");

        // The endpoint fallbacks below read key 13, so it is filled before any request.
        if (configHash.get(13) == null) {
            handleDefaultURL(configHash);
        }

        // Decides both the request type and whether the reply's agent_id is stored.
        boolean performPost = AgentIOHelper.firstTimeCheck(this);

        // Make a request if the device is disabled or it is time for an update
        if (!deviceEnabled(configHash) || checkUpdateTime(configHash)) {

                // Make our connection with the Config API
                JSONObject agentConfig = null;
                // Because a disabled device forces a request on every call, re-enabling it on the
                // server takes effect on the next call instead of after the interval.
                if (performPost) {
                    Log.d("EA", "updateConfig - Agent run for the first time, making POST request for update");
                    agentConfig = AgentConfigConnection.makeInitialRequest(this, configHash);
                } else {
                    Log.d("EA", "updateConfig - Agent doing an update request");
                    agentConfig = AgentConfigConnection.makeUpdateRequest(this, configHash);
                }

                // A null reply leaves the map as loaded, so the checks after this block act on
                // cached values.
                if (agentConfig != null) {

                    // A missing required key such as agent_enabled, agent_log_level, either
                    // endpoint or server_time_epoch throws and skips the rest, including
                    // writeConfig. Values already put remain in the in-memory map and are still
                    // used by the checks below.
                    try {

                        // One timestamp is used for both the last update time and the clock
                        // offset, so the two agree.
                        long current_time = System.currentTimeMillis();
                        configHash.put(5,
                                agentConfig.getString("agent_enabled"));
                        if (performPost) {
                            // The agent id is taken only from the initial request; update replies
                            // keep the cached one.
                            configHash.put(6,
                                    agentConfig.getString("agent_id"));
                        }

                        configHash.put(7,
                                agentConfig.getString("agent_log_level"));

                        String realtimeDataEndpoint = agentConfig.getString("realtime_data_endpoint");

                        // An empty endpoint falls back to the config URL in key 13; a non-empty
                        // one gets a trailing slash.
                        if (!realtimeDataEndpoint.isEmpty()){
                            if (!realtimeDataEndpoint.endsWith("/")){
                                realtimeDataEndpoint += "/";
                            }
                        } else{
                            realtimeDataEndpoint = configHash.get(13);
                        }
                        configHash.put(8,realtimeDataEndpoint);
                        Log.d("EA", "Realtime_Endpoint = " +realtimeDataEndpoint);

                        String sessionDataEndpoint = agentConfig.getString("session_data_endpoint");

                        if (!sessionDataEndpoint.isEmpty()){
                            if (!sessionDataEndpoint.endsWith("/")){
                                sessionDataEndpoint += "/";
                            }
                        } else{
                            sessionDataEndpoint = configHash.get(13);
                        }
                        configHash.put(9,sessionDataEndpoint);
                        Log.d("EA", "Session_data_Endpoint = "+sessionDataEndpoint );

                        // Update the time for last update
                        configHash.put(0, String.valueOf(current_time));

                        configHash.put(11,
                                agentConfig.getString("server_time_epoch"));

                        // Key 12 receives the server-minus-local offset computed by
                        // ConfigurationHelper; a non-numeric epoch throws NumberFormatException,
                        // which the outer catch handles.
                        handleOffSet(configHash, agentConfig.getString("server_time_epoch"), current_time);

                        boolean enforceActiveVersion;
                        // A missing or non-boolean enforce_active_version value counts as false.
                        try {
                             enforceActiveVersion = agentConfig.getBoolean("enforce_active_version");
                        } catch (JSONException jsonEx) {
                            enforceActiveVersion = false;
                        }

                        String appVersion = AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext());
                        configHash.put(18, appVersion);
                        configHash.put(16, Boolean.toString(enforceActiveVersion));


                        // Active build values in keys 14, 15, 22 and 19 are replaced only when
                        // enforcement is on and version_management parses; otherwise earlier
                        // cached values remain.
                        if (enforceActiveVersion) {
                            String appEnv = configHash.get(17);
                            // Do Active Build find and parse process
                            Log.d("EA", "ENFORCE_ACTIVE_VERSION is true, APP_ENV is "+appEnv+" and running app version is "+appVersion);
                            ActiveBuild activeBuild = getActiveBuild(agentConfig);

                            if (activeBuild != null) {
                                configHash.put(14, activeBuild.getActiveVersion());
                                configHash.put(15, activeBuild.getFileURL());
                                configHash.put(22, activeBuild.getMessage());
                                configHash.put(19, String.valueOf(activeBuild.getIgnoreUpgradeLimit()));
                            }
                        }

                        String deviceEnabled;
                        try {
                            deviceEnabled = agentConfig.getString("device_enabled");

                        } catch (JSONException deviceEnabledEx) {
                            // This exception will be raised if there is no device_enabled key, it is safe to ignore
                            deviceEnabled = null;
                        }

                        // Key 10 changes only when the reply carries device_enabled, so an earlier
                        // disabled state persists through replies without it.
                        if (deviceEnabled != null) {
                            configHash.put(10, deviceEnabled);
                            // The custom message is read only for a disabled device; if it cannot
                            // be read, key 24 keeps any earlier message.
                            if (!deviceEnabled(configHash)) {
                                try {
                                    configHash.put(24,
                                            agentConfig.getString("device_disabled_message"));
                                } catch (Exception ex) {
                                    // There can be a key but a null value; the default message is then used locally.
                                }
                            }

                        }

                        // The groups value is read as a string and parsed again as an array. A
                        // missing value or a parse failure skips group handling, but the config is
                        // still written.
                        String config_groups_json = agentConfig.optString("configuration_groups", null);
                        if (config_groups_json != null) {
                            try {
                                JSONArray config_groups_array = new JSONArray(config_groups_json);
                                // Logs the whole reply indented by two spaces.
                                Log.i("EA", agentConfig.toString(2));
                                updateConfigGroups(configHash, config_groups_array);
                            } catch (JSONException ex) {

                                }
                        }

                        AgentConfigIOHelper.writeConfig(this, configHash);

                        // Key 20 is put after writeConfig, so it reaches storage only with a later
                        // write, such as the ones in the upgrade branch below.
                        if (performPost) {
                            // Update the first run flag to show that we have run the main agent
                            AgentIOHelper.agentHasRun(this);
                            // Start the upgrade ignore count at zero
                            configHash.put(20, String.valueOf(0));

                        }

                    } catch (Exception ex) {
                        String logMessage = "Exception caught trying updateConfig";

                        Log.w(logMessage, ex);
                    }

                } else {
                    // This should only come up when we get a bad response from the server
                    Log.e("EA", "Problem with config connection, no response");
                }

        }

        // Reads key 10 from this reply or from the cache; a missing value counts as enabled.
        if (!deviceEnabled(configHash)) {

            String enabledMessage = null;
            try {
                enabledMessage = configHash.get(24);
            } catch (Exception e) {
                // If there is no device enabled message set, then default one will be set below.
            }

            // The notification is posted before the process is killed, and the completion
            // broadcast below never runs in this case.
            notifyUser((enabledMessage == null) ? "You do not have permission to run this application." : enabledMessage);
            // Kill ourselves as fast as possible
            android.os.Process.killProcess(android.os.Process.myPid());

        } else if (forceUpgrade(configHash) && !versionsAreSame(configHash.get(14), AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()))) {
            // We have forceUpgrade to begin with, and our active version is not equal to our running version
            Log.d("EA", "ForceUpgrade was true, notifying user");
            // Key 21 holds the time in milliseconds of the last upgrade prompt.
            String lastNotifyTimeString = configHash.get(21);
            long lastNotifyTime;
            if (lastNotifyTimeString == null) {
                // it has been a long time since a notify sent
                lastNotifyTime = 0;
            } else {
                lastNotifyTime = Long.valueOf(lastNotifyTimeString);
            }
            Log.d("EA", "ForceUpgrade lastNotifyTime is "+lastNotifyTime);
            long currentTime = System.currentTimeMillis();
            // it has been over one minute since we have sent the forced upgrade messaging
            if (currentTime - lastNotifyTime > (1 * 60 * 1000)) {
                // Prompts are throttled to one per minute: with the last prompt at time t, a call
                // at t+30 s does nothing and one at t+61 s prompts again.
                Log.d("EA", "ForceUpgrade lastNotifyTime is over 1 min, going to notify user");
                // Records and writes the prompt time before starting the dialog.
                updateNotifyUserOfUpgradeTime(configHash);
                // Key 19 comes from the active build's ignore-upgrade limit.
                int ignoreLimit = Integer.valueOf(configHash.get(19));
                String currentIgnoreCountString = configHash.get(20);
                int currentIgnoreCount;
                if (currentIgnoreCountString == null) {
                    // If it is null, it is an implicit zero
                    currentIgnoreCount = 0;
                } else {
                    currentIgnoreCount = Integer.valueOf(currentIgnoreCountString);
                }
                Log.d("EA", "currentIgnoreCount is "+currentIgnoreCount+" and ignoreLimit is "+ignoreLimit);
                // With a limit of 2: count 0 gives an optional prompt and count 1; count 1 gives
                // another and count 2; count 2 gives a prompt with the no-button option off and
                // resets the count to 0, so every third prompt is the forced one.
                if (currentIgnoreCount < ignoreLimit) {
                    notifyUser(configHash, false);
                    currentIgnoreCount++;
                    updateUserUpgradeCount(configHash, currentIgnoreCount);
                } else {
                    // The ignore limit is reached, force upgrade
                    notifyUser(configHash, true);
                    updateUserUpgradeCount(configHash, 0);
                }

            } else {
                Log.d("EA", "ForceUpgrade lastNotifyTime is less than 1 minute, not going to do anything");
            }
        }
        // Broadcast that the config was updated
        Intent intent = new Intent(EmbeddedAgent.AGENT_CONFIGURATION_COMPLETE_BROADCAST);
        intent.putExtra("status", "agent-config-updated");
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Log.d("EA", "updateConfig - leaving");
        return;
    }

    /**
     * Written at once so the one-minute throttle holds across process restarts.
     */
    private void updateNotifyUserOfUpgradeTime(HashMap<Integer, String> configHash) {
        configHash.put(21, String.valueOf(System.currentTimeMillis()));
        AgentConfigIOHelper.writeConfig(this, configHash);
    }

    /**
     * Uses the download URL in key 15 and the message in key 22; a forced upgrade turns the
     * dialog's no-button option off.
     */
    private void notifyUser(HashMap<Integer, String> configHash, boolean forceUpgrade) {

        Intent upgradeIntent = getUpgradeActivityIntent(configHash.get(15), configHash.get(22), !forceUpgrade);

        startActivity(upgradeIntent);

    }

    private Intent getUpgradeActivityIntent(String activeBuildDlUrl, String activeBuildMessage, boolean withOption) {
        Intent upgradeActivityIntent = new Intent(this, UpgradeDialogActivity.class);

        // A service is not an activity context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        upgradeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        upgradeActivityIntent.putExtra(UpgradeDialogActivity.DOWNLOAD_URL, activeBuildDlUrl);
        upgradeActivityIntent.putExtra(UpgradeDialogActivity.CUSTOM_MESSAGE, activeBuildMessage);
        upgradeActivityIntent.putExtra(UpgradeDialogActivity.NO_BUTTON_OPTION, withOption);


        return upgradeActivityIntent;
    }

    /**
     * Persists the ignore count at once so the count survives restarts between prompts.
     */
    private void updateUserUpgradeCount(HashMap<Integer, String> configHash, int currentIgnoreCount) {
        configHash.put(20, String.valueOf(currentIgnoreCount));

        AgentConfigIOHelper.writeConfig(this, configHash);

    }


    /**
     * Builds an auto-cancelling, alert-once notification with the host app's icon and the given
     * text.
     */
    private void notifyUser(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(getApplicationInfo().icon, message, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        handleNotification(message, notificationManager, notification);

    }

    private void handleNotification(String message, NotificationManager notificationManager, Notification notification) {
        // Tapping the notification opens the host app's launch activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Resources resources = getResources();

        // The title is the host package's app_name string resource.
        int app_name = resources.getIdentifier("app_name", "string", this.getPackageName());
        CharSequence contentTitle = resources.getText(app_name);


        notification.setLatestEventInfo(this, contentTitle, message, pendingIntent);

        // The id is constant, so a repeat notification replaces the earlier one instead of
        // stacking.
        notificationManager.notify(47, notification);
    }



    /**
     * Returns null when version_management is missing, is not a JSONObject (the cast fails) or
     * cannot be turned into an ActiveBuild.
     */
    private ActiveBuild getActiveBuild(JSONObject agentConfig) {

        try {

            JSONObject jsonObject = (JSONObject) agentConfig.get("version_management");
            return ActiveBuild.manufacture(jsonObject);

        } catch (Exception e) {
            Log.d("EA", "An exception occurred when trying to manufacture an active build: " + e.getLocalizedMessage());
            return null;
        }


    }

    /**
     * Parses the server epoch as a long and stores the offset string from ConfigurationHelper
     * under key 12.
     */
    private static void handleOffSet(Map<Integer, String> config, String serverEpoch,
                                     long local_time_milli) throws JSONException {

        ConfigurationHelper configHelper = new ConfigurationHelper();
        config.put(12, configHelper.getOffsetAsString(Long.valueOf(serverEpoch),local_time_milli));
    }

    /**
     * Returns true with no last update time (first run, or after an app switch cleared it) or with
     * no frequency. Otherwise it compares elapsed milliseconds with the frequency in days: with
     * ".1" and a last update 3 hours ago, 10,800,000 > 8,640,000 gives true, while 2 hours ago
     * gives 7,200,000 and false.
     */
    private boolean checkUpdateTime(Map<Integer, String> config) {

        String frequency = config.get(2);
        String last_update_string = config.get(0);

        if (last_update_string == null) {
            // Must be our first update
            return true;
        }

        float currentUpdateFreqMilli = 0;

        if (frequency != null) {
            currentUpdateFreqMilli = Float.parseFloat(frequency) * 1000 * 60 * 60 * 24;

            long last_update = Long.parseLong(last_update_string);

            long currentTimeMilli = System.currentTimeMillis();

            if (((currentTimeMilli - last_update) > currentUpdateFreqMilli)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A missing value counts as enabled, as do "yes", "true" and "enabled" in any case and exactly
     * "1"; any other value, such as "no" or "0", means disabled.
     */
    private boolean deviceEnabled(Map<Integer, String> config) {
        String deviceEnabledString = config.get(10);

        if ((deviceEnabledString == null) || (deviceEnabledString.toLowerCase().equals("yes"))
                    || (deviceEnabledString.toLowerCase().equals("true")) || (deviceEnabledString.toLowerCase().equals("enabled"))
                    || (deviceEnabledString.equals("1"))) {
                return true;
            }

        return false;
    }

    /**
     * Requires key 16 to parse as true, which Boolean.parseBoolean accepts in any case, and both
     * an active version and a download URL to be present.
     */
    private boolean forceUpgrade(Map<Integer, String> configHash) {
        String enforceActiveVersionString = configHash.get(16);

        boolean enforce_flag = Boolean.parseBoolean(enforceActiveVersionString);

        if (enforce_flag) {
            if ((configHash.get(14) == null || (configHash.get(15) == null))) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string comparison, so "1.0" and "1.0.0" differ; a null on either side counts as
     * different.
     */
    private boolean versionsAreSame(String activeVersion, String appVersion) {

        if (activeVersion == null || appVersion == null) {
            return false;
        } else {
            return (activeVersion.equals(appVersion));
        }

    }

    /**
     * For each incoming group, fetches the group from the server when it has expired against the
     * cache or the cached copy lacks a name, and sets the returned name on it. Only when at least
     * one fetch returns a name are cached names copied onto matching ids, the array written and
     * CONFIG_GROUPS_COMPLETE_BROADCAST sent; otherwise nothing is stored.
     */
    private void updateConfigGroups(HashMap<Integer, String> config, JSONArray agent_config_groups_array) {
        // First load the configuration groups from our cache
        JSONArray old_config_groups_array = AgentConfigIOHelper.loadConfigGroups(EmbeddedAgent.getContext());

        boolean readOldConfig = false;
        Log.d("EA", "old config group is " + old_config_groups_array.toString());
        Log.d("EA", "incoming new config group is " + agent_config_groups_array.toString());
        for (int i = 0; i < agent_config_groups_array.length(); i++) {
            try {
                String id = agent_config_groups_array.getJSONObject(i).getString("id");
                // no name was associated with that config group, or the old config was expired, need to request it from server
                if (isGroupExpired(agent_config_groups_array.getJSONObject(i), old_config_groups_array) || !(cachedGroup(agent_config_groups_array.getJSONObject(i), old_config_groups_array).has("name"))) {
                    String name = configGroupRequest(config, id);
                    if (name != null) {
                        agent_config_groups_array.getJSONObject(i).put("name", name);
                        readOldConfig = true;
                    }
                }
            } catch (JSONException e) {
                Log.e("EA", "Problem with ConfigGroup JSON");
            }
        }
        // True only when some fetch returned a name, so an unchanged group list causes no write or
        // broadcast.
        if (readOldConfig) {
            try {
                // For any id also in the cache, the cached name, if it has one, is copied over the
                // one just fetched.
                for (int i = 0; i < old_config_groups_array.length(); i++) {
                    String old_id = old_config_groups_array.getJSONObject(i).getString("id");
                    for (int j = 0; j < agent_config_groups_array.length(); j++) {
                        if (agent_config_groups_array.getJSONObject(j).getString("id").equals(old_id)) {
                            agent_config_groups_array.getJSONObject(j)
                                    .putOpt("name", old_config_groups_array.getJSONObject(i).opt("name"));
                        }
                    }
                }
                Log.d("EA", "done updating new group w/names: " + agent_config_groups_array.toString());
            } catch (JSONException ex) {
                // A bad entry stops the copying, yet the array is still written and the broadcast
                // still sent.
                String logMessage = "Normal behavior: Exception caught trying updateConfigGroups";
                Log.w("EA", logMessage, ex);
            }
            Log.d("EA", "new config group is " + agent_config_groups_array.toString());


            // Write our new config group to file
            AgentConfigIOHelper.writeConfigGroups(EmbeddedAgent.getContext(), agent_config_groups_array);

            Intent intent = new Intent(EmbeddedAgent.CONFIG_GROUPS_COMPLETE_BROADCAST);
            intent.putExtra("status", "agent-config-groups-updated");

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The cached group with the same id, or null; asked only of a group that has not expired, so
     * one that is cached.
     */
    private JSONObject cachedGroup(JSONObject new_config_group, JSONArray old_config_groups_array) {
        return new ConfigurationGroup(new_config_group).findIn(old_config_groups_array);
    }

    private boolean isGroupExpired(JSONObject new_config_group, JSONArray old_config_groups_array) throws JSONException {
        // return true if group has expired
        return new ConfigurationGroup(new_config_group).hasGroupExpired(old_config_groups_array);
    }

    /**
     * Returns the group's name only after its items are written and can be read back through
     * loadConfigGroup; a null response, bad JSON or a failed read-back gives null, so the caller
     * leaves that group unnamed.
     */
    private String configGroupRequest(HashMap<Integer, String> config, String id) {
        // Get the config group here, this will also return the name
        JSONObject config_group_json = AgentConfigConnection.makeConfigGroupRequest(config, id);

        try {

            if (config_group_json == null) {
                return null;
            }

            Log.d("EA", "config group request is " + config_group_json);
            // build config group
            AgentConfigIOHelper.writeConfigGroup(this, buildConfigurationItems(config_group_json),
                    config_group_json.getString("name"));


            // check to see if configuration item was actually written to file
            if (AgentConfigIOHelper.loadConfigGroup(this, config_group_json.getString("name")) == null) {
                return null;
            } else {
                return (config_group_json.getString("name"));
            }
        } catch (JSONException e) {
            Log.e("EA", "Not proper JSON " + e.getMessage());
        }
        return null;
    }

    /**
     * The adapter gives ConfigurationItem access to this service's IO helpers while it converts
     * the server's group JSON into the local form that is written.
     */
    private JSONObject buildConfigurationItems(JSONObject config_group_json) throws JSONException {
        ConfigurationItem configurationItem = new ConfigurationItem(config_group_json);
        configurationItem.setAgentIOHelperAdapter(new AgentIOHelperAdapter(this));
        return configurationItem.convertToLocalConfiguration();
    }

}
