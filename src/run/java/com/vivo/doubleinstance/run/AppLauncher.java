package com.vivo.doubleinstance.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric (the host) and prints its settings screen (AppScreen), or,
 * given a class name, runs that one (the widget library's example).
 */
public class AppLauncher {
    public static void main(String[] args) throws ClassNotFoundException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(args.length > 0 ? Class.forName(args[0]) : AppScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
