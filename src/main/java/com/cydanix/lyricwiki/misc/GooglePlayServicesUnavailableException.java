/*
 * Checked exception that loadAd throws when Play services are unavailable.
 */
package com.cydanix.lyricwiki.misc;

public class GooglePlayServicesUnavailableException extends Exception {
    public GooglePlayServicesUnavailableException() {
        super("Google Play services are unavailable!");
    }
}
