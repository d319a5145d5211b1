package com.sylefen.embeddedagent;

// default access
class AgentLoggingConnection extends AgentConnection {

}
