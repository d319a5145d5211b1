/*
 * Tests the agent's server jobs against a local HTTP server that is built from
 * stubs/agent-data.json before each test and stopped after it. The server lets the tests read back
 * the requests, agents and uploads it has received. The tests drive EmbeddedAgent's lifecycle
 * calls and then runServices. They check the stored config, the configuration groups, the session
 * upload and the local broadcasts that recorder collects. The helpers set up the timing.
 * resumeWithConfigDue backdates key 0 so that a resume refreshes the config. endSessionEarlier
 * backdates a paused session to 10 s long. queueSessionWhileServerIsDown leaves one session in the
 * upload queue.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that talk to the server, against the stand-in in stubs/.
 */
public class ServerJobsTest extends AgentTestBase {

	/**
	 * Recreated for every test. queueSessionWhileServerIsDown stops it and then listens again on
	 * the same port.
	 */
	private StandIn server;

	/** The actions of the local broadcasts heard through {@link #hear}. */
	private final List<String> broadcasts = new ArrayList<String>();

	/**
	 * Records only each action, in arrival order, which the config test asserts.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction());
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new StandIn("stubs/agent-data.json");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Unregisters the recorder that hear registered, so it doesn't stay registered with the
		// broadcast manager after the test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	private void hear(String... actions) {
		for (String action : actions) {
			// One registration per action, all sharing the same recorder, so broadcasts holds
			// every heard action in one list.
			LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(action));
		}
	}

	@Test
	public void configUpdatePostsFirstThenPuts() throws Exception {
		hear("agent-config", "agent-groups-config");

		// The first session start POSTs a new agent, so its id in key 6 must appear in the
		// server's agents list.
		startSession();
		HashMap<Integer, String> config = config();
		String agentId = config.get(6);
		assertTrue(server.list("agents").contains(agentId));
		assertEquals("error", config.get(7));
		assertEquals(AgentConfigHelper.EmbeddedAgent_API_URL, config.get(8));
		assertEquals(AgentConfigHelper.EmbeddedAgent_API_URL, config.get(9));
		// Key 11 is in epoch seconds, within 2 s of the local clock. The offset derived into key
		// 12 is within 1 s, because the server and the test share one machine's clock.
		assertTrue(Math.abs(Long.parseLong(config.get(11)) - System.currentTimeMillis() / 1000) <= 2);
		assertTrue(Math.abs(AgentConfigHelper.getSafeEpochOffset(config)) <= 1);
		// Key 0 is a millisecond time written during this update, so it is under a minute old.
		assertTrue(System.currentTimeMillis() - Long.parseLong(config.get(0)) < 60000);
		// The groups broadcast arrives before the config broadcast, and each arrives exactly once.
		assertEquals(Arrays.asList("agent-groups-config", "agent-config"), broadcasts);

		// With key 0 three hours old, this resume updates again, this time as a PUT to the
		// existing agent, which keeps its id.
		resumeWithConfigDue();
		assertTrue(server.list("requests").contains("PUT /agents/" + agentId + " 200"));
		assertEquals(agentId, config().get(6));

		// a request names the api version and keeps the agent's user agent; bodies go as UTF-8
		HttpGet request = new HttpGet(server.url() + "files/welcome.txt");
		// makeConnection sets headers on the request object passed in, which is why the api
		// version header can be read back from it here.
		AgentConnection.makeConnection(request);
		assertEquals(EmbeddedAgent.API_VERSION, request.getFirstHeader(EmbeddedAgent.API_VERSION_KEY).getValue());
		assertFalse(request.containsHeader("User-Agent"));
		// A non-ASCII value checks that JSONToEntity's bytes decode back to the same string as
		// UTF-8.
		JSONObject body = new JSONObject().put("environment", "Тест");
		assertEquals(body.toString(), EntityUtils.toString(AgentConnection.JSONToEntity(body), "UTF-8"));
	}

	@Test
	public void cachedGroupsAreMatchedById() throws Exception {
		// Cached entries in the form the agent config lists groups: id and updated_at, plus a name
		// once the group has been fetched.
		String appearance = "{\"id\":1,\"updated_at\":\"2026-12-01 10:00:00 UTC\"}";
		String limits = "{\"id\":2,\"updated_at\":\"2026-12-02 09:30:00 UTC\",\"name\":\"Limits\"}";
		// Appearance's fetch failed last time, and the cache lists the groups in another order
		AgentConfigIOHelper.writeConfigGroups(app, new JSONArray("[" + limits + "," + appearance + "]"));
		startSession();
		assertArrayEquals(new String[] { "Appearance", "Limits" }, EmbeddedAgent.configurationGroupNames());
		// Limits is matched by id despite its place in the cache and is not fetched again, as the
		// zero count shows.
		assertEquals(0, server.count("GET /configuration_groups/2 200"));

		// the unnamed group first: the named one after it keeps its name
		AgentConfigIOHelper.writeConfigGroups(app, new JSONArray("[" + appearance + "," + limits + "]"));
		// Backdating key 0 makes this resume rerun the group check over the reordered cache.
		resumeWithConfigDue();
		assertArrayEquals(new String[] { "Appearance", "Limits" }, EmbeddedAgent.configurationGroupNames());
	}

	@Test
	public void configurationGroupsGiveTheServersValues() throws Exception {
		startSession();

		assertArrayEquals(new String[] { "Appearance", "Limits" }, EmbeddedAgent.configurationGroupNames());
		Map<String, String> appearance = EmbeddedAgent.configurationGroupAsMap("Appearance");
		assertEquals("Welcome aboard", appearance.get("title"));
		assertEquals("yes", appearance.get("dark_mode"));
		assertEquals(new HashSet<String>(Arrays.asList("max_items", "sale_ends")),
				new HashSet<String>(Arrays.asList(EmbeddedAgent.allKeysForConfigurationGroup("Limits"))));
		assertEquals("Welcome aboard", EmbeddedAgent.configurationStringForKey("title", "Appearance"));
		assertEquals(Float.valueOf(25f), EmbeddedAgent.configurationNumberForKey("max_items", "Limits"));
		// Compared as epoch milliseconds, so the result doesn't depend on the test machine's time
		// zone.
		assertEquals(Instant.parse("2026-12-31T12:30:00Z").toEpochMilli(),
				EmbeddedAgent.configurationDateForKey("sale_ends", "Limits").getTime());
		assertEquals(Boolean.TRUE, EmbeddedAgent.configurationBoolForKey("dark_mode", "Appearance"));
		// The object getter returns the stored string "25", while the number getter gives 25f.
		assertEquals("25", EmbeddedAgent.configurationObjectForKey("max_items", "Limits"));
		// The File item is downloaded once, while its group is converted, and later read from
		// local storage. That is why the server logs a single GET of the file.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/welcome.txt")),
				EmbeddedAgent.configurationFileForKey("welcome_text", "Appearance"));
		assertEquals(1, server.count("GET /files/welcome.txt 200"));

		assertEquals("none", EmbeddedAgent.configurationStringForKey("missing", "Appearance", "none"));
		// A value that doesn't fit the requested type yields the given default: the text title
		// gives 7, and max_items gives false.
		assertEquals(Float.valueOf(7f), EmbeddedAgent.configurationNumberForKey("title", "Appearance", 7f));
		assertEquals(Boolean.FALSE, EmbeddedAgent.configurationBoolForKey("max_items", "Limits", false));
		// An unknown group gives null, not an empty map.
		assertNull(EmbeddedAgent.configurationGroupAsMap("Unknown"));
	}

	@Test
	public void sessionGoesUpWithItsEventsAndLogs() throws Exception {
		String session = startSession();
		// A Cyrillic event name checks that the upload body keeps its characters as UTF-8.
		EmbeddedAgent.sendEvent("меню");
		EmbeddedAgent.endTimedEvent(EmbeddedAgent.startTimedEvent("load"));
		// An empty default handler stops the crash from going further, while the agent still logs
		// it. AgentTestBase restores the real handler after the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
		EmbeddedAgent.updateUncaughtExceptionHandlers(app);
		crash(new IllegalStateException("boom"));
		long start = endSessionEarlier();

		// The stored pause ended 10 s ago, past the 5 s that ends a session. So this resume closes
		// the old session, and the services upload it.
		EmbeddedAgent.onResume(app);
		runServices();
		List<String> uploads = server.list("uploads");
		assertEquals(1, uploads.size());
		JSONObject upload = new JSONObject(uploads.get(0));
		JSONObject uploaded = upload.getJSONObject("session");
		assertEquals(session, uploaded.getString("uuid"));
		// Duration is sent as a string of seconds: (now - 10000) - (now - 20000) = 10000 ms, which
		// gives "10".
		assertEquals("10", uploaded.getString("duration"));
		// start_time_epoch is the start in epoch seconds shifted by the offset in key 12.
		assertEquals(String.valueOf(start / 1000 + AgentConfigHelper.getSafeEpochOffset(config())),
				uploaded.getString("start_time_epoch"));
		assertEquals("меню", upload.getJSONArray("events").getJSONObject(0).getString("name"));
		assertEquals("load", upload.getJSONArray("timedevents").getJSONObject(0).getString("name"));
		assertEquals(1, upload.getJSONArray("logs").length());
		// After a successful upload the queue is empty, and the session's own directory, "app_"
		// plus its id, has been removed.
		assertTrue(AgentSessionIOHelper.loadSessions(app).isEmpty());
		assertFalse(new File(app.getApplicationInfo().dataDir, "app_" + session).exists());
	}

	@Test
	public void sessionWaitsWhileTheServerIsDownAndGoesUpAtALaterResume() throws Exception {
		String session = queueSessionWhileServerIsDown();

		// With the server back, a later pause and resume retries the queued upload.
		EmbeddedAgent.onPause(app);
		EmbeddedAgent.onResume(app);
		runServices();
		assertEquals(session, new JSONObject(server.list("uploads").get(0)).getJSONObject("session").getString("uuid"));
		assertTrue(AgentSessionIOHelper.loadSessions(app).isEmpty());
	}

	@Test
	public void sendLogsUploadsWhatIsQueued() throws Exception {
		hear(EmbeddedAgent.LOGS_PUSHED_COMPLETE_BROADCAST);
		String session = queueSessionWhileServerIsDown();
		// The failed upload while the server was down sent no completion broadcast.
		assertTrue(broadcasts.isEmpty());

		// sendLogs starts the upload without any lifecycle call, and runServices runs it.
		EmbeddedAgent.sendLogs();
		runServices();
		assertEquals(session, new JSONObject(server.list("uploads").get(0)).getJSONObject("session").getString("uuid"));
		assertTrue(AgentSessionIOHelper.loadSessions(app).isEmpty());
		// Exactly one completion broadcast for the one queued session.
		assertEquals(1, broadcasts.size());
	}

	/** Makes the stored config three hours old, so that the resume that follows updates it. */
	private void resumeWithConfigDue() throws Exception {
		HashMap<Integer, String> config = config();
		// Key 0 is in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000 ms before now.
		config.put(0, String.valueOf(System.currentTimeMillis() - 3 * 60 * 60 * 1000));
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgent.onResume(app);
		runServices();
	}

