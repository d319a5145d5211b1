package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sylefen.sdk.json.ConfigurationHelper;

import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point of the Embedded Agent.
 */
public class EmbeddedAgent {

    static final String EMBEDDED_AGENT_VERSION = "1.9.2";
    static final String FAPI_VERSION = "1.0";		// Indicates the version of FAPI we are building for.
    static final String API_VERSION = "1.0";
    static final String API_VERSION_KEY = "api_version";
    private static final String VALUE = "value";
    private static final String TYPE = "type";
    /**
     * Set by every entry point that takes a Context. The static helpers below read it, so it is
     * null until one of those has run.
     */
    private static Context appContext;

    /**
     * Get the application context that EmbeddedAgent uses.
     *
     * @return the context
     */
    static Context getContext() {
        return appContext;
    }

    /**
     * Manually set the application context that EmbeddedAgent uses.
     *
     * @param context the context to use
     */
    static void setContext(Context context) {
        EmbeddedAgent.appContext = context.getApplicationContext();
    }

    /**
     * Cache for the app name
     */
    private static String appName;

    /**
     * Get the application name of the current app
     *
     * @return appName
     */
    static String getAppName() {
        // The name is cached after the first call, including the "(unknown)" fallback, so a failed
        // lookup is never retried.
        if (appName == null) {
            try {
                PackageManager packageManager = EmbeddedAgent.getContext()
                        .getPackageManager();
                ApplicationInfo appInfo = packageManager
                        .getApplicationInfo(getContext().getPackageName(), 0);
                // A label that is not a String fails this cast and falls back to "(unknown)"
                // below.
                appName = (appInfo != null) ? (String) packageManager
                        .getApplicationLabel(appInfo) : "(unknown)";
            } catch (PackageManager.NameNotFoundException e) {
                appName = "(unknown)";
            } catch (Exception e) {
                appName = "(unknown)";
            }
            return appName;
        }

        return appName;

    }

    /**
     * Broadcast name for completed agent configuration.
     */
    public static final String AGENT_CONFIGURATION_COMPLETE_BROADCAST = "agent-config";

    /**
     * Broadcast name for completed configuration groups.
     */
    public static final String CONFIG_GROUPS_COMPLETE_BROADCAST = "agent-groups-config";

    /**
     * Broadcast name for successfully pushed logs.
     */
    public static final String LOGS_PUSHED_COMPLETE_BROADCAST = "agent-success-log-push";

    /**
     * Configures the Agent from resources by starting the
     * {@link AgentConfigService}.
     *
     * @param context the context in which the Agent is run (e.g., the activity).
     * Cannot be null.
     * @see #onResume(Context)
     */
    public static void configureAgent(Context context) {
        Log.d("EA", "Configuring Agent from resources");
        // The context must be stored before the intent is built, because the intent uses
        // getContext().
        EmbeddedAgent.setContext(context);
        Intent intent = new Intent(getContext(), AgentConfigService.class);
        context.startService(intent);
    }

    /**
     * Configures the Agent with the given App ID and default options by
     * starting the {@link AgentConfigService}.
     *
     * Then, {@link EmbeddedAgent} needs to be informed in
     * {@link #onResume(Context)} that the application has resumed.
     *
     * @param context the context in which the Agent is run. (e.g., the
     * activity). Cannot be null.
     * @param appId the app id to attach to this application. Cannot be null.
     * @see #configureAgentWithAppID(Context, String, Map)
     * @see #onResume(Context)
     * @see #onPause(Context)
     * @see AgentSessionHelper#onPauseSessionCheck(Context)
     * @see AgentSessionHelper#onResumeSessionCheck(Context)
     */
    public static void configureAgentWithAppID(Context context, String appId) {
        Log.d("EA", "Configuring Agent with AppID " + appId + " and defaults");
        EmbeddedAgent.setContext(context);
        Intent intent = new Intent(getContext(), AgentConfigService.class);
        intent.putExtra("appID", appId);
        context.startService(intent);

    }

