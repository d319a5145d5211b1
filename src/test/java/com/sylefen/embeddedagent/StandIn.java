package com.sylefen.embeddedagent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stand-in server of stubs/, started in-process on a free loopback port; the agent's default
 * URL points at it.
 */
class StandIn {

	private final Object server;
	final int port;

	StandIn(String dataFile) throws Exception {
		server = Class.forName("AgentServer").getConstructor(String.class).newInstance(dataFile);
		port = listen(0);
		AgentConfigHelper.EmbeddedAgent_API_URL = url();
	}

	String url() {
		return "http://localhost:" + port + "/";
	}

	int listen(int port) throws Exception {
		return (Integer) server.getClass().getMethod("listen", int.class).invoke(server, port);
	}

	void stop() throws Exception {
		server.getClass().getMethod("stop").invoke(server);
	}

	/** One of its lists: agents, uploads or requests. */
	@SuppressWarnings("unchecked")
	List<String> list(String name) throws Exception {
		return new ArrayList<String>((Collection<String>) server.getClass().getField(name).get(server));
	}

	int count(String request) throws Exception {
		int count = 0;
		for (String line : list("requests")) {
			count += line.equals(request) ? 1 : 0;
		}
		return count;
	}
}