	/** A session closed by a resume while the server is down; the server is back on return. */
	private String queueSessionWhileServerIsDown() throws Exception {
		String session = startSession();
		EmbeddedAgent.sendEvent("offline");
		endSessionEarlier();
		// With the server stopped, the upload at the next resume fails and the closed session
		// stays queued.
		server.stop();
		EmbeddedAgent.onResume(app);
		runServices();
		assertEquals(1, AgentSessionIOHelper.loadSessions(app).size());
		// Listens on the same port again, because the stored endpoint still points at that
		// address.
		server.listen(server.port);
		// Nothing has been uploaded when the helper returns.
		assertTrue(server.list("uploads").isEmpty());
		return session;
	}

	/** Pauses, then stores the session as started 20 s and paused 10 s ago; returns the start. */
	private long endSessionEarlier() throws Exception {
		// The writes come after the pause and its services have run, so nothing later in the pause
		// overwrites the backdated times.
		EmbeddedAgent.onPause(app);
		runServices();
		long now = System.currentTimeMillis();
		// A start 20 s ago and an end 10 s ago make a 10 s session. The end lies past the 5 s gap
		// that closes a session at the next resume.
		AgentSessionIOHelper.writeSessionStart(app, now - 20000);
		AgentSessionIOHelper.writeSessionEnd(app, now - 10000);
		return now - 20000;
	}
}