    /**
     * Configures the Agent with the given App ID and options by starting the
     * {@link AgentConfigService}.
     *
     * Then, {@link EmbeddedAgent} needs to be informed in
     * {@link #onResume(Context)} that the application has resumed.
     *
     * @param context the context in which the Agent is run (e.g., the
     * activity). Cannot be null.
     * @param appId the app id to attach to this application. Cannot be null.
     * @param options the options to pass to the configuration service.
     * @see #configureAgentWithAppID(Context, String)
     * @see #onResume(Context)
     * @see #onPause(Context)
     * @see AgentSessionHelper#onPauseSessionCheck(Context)
     * @see AgentSessionHelper#onResumeSessionCheck(Context)
     */
    public static void configureAgentWithAppID(Context context, String appId,
            Map<String, String> options) {
        Log.d("EA", "Configuring Agent with AppID " + appId + " with these options: " + options);
        EmbeddedAgent.setContext(context);
        Intent intent = new Intent(getContext(), AgentConfigService.class);
        intent.putExtra("appID", appId);
        // The map travels as a Serializable extra, copied into a HashMap.
        intent.putExtra("options", options == null ? null : new HashMap<String, String>(options));
        context.startService(intent);
    }

    /**
     * Records the session pause and clears the stored active timed events.
     * 
     * @param context context in which the application is run (e.g., the activity). 
     * Cannot be null.
     */
    public static void onPause(Context context) {
        EmbeddedAgent.setContext(context);
        AgentSessionHelper.onPauseSessionCheck(getContext());
    	// Pausing empties the stored active timed events, so a timed event started before a pause
    	// cannot be ended after it.
    	AgentEventsIOHelper.writeActiveTimedEvents(getContext(), new JSONObject());
    }

    /**
     * Updates the uncaught exception handlers, checks for configuration
     * updates and runs the session resume check.
     *
     * @param context context in which the application is run (e.g., the
     * activity). Cannot be null.
     */
    public static void onResume(Context context) {
        EmbeddedAgent.setContext(context);
        // Runs on every resume. The instanceof checks inside keep repeated calls from stacking
        // agent handlers.
        updateUncaughtExceptionHandlers(context);
        Log.d("EA", "EmbeddedAgent:onResume() - calling checkForConfigUpdates and onResumeSessionCheck");
        AgentConfigHelper.checkForConfigUpdates(getContext());
        AgentSessionHelper.onResumeSessionCheck(getContext());
    }

    /**
     * Registers the agent's uncaught exception handler as default handler and
     * on every active thread. This allows EmbeddedAgent to keep track of
     * uncaught exceptions.
     * 
     * {@link #onResume(Context)} calls this already. If you create new threads
     * you may want to call this to let EmbeddedAgent track uncaught exceptions
     * in those new threads.
     * 
     * @param context context in which the application is run (e.g., the activity)
     */
    public static void updateUncaughtExceptionHandlers(Context context) {
    	// default handler
        UncaughtExceptionHandler exHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the current default only once. Without this check, each resume would nest another
        // agent handler around the previous one.
        if (!(exHandler instanceof AgentUncaughtExceptionHandler)){
        	Thread.setDefaultUncaughtExceptionHandler(new AgentUncaughtExceptionHandler(context, exHandler));
        }
        // active threads
        int numThreads = Thread.activeCount();
        Thread[] threads = new Thread[numThreads];
        int enumerated = Thread.enumerate(threads);
        for (int i = 0; i < enumerated; i++){
        	// A thread with no handler of its own returns its ThreadGroup here, so that group
        	// becomes the wrapped delegate.
        	exHandler = threads[i].getUncaughtExceptionHandler();
        	if (!(exHandler instanceof AgentUncaughtExceptionHandler)) {
        		threads[i].setUncaughtExceptionHandler(new AgentUncaughtExceptionHandler(context, exHandler));
        	}
        }
    }

    /**
     * Starts a timed event with the given labels. Call
     * {@link #endTimedEvent(String eventName, List<String> labels)} to finish it.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log.
     *
     * @see #startTimedEvent(String eventName)
     * @see #startTimedEvent(String eventName, String[] labels)
     */
    public static String startTimedEvent(String eventName, List<String> labels) {
        // Uses the stored context, so configureAgent, onPause or onResume must have run first. The
        // same holds for every event method below.
        return AgentEventHelper.startTimedEvent(getContext(),eventName,labels);
    }

    /**
     * Starts a timed event with the given labels. Call
     * {@link #endTimedEvent(String eventName, String[] labels)} to finish it.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log. Cannot be null.
     *
     * @see #startTimedEvent(String eventName, List<String> labels)
     * @see #startTimedEvent(String eventName)
     */
    public static String startTimedEvent(String eventName, String... labels) {
        // Arrays.asList on a null varargs array throws, hence labels cannot be null here.
        return AgentEventHelper.startTimedEvent(getContext(),eventName, Arrays.asList(labels));
    }

