package com.sylefen.embeddedagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the agent: runs the services that the agent starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

	protected Application app;
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUpAgent() {
		app = RuntimeEnvironment.getApplication();
		// The context is set before any test calls the agent.
		EmbeddedAgent.setContext(app);
		// A test may change this static, so each test starts from the default.
		AgentConfigHelper.EmbeddedAgent_API_URL = "http://localhost:8047/";
		// Saved because tests install their own handler and the agent chains onto it. Both are
		// JVM-wide and would otherwise leak into later tests.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** Runs every service the agent has started, as Android would, then the main looper. */
	protected void runServices() throws Exception {
		// Loops until no started service is left, so services started by a handled service also
		// run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
					.asSubclass(IntentService.class);
			Robolectric.buildIntentService(service, intent).create().handleIntent();
			// Lets what the service posted to the main thread run before the next service.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected HashMap<Integer, String> config() {
		return AgentConfigIOHelper.loadConfig(app);
	}

	/** Configures the agent from resources and resumes: a session is open. Returns its id. */
	protected String startSession() throws Exception {
		EmbeddedAgent.configureAgent(app);
		runServices();
		EmbeddedAgent.onResume(app);
		runServices();
		return AgentSessionIOHelper.loadCurrentSessionStartID(app);
	}

	/** Throws the exception uncaught on a thread of its own. */
	protected static void crash(final RuntimeException exception) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw exception;
		});
		thread.start();
		// Joining waits for the uncaught handlers to finish, so asserts after crash see their
		// effects.
		thread.join();
	}
}
