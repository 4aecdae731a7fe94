/*
 * Debug logging helpers: logIfFalse sends a failed check to logDefault, which passes a fixed
 * message to log.
 */
package com.evrinex.homestyler.helpers.debug;

public class DebugLog {

    public static void log(String text) {
    }

    public static void logIfFalse(boolean comparison) {
        if (!comparison) {
            logDefault();
        }
    }

    public static void logDefault() {
        log("HomeStyler Debug");
    }
}
