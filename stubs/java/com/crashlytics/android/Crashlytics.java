// Stub: a plain stand-in for the crash-report service's client, which no package registry serves.
// Nothing initialises it, so CrashlyticsLogger never reaches it.
package com.crashlytics.android;

public class Crashlytics {

    public static Crashlytics getInstance() {
        return null;
    }

    public static void log(int priority, String tag, String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