    /**
     * Starts a timed event without labels. Call
     * {@link #endTimedEvent(String eventName)} to finish it.
     *
     * @param eventName the name of the event to log. Cannot be null.
     *
     * @see #startTimedEvent(String eventName, String[] labels)
     * @see #startTimedEvent(String eventName, List<String> labels)
     */
    public static String startTimedEvent(String eventName) {
        // Passes null labels through to the helper rather than an empty list.
        return AgentEventHelper.startTimedEvent(getContext(), eventName, null);
    }

    /**
     * Finishes a timed event started with
     * {@link #startTimedEvent(String eventName, List<String> labels)}.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log.
     *
     * @see #startTimedEvent(String eventName, List<String> labels)
     */
    public static void endTimedEvent(String eventName, List<String> labels) {
        AgentEventHelper.endTimedEvent(getContext(), eventName, labels);
    }

    /**
     * Finishes a timed event started with
     * {@link #startTimedEvent(String eventName, String[] labels)}.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log. Cannot be null.
     *
     * @see #startTimedEvent(String eventName, String[] labels)
     */
    public static void endTimedEvent(String eventName, String... labels) {
        AgentEventHelper.endTimedEvent(getContext(), eventName, Arrays.asList(labels));
    }

    /**
     * Finishes a timed event started with
     * {@link #startTimedEvent(String eventName)}.
     *
     * @param eventName the name of the event to log. Cannot be null.
     *
     * @see #startTimedEvent(String eventName)
     */
    public static void endTimedEvent(String eventName) {
        AgentEventHelper.endTimedEvent(getContext(), eventName, null);
    }

    /**
     * Logs an event with the given labels.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log.
     *
     * @see #sendEvent(String eventName)
     * @see #sendEvent(String eventName, String[] labels)
     */
    public static void sendEvent(String eventName, List<String> labels) {
        AgentEventHelper.sendEvent(getContext(), eventName, labels, null);
    }

    /**
     * Logs an event with the given labels and custom options.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log.
     * @param options the specific options to set for this event. Can be null.
     *
     * @see #sendEvent(String eventName)
     * @see #sendEvent(String eventName, String[] labels)
     */
    public static void sendEvent(String eventName, List<String> labels,
            Map<String, String> options) {
        AgentEventHelper.sendEvent(getContext(), eventName, labels, options);
    }

    /**
     * Logs an event with the given labels.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param labels the labels of the event to log. Cannot be null.
     *
     * @see #sendEvent(String eventName)
     * @see #sendEvent(String eventName, List<String> labels)
     */
    public static void sendEvent(String eventName, String... labels) {
        AgentEventHelper.sendEvent(getContext(), eventName, Arrays.asList(labels),
                null);
    }

    /**
     * Logs an event without labels.
     *
     * @param eventName the name of the event to log. Cannot be null.
     *
     * @see #sendEvent(String eventName, String[] labels)
     */
    public static void sendEvent(String eventName) {
        AgentEventHelper.sendEvent(getContext(), eventName, null, null);
    }

    /**
     * Logs an event without labels but with custom options.
     *
     * @param eventName the name of the event to log. Cannot be null.
     * @param options the specific options to set for this event. Can be null.
     *
     * @see #sendEvent(String eventName, List<String> labels, Map<String, String> options)
     */
    public static void sendEvent(String eventName, Map<String, String> options) {
        AgentEventHelper.sendEvent(getContext(), eventName, null, options);
    }

	/**
	 * Same as {@link #sendEvent(String eventName, List<String> labels)}.
	 * 
	 * @param eventName
	 *            the name of the event to log. Cannot be null.
	 * @param labels
	 *            the labels of the event to log.
	 * 
	 * @see EmbeddedAgent#sendEvent(String eventName, List<String> labels)
	 */
    public static void sendGenericEvent(String eventName, List<String> labels) {
        AgentEventHelper.sendEvent(getContext(), eventName, labels, null);
    }

