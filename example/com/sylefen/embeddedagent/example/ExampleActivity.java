package com.sylefen.embeddedagent.example;

import android.os.Bundle;

import com.sylefen.embeddedagent.EmbeddedAgent;
import com.sylefen.embeddedagent.EmbeddedAgentActivity;

/**
 * The README's example: a host app's activity. EmbeddedAgentActivity tells the agent of each
 * resume and pause.
 */
public class ExampleActivity extends EmbeddedAgentActivity {

    /**
     * The example's calls run only after the agent is configured here, from this activity's
     * resources.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id is the string resource EmbeddedAgent_applicationID
        EmbeddedAgent.configureAgent(this);
    }

    /** What the app does when its user opens the menu; returns the menu's title. */
    public String openMenu() {
        // The returned id is the only handle for ending this timed event, which spans both calls
        // below.
        String loading = EmbeddedAgent.startTimedEvent("menu_loading");
        EmbeddedAgent.sendEvent("menu_opened", "main");
        // "Menu" comes back when the Appearance group or its title key is not stored.
        String title = EmbeddedAgent.configurationStringForKey("title", "Appearance", "Menu");
        EmbeddedAgent.endTimedEvent(loading);
        return title;
    }
}
