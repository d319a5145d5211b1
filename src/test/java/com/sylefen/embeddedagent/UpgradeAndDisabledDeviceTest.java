package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Forced upgrade prompts, the disabled device and a config without groups, the stand-in serving a
 * copy of its data that each test may change.
 */
public class UpgradeAndDisabledDeviceTest extends AgentTestBase {

	private static final String MESSAGE = "A new version of this app is ready.";

	private StandIn server;
	private JSONObject data;
	private Path dataFile;

	@Before
	public void serveData() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/agent-data.json")), StandardCharsets.UTF_8));
		dataFile = Files.createTempFile("agent-data", ".json");
		save();
		server = new StandIn(dataFile.toString());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void forcedUpgradePromptsUntilTheIgnoreLimit() throws Exception {
		data.getJSONObject("agent").put("enforce_active_version", true).getJSONObject("version_management")
				.put("active_version", "2.0.0").put("ignore_upgrade_limit", 1);
		save();
		startSession();
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(UpgradeDialogActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals(server.url() + "files/welcome.txt", prompt.getStringExtra(UpgradeDialogActivity.DOWNLOAD_URL));
		assertEquals(MESSAGE, prompt.getStringExtra(UpgradeDialogActivity.CUSTOM_MESSAGE));
		assertEquals("1", config().get(20));
		AlertDialog dialog = showDialog(prompt);
		assertEquals(MESSAGE, shadowOf(dialog).getMessage());
		assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// less than a minute later: no prompt
		EmbeddedAgent.onResume(app);
		runServices();
		assertNull(shadowOf(app).getNextStartedActivity());

		// a minute on, the limit is reached: no Ignore, and the count starts again
		lastPromptMinutesAgo(2);
		prompt = shadowOf(app).getNextStartedActivity();
		assertFalse(prompt.getBooleanExtra(UpgradeDialogActivity.NO_BUTTON_OPTION, true));
		assertEquals("0", config().get(20));
		assertEquals(View.GONE, showDialog(prompt).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// the app runs the active version: no prompt
		data.getJSONObject("agent").getJSONObject("version_management").put("active_version", "1.9.2");
		save();
		HashMap<Integer, String> config = config();
		config.put(0, null);
		AgentConfigIOHelper.writeConfig(app, config);
		lastPromptMinutesAgo(2);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installDownloadsAndOpensThePackage() throws Exception {
		Intent prompt = new Intent(app, UpgradeDialogActivity.class)
				.putExtra(UpgradeDialogActivity.DOWNLOAD_URL, server.url() + "files/app.apk")
				.putExtra(UpgradeDialogActivity.CUSTOM_MESSAGE, MESSAGE);
		ActivityController<UpgradeDialogActivity> controller = Robolectric.buildActivity(UpgradeDialogActivity.class, prompt).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals(server.url() + "files/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

		// turned while downloading: the new activity installs, and only it listens
		UpgradeDialogActivity activity = controller.recreate().get();
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());

		downloadComplete(7);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		downloadComplete(0);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void disabledDeviceIsToldAndTheProcessEnds() throws Exception {
		data.getJSONObject("agent").put("device_enabled", "false");
		save();
		startSession();
		assertEquals("You do not have permission to run this application.", notification().getContentText());
		assertEquals("Embedded Agent", notification().getContentTitle());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// while disabled every resume asks again, and the server's message shows
		data.getJSONObject("agent").put("device_disabled_message", "This device is blocked.");
		save();
		EmbeddedAgent.onResume(app);
		runServices();
		assertEquals("This device is blocked.", notification().getContentText());
	}

	@Test
	public void configWithoutGroupsIsStillStored() throws Exception {
		data.remove("configuration_groups");
		save();
		startSession();
		assertTrue(server.list("agents").contains(config().get(6)));
	}

	/** The stand-in reads its data file at each request. */
	private void save() throws Exception {
		Files.write(dataFile, data.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void lastPromptMinutesAgo(int minutes) throws Exception {
		HashMap<Integer, String> config = config();
		config.put(21, String.valueOf(System.currentTimeMillis() - minutes * 60 * 1000));
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgent.onResume(app);
		runServices();
	}

	private AlertDialog showDialog(Intent prompt) {
		Robolectric.buildActivity(UpgradeDialogActivity.class, prompt).setup();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void downloadComplete(long id) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private org.robolectric.shadows.ShadowNotification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(47);
		return shadowOf(notification);
	}
}
