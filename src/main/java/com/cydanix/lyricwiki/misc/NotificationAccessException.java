/*
 * Checked exception whose message says the app lacks notification access.
 */
package com.cydanix.lyricwiki.misc;

public class NotificationAccessException extends Exception {
    public NotificationAccessException() {
        super("App does not have Notification access!");
    }
}
