package com.apps.intersofteagles.myherd;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the backend replacement once for the test JVM, outside any Robolectric sandbox. */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        backend.Backend.start();
    }
}
