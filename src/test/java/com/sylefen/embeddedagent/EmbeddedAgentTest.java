/*
 * Robolectric tests of the agent's local behavior through EmbeddedAgent's public calls, checked
 * against the stored config map, events and logs. Every call that starts services is followed by
 * runServices, because the agent's services run only when the test drains them. startSession
 * configures the agent from resources and resumes, which opens a session with an id. The cases
 * cover configuration from resources and from options, events with tags and properties, timed
 * events, and the uncaught-exception handler.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EmbeddedAgentTest extends AgentTestBase {

	@Test
	public void configureAgentReadsResources() throws Exception {
		// configureAgent reads the string resources, so the values asserted below come from the
		// test resources.
		EmbeddedAgent.configureAgent(app);
		runServices();

		HashMap<Integer, String> config = config();
		assertEquals("embedded-agent-app", config.get(1));
		assertEquals(".1", config.get(2));
		assertEquals("10", config.get(3));
		assertEquals("Production", config.get(17));
		assertEquals("http://localhost:8047/", config.get(13));
		// Enabled because key 1 holds an app id and key 5 is not "false".
		assertTrue(AgentConfigHelper.agentIsEnabled(app));
	}

	@Test
	public void configureWithAppIdKeepsOptionsAndPreviousAgents() throws Exception {
		Map<String, String> options = new TreeMap<String, String>();
		options.put("ConfigurationUpdateFrequency", "0");
		options.put("DelayDataUploadInterval", "30");
		options.put("ConfigurationEndpoint", "http://localhost:9/api");
		// As the asserts show, DelayDataUploadInterval lands in key 3 and the endpoint is stored
		// with a trailing slash.
		EmbeddedAgent.configureAgentWithAppID(app, "app-one", options);
		runServices();
		HashMap<Integer, String> config = config();
		assertEquals("app-one", config.get(1));
		assertEquals(".1", config.get(2));
		assertEquals("30", config.get(3));
		assertEquals("http://localhost:9/api/", config.get(13));

		// the server gave app-one an agent id; switching apps keeps it in key 23
		config.put(6, "agent-one");
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgent.configureAgentWithAppID(app, "app-two", options);
		runServices();
		config = config();
		assertEquals("app-two", config.get(1));
		// Switching apps clears key 0, the time in milliseconds of the last config update.
		assertNull(config.get(0));
		assertEquals("agent-one", new JSONObject(config.get(23)).getJSONObject("apps_agents").getString("app-one"));

		// switching back restores app-one's agent id
		config.put(6, "agent-two");
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgent.configureAgentWithAppID(app, "app-one", options);
		runServices();
		// Key 6 gets back app-one's id from key 23, replacing the agent-two value that was stored
		// while app-two was active.
		assertEquals("agent-one", config().get(6));
	}

	@Test
	public void eventsLandInTheSession() throws Exception {
		String session = startSession();
		assertNotNull(session);

		EmbeddedAgent.sendEvent("tapped", "menu", "top");
		// The map overload stores each property as its own field, so "color" sits beside "name".
		EmbeddedAgent.sendEvent("chosen", Collections.singletonMap("color", "red"));
		JSONArray events = AgentEventsIOHelper.loadGenericEvents(app, session);
		assertEquals(2, events.length());
		assertEquals("tapped", events.getJSONObject(0).getString("name"));
		assertEquals("[\"menu\",\"top\"]", events.getJSONObject(0).getJSONArray("tags").toString());
		assertEquals("chosen", events.getJSONObject(1).getString("name"));
		assertEquals("red", events.getJSONObject(1).getString("color"));

		HashMap<Integer, String> config = config();
		// Writing "false" to key 5 disables the agent, so the next sendEvent stores nothing.
		config.put(5, "false");
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgent.sendEvent("ignored");
		assertEquals(2, AgentEventsIOHelper.loadGenericEvents(app, session).length());
	}

	@Test
	public void timedEventsFinishOrDrop() throws Exception {
		String session = startSession();

		String id = EmbeddedAgent.startTimedEvent("load");
		assertTrue(AgentEventsIOHelper.loadActiveTimedEvents(app).has(id));
		EmbeddedAgent.endTimedEvent(id);
		// An id that was never started is ignored, so the finished list still holds one event.
		EmbeddedAgent.endTimedEvent("never-started");
		JSONArray finished = AgentEventsIOHelper.loadFinishedEvents(app, session);
		assertEquals(1, finished.length());
		assertEquals("load", finished.getJSONObject(0).getString("name"));
		assertTrue(finished.getJSONObject(0).getDouble("duration") >= 0);
		assertFalse(AgentEventsIOHelper.loadActiveTimedEvents(app).has(id));

		String dropped = EmbeddedAgent.startTimedEvent("save", "disk");
		// The pause drops the active timed event, so ending it afterwards adds nothing to the
		// finished list.
		EmbeddedAgent.onPause(app);
		EmbeddedAgent.endTimedEvent(dropped);
		assertEquals(0, AgentEventsIOHelper.loadActiveTimedEvents(app).length());
		assertEquals(1, AgentEventsIOHelper.loadFinishedEvents(app, session).length());
	}

	@Test
	public void uncaughtExceptionIsLoggedOnceAndHandedOn() throws Exception {
		String session = startSession();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
		// Installed after the test's default handler, so the agent's handler can hand each
		// throwable on to it.
		EmbeddedAgent.updateUncaughtExceptionHandlers(app);

		crash(new IllegalStateException("boom"));
		crash(new IllegalArgumentException("again"));

		// Both crashes reach the earlier handler, but only the first is logged: two exceptions,
		// one log entry. Its message is the prefix followed by the throwable's toString.
		assertEquals(2, handedOn.size());
		JSONArray logs = AgentLogIOHelper.loadLogs(app, session);
		assertEquals(1, logs.length());
		assertEquals("Uncaught Exception java.lang.IllegalStateException: boom", logs.getJSONObject(0).getString("message"));
	}
}
