/*
 * Declares a public subclass of AgentService that adds no fields, methods or behavior of its own.
 */
package com.sylefen.embeddedagent;

public class AgentEventService extends AgentService {
	
}