	/**
	 * Same as {@link #sendEvent(String eventName, List<String> labels, Map<String, String> options)}.
	 * 
	 * @param eventName
	 *            the name of the event to log. Cannot be null.
	 * @param labels
	 *            the labels of the event to log.
	 * @param options
	 *            the specific options to set for this event. Can be null.
	 * 
	 * @see EmbeddedAgent#sendEvent(String eventName, List<String> labels, Map<String, String> options)
	 */
    public static void sendGenericEvent(String eventName, List<String> labels,
            Map<String, String> options) {
        AgentEventHelper.sendEvent(getContext(), eventName, labels, options);
    }

	/**
	 * Same as {@link #sendEvent(String eventName, String[] labels)}.
	 * 
	 * @param eventName
	 *            the name of the event to log. Cannot be null.
	 * @param labels
	 *            the labels of the event to log. Cannot be null.
	 * 
	 * @see EmbeddedAgent#sendEvent(String eventName, String[] labels)
	 */
    public static void sendGenericEvent(String eventName, String... labels) {
        AgentEventHelper.sendEvent(getContext(), eventName, Arrays.asList(labels),
                null);
    }

	/**
	 * Same as {@link #sendEvent(String eventName)}.
	 * 
	 * @param eventName
	 *            the name of the event to log. Cannot be null.
	 * 
	 * @see EmbeddedAgent#sendEvent(String eventName)
	 */
    public static void sendGenericEvent(String eventName) {
        AgentEventHelper.sendEvent(getContext(), eventName, null, null);
    }

	/**
	 * Same as {@link #sendEvent(String eventName, 
	 * Map<String, String> options)}.
	 * 
	 * @param eventName
	 *            the name of the event to log. Cannot be null.
	 * @param options
	 *            the specific options to set for this event. Can be null.
	 * 
	 * @see EmbeddedAgent#sendEvent(String eventName, Map<String, String> options)
	 */
    public static void sendGenericEvent(String eventName,
            Map<String, String> options) {
        AgentEventHelper.sendEvent(getContext(), eventName, null, options);
    }

    /**
     * Uploads the stored session data via
     * {@link AgentSessionHelper#uploadSessionData(Context)}.
     */
    public static void sendLogs() {
        Log.d("EA", "Sending all Logs...");
        // Uploads the stored session data through the session helper, not only logs.
        AgentSessionHelper.uploadSessionData(getContext());
    }

	/**
	 * Returns the configuration group as a map in this format:
	 * 
	 * {key:value, key:value, ...}
	 * 
	 * @param name
	 *            of the configuration group to retrieve.
	 * 
	 * @return the appropriate configuration group. If the name specifies a
	 *         non-existent configuration group, then returns null.
	 */
    public static Map<String, String> configurationGroupAsMap(String name) {
        JSONObject config_group_stored = AgentConfigIOHelper.loadConfigGroup(getContext(),
                name);
        // A null group means nothing is stored under that name.
        if (config_group_stored == null) {
            Log.w("EA", "Normal: Config Group "+name+" not found, returning null");
            return null;
        }

        // Only keys whose item has a "value" are included. Values are converted with toString, so
        // numbers and booleans come back as text.
        Map<String, String> groupMap = new HashMap<String, String>();
        JSONObject config_item;
        for (@SuppressWarnings("unchecked")
        Iterator<String> iter = config_group_stored.keys(); iter.hasNext();) {
            String key = iter.next();
            config_item = AgentConfigHelper.getConfigGroupItem(name, key);
            try {
                groupMap.put(key, config_item.get(VALUE).toString());
            } catch (JSONException e) {
                // Do nothing, just skip
                continue;
            }
        }
        return groupMap;
    }
    
	/**
	 * Returns array of all the configuration group keys.
	 * 
	 * @param name of a configuration group.
	 * 
	 * @return keys of the specified configuration group.
	 * If the group doesn't exist, returns null.
	 */
    public static String[] allKeysForConfigurationGroup(String name) {
        JSONObject config_group_stored = AgentConfigIOHelper.loadConfigGroup(getContext(), name);
        
        if (config_group_stored == null) {
            Log.w("EA", "Normal: Config Group "+name+" not found, returning null");
            return null;
        }
        Iterator<String> iter = config_group_stored.keys();
        // The array is sized from length() and filled from the key iterator, one slot per key.
        String[] keys = new String[config_group_stored.length()];
        for (int i = 0; i < keys.length; i++){
        	keys[i] = iter.next();
        }
    	return keys;
    }

