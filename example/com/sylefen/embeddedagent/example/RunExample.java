package com.sylefen.embeddedagent.example;

import com.sylefen.embeddedagent.AgentTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the README's example under Robolectric, against the stand-in server on localhost:8047. It
 * does the host's part only: the activity's lifecycle, the services that Android would run, a
 * user who stays on the menu for two seconds (sessions under one second are not kept), and the
 * 5 s wait that ends a session.
 */
public class RunExample extends AgentTestBase {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
        // Runs the services that configureAgent started, so the configuration is stored before the
        // first resume.
        runServices();
        activity.start().resume();
        runServices();

        System.out.println("Example read the menu title: " + activity.get().openMenu());
        // Keeps the session past the one-second minimum.
        Thread.sleep(2000);

        activity.pause();
        runServices();
        // Longer than the 5 s wait, so the resume below closes this session and queues it for
        // upload.
        Thread.sleep(5500);
        activity.resume();
        runServices();
        System.out.println("Example done: the stand-in has printed the session it received");
    }
}
