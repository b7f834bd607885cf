/*
 * Runs one scenario of the stand-in game under Robolectric (the Android host here):
 * java ... com.ixriza.example.GameLauncher <scenario>; the README gives the mvn command.
 */
package com.ixriza.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class GameLauncher {
    public static void main(String[] args) {
        String scenario = args.length > 0 ? args[0] : "download";
        Result result = new JUnitCore().run(Request.method(GameRun.class, scenario));
        for (Failure failure : result.getFailures()) {
            System.out.println("[game] scenario failed: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        if (result.getRunCount() == 0) {
            System.out.println("[game] no such scenario: " + scenario);
        }
        System.exit(result.wasSuccessful() && result.getRunCount() > 0 ? 0 : 1);
    }
}