    public static String[] configurationGroupNames () {
    	JSONArray config_groups_stored = AgentConfigIOHelper.loadConfigGroups(getContext());
    	
    	if (config_groups_stored == null) {
            Log.w("EA", "Normal: No Config Groups found, returning null");
    		return null;
    	}
    	
    	String[] config_group_names = new String[config_groups_stored.length()];

    	// Any entry without a "name" makes the whole result null rather than a partial array.
    	for (int i = 0; i < config_group_names.length; i++) {
    		try {
    			JSONObject this_config_group_stored = config_groups_stored.getJSONObject(i);
    			config_group_names[i] = this_config_group_stored.getString("name");
    		} catch (JSONException e) {
            Log.w("EA", "problem getting name, not to worry, returning null");
    			return null;
    		}
    	}
    	return config_group_names;
    }

	/**
	 * Returns a string of configuration group key value. If the group key can't
	 * be found, then a nil (null) value will be returned
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @return a string value (if found) of the group key
	 */
    public static String configurationStringForKey(String key, String configGroup) {
        // Delegates with a null default.
        return configurationStringForKey(key,configGroup,null);
    }

	/**
	 * Returns a string of configuration group key value. If the group key can't
	 * be found, then a default value will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 * @param defaultString
	 *            default string to use if the key is not supported or doesn't
	 *            have a value.
	 * 
	 * @return a string value (if found) of the group key
	 */
    public static String configurationStringForKey(String key, String configGroup, String defaultString) {
        JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);

