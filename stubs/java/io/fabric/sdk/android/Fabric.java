// Stub: a plain stand-in for the crash-report service's SDK, which no package registry serves.
// Nothing initialises it.
package io.fabric.sdk.android;

public class Fabric {

    public static boolean isInitialized() {
        return false;
    }
}
