package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for TestFlight's beta-testing SDK, which no package registry serves: take-off and the
 * remote log only write to the device log.
 */
public final class TestFlight {

    private TestFlight() {
    }

    public static void takeOff(Application application, String appToken) {
        android.util.Log.i("TestFlight", "take-off");
    }

    public static void log(String message) {
        android.util.Log.i("TestFlight", message);
    }
}