        try {
            String value = configItem.getString(VALUE);
            String type = configItem.getString(TYPE);
            // The value is returned only for items typed "String". Other types and missing fields
            // give defaultString.
            if (type.equals("String") && value != null)
            	return value;
            else
            	return defaultString;
        } catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultString;
    }

    
	/**
	 * Returns a number of configuration group key value. If the group key can't
	 * be found, then null will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @return a number value (if found) of the group key
	 */
    public static Float configurationNumberForKey(String key, String configGroup){
    	return configurationNumberForKey(key,configGroup, null);
    }
	/**
	 * Returns a number of configuration group key value. If the group key can't
	 * be found, then the default value passed in will be returned
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @param defaultNumber
	 *            default number to use if the key is not supported or doesn't
	 *            have a value.
	 * 
	 * @return a number value (if found) of the group key
	 */
    public static Float configurationNumberForKey(String key, String configGroup, Float defaultNumber) {
        JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);
        try {
        	// The value is parsed before the type is checked, so a non-numeric value yields
        	// defaultNumber even when typed "Number".
        	Float number = Float.parseFloat(configItem.getString(VALUE));
        	String type = configItem.getString(TYPE);
            if (type.equals("Number") && number != null)
            	return number;
            else
            	return defaultNumber;
		} catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultNumber;
    }
    
	/**
	 * Returns a date of configuration group key value. If the group key can't
	 * be found, then null will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * 
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @return a date value (if found) of the group key
	 */
    public static Date configurationDateForKey(String key, String configGroup){
    	return configurationDateForKey(key, configGroup, null);
    }
	/**
	 * Returns a date of configuration group key value. If the group key can't
	 * be found, then the default value passed in will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 *            
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @param defaultDate
	 *            default date to use if the key is not supported or doesn't
	 *            have a value.
	 * 
	 * @return a date value (if found) of the group key
	 */
    public static Date configurationDateForKey(String key, String configGroup, Date defaultDate) {
    	JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);
    	try {
    		// Format of date values in configuration groups
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS z");
            Date date = formatter.parse(configItem.getString(VALUE));
            String type = configItem.getString(TYPE);
            if (type.equals("Date") && date != null)
            	return date;
            else
            	return defaultDate;
        } catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultDate;
    }
	/**
	 * Returns a boolean of configuration group key value. If the group key
	 * can't be found, then null will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 *            
	 * @return a boolean value (if found) of the group key
	 */
    public static Boolean configurationBoolForKey(String key, String configGroup) {
    	return configurationBoolForKey(key, configGroup,null);
    }
	
	/**
	 * Returns a boolean of configuration group key value. If the group key
	 * can't be found, then the default value passed in will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * @param configGroup
	 *            which group to retrieve
	 * @param defaultBool
	 *            the default value to be returned if the key is not found
	 * 
	 * @return a boolean value (if found) of the group key
	 */
    public static Boolean configurationBoolForKey(String key, String configGroup, Boolean defaultBool) {
    	JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);
    	try {
    		boolean isTrue;
            String value = configItem.getString(VALUE);
            String type = configItem.getString(TYPE);
            // "1" exactly, or "true" or "yes" in any case, count as true; any other text is false.
            // The result is returned only for type "Yes/No".
            isTrue = (value.equals("1") ||
            value.toLowerCase().equals("true") ||
            value.toLowerCase().equals("yes"));
            if (type.equals("Yes/No") && value != null){
            	return isTrue;
            } else {
            	return defaultBool;
            }
        } catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultBool;
    }
    
	/**
	 * Returns a object of configuration group key value. If the group key can't
	 * be found, then a nil value will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 *            
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @return an object value (if found) of the group key
	 */
    public static Object configurationObjectForKey(String key, String configGroup) {
    	return configurationObjectForKey(key, configGroup,null);
    }
	
	/**
	 * Returns a object of configuration group key value. If the group key can't
	 * be found, then the default value specified will be returned.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 *            
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @param defaultObject        
	 *            the value to return if the key is not found.
	 * 
	 * @return an object value (if found) of the group key
	 */
    public static Object configurationObjectForKey(String key, String configGroup, Object defaultObject) {
    	JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);
        try {
        	// There is no type check here: the raw JSON value is returned whatever its type, and a
        	// missing "value" gives defaultObject.
        	Object value = configItem.get(VALUE);
        	if (value != null)
        		return value;
        	else
        		return defaultObject;
		} catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultObject;
    }

	/**
	 * Returns a file of configuration group key value. If the group key can't
	 * be found, then a nil value will be returned.
	 * 
	 * Note: a file already stored on the device is returned as is; otherwise
	 * it is downloaded.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 *            
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @return a Byte array value (if found) of the group key
	 */

    public static byte[] configurationFileForKey(String key, String configGroup) {
    	return configurationFileForKey(key, configGroup, null);
    }
	
	/**
	 * Returns a file of configuration group key value. If the group key can't
	 * be found, then a specified default value will be returned.
	 * 
	 * Note: a file already stored on the device is returned as is; otherwise
	 * it is downloaded.
	 * 
	 * @param key
	 *            configuration group item key to retrieve value from
	 * 
	 * @param configGroup
	 *            which group to retrieve
	 * 
	 * @param defaultValue
	 *            the value to return if the file can't be found or downloaded
	 * 
	 * @return a Byte array value (if found) of the group key
	 */
    public static byte[] configurationFileForKey(String key, String configGroup, byte[] defaultValue) {
        JSONObject configItem = AgentConfigHelper.getConfigGroupItem(configGroup, key);
        try {
        	String id = configItem.getString("id");
        	String updated_at = configItem.getString("updated_at");
        	// Keeps indices 5 through 18, 14 characters: "abcdeFGHIJKLMNOPQRST" becomes
        	// "FGHIJKLMNOPQRS". A string shorter than 19 characters throws, and defaultValue is
        	// returned.
        	updated_at = updated_at.substring(5,19); // only chars 5-18 needed for id
        	updated_at = updated_at.replace(" ", "_"); // for saving in filename, replace spaces with underscores
        	
        	// The cache name combines id and timestamp, so a changed updated_at gives a new name
        	// and causes a fresh download.
        	id = id+updated_at;
			
			String url = configItem.getString(VALUE);

        	return findOrDownloadFile(id, url, defaultValue);
        } catch (Exception e) {
            // Do nothing, just surpress and continue
        }
        return defaultValue;
    }

    private static byte[] findOrDownloadFile(String fileName, String url, byte[] defaultValue){
        // A stored copy under this name always wins. The URL is used only when nothing is stored.
        byte[] fileData = AgentIOHelper.loadFile(getContext(), fileName);
        
        if(fileData == null){ // if it's not there, download it
        	
        	ConfigurationHelper helper = new ConfigurationHelper();
        	byte[] file = helper.downloadFileToBytes(url);
        	
        	// A failed download (null) returns defaultValue.
        	if (file != null){
				return file;
        	} else {
        		return defaultValue;
        	}
        } else {
        	 // if it is there, just return it
            return fileData;
        }
    }

}
