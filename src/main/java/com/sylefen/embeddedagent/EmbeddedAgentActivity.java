package com.sylefen.embeddedagent;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that forwards its lifecycle to the Embedded Agent. Extend this
 * class to quickly set up the Embedded Agent library.
 *
 */
public class EmbeddedAgentActivity extends Activity {

    /**
     * Registers the Embedded Agent's uncaught exception handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so that exceptions before the first onResume also reach the
        // agent. onResume registers again to cover threads started later.
        EmbeddedAgent.updateUncaughtExceptionHandlers(this);
    }

    /**
     * Notifies the Embedded Agent that the activity resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EmbeddedAgent.onResume(this);
    }

    /**
     * Notifies the Embedded Agent that the activity paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A pause is recorded on every pause. The 5-second gap in the resume check keeps brief
        // pauses within one session.
        EmbeddedAgent.onPause(this);
    }
}
