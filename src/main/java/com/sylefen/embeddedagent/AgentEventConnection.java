/*
 * Declares a package-private subclass of AgentConnection that adds no members of its own.
 */
package com.sylefen.embeddedagent;

class AgentEventConnection extends AgentConnection {

}
