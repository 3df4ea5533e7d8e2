/*
 * Gives each screen and control the app tracks its own named call, and turns each call into one
 * EventTracker event. Screen calls go through screen, which sends WikiaTrackable.ACTION_SCREEN
 * with the name under KEY_SCREEN_NAME, so WikiaTrackable can route them to its screen handler.
 * Other calls either send an action with a single key-value entry through event, or call onEvent
 * with the action alone. installReferrer passes the caller's whole map on as the event data.
 */
package com.cydanix.lyricwiki.tracker;

import com.cydanix.tracker.EventTracker;

import java.util.Collections;
import java.util.Map;

/**
 * One static call for each thing the app tracks. Every call becomes one event on EventTracker: a
 * screen event, or an action whose one data entry carries the call's arguments.
 */
public final class TrackerUtil {

    public static void albumScreen() {
        screen("album");
    }

    public static void artistScreen() {
        screen("artist");
    }

    public static void homeScreen(boolean musicDetected) {
        // The flag picks one of two screen names, so the home screen is counted separately with
        // and without detected music.
        screen(musicDetected ? "home with music" : "home without music");
    }

    public static void lyricScreen() {
        screen("lyrics");
    }

    public static void searchResultsScreen(String type) {
        screen("search results " + type);
    }

    public static void installReferrer(Map<String, String> keyValues) {
        // The caller's map becomes the event data with all its entries, unlike the single-entry
        // events below.
        EventTracker.get().onEvent("install referrer", keyValues);
    }

    public static void lyricsControlsPressed(String control) {
        event("lyrics controls", "pressed", control);
    }

    public static void lyricsFound(String artist, String song) {
        // Artist and song are joined into one value, e.g. "Copper Fields" and "Open Road" give
        // "Copper Fields - Open Road".
        event("lyrics", "found", artist + " - " + song);
    }

    public static void lyricsNotFound(String artist, String song) {
        event("lyrics", "not found", artist + " - " + song);
    }

    public static void lyricsSharePressed() {
        EventTracker.get().onEvent("lyrics share pressed");
    }

    public static void notificationPermissionDialog(boolean setUpNow) {
        // The data map holds only strings, so the flag is sent as "true" or "false".
        event("notification permission", "dialog", String.valueOf(setUpNow));
    }

    public static void notificationPermissionResult(boolean granted) {
        event("notification permission", "result", String.valueOf(granted));
    }

    public static void playerWidgetPressed(String control) {
        event("player widget", "pressed", control);
    }

    public static void slideMenuOpen() {
        EventTracker.get().onEvent("slide menu open");
    }

    public static void slideMenuPress(String item) {
        event("slide menu", "pressed", item);
    }

    public static void spotifyTapped() {
        EventTracker.get().onEvent("spotify tapped");
    }

    public static void topTrackPressed() {
        EventTracker.get().onEvent("top track pressed");
    }

    private static void event(String action, String key, String value) {
        // Collections.singletonMap gives an immutable one-entry map, so anything that tries to add
        // to the data throws.
        EventTracker.get().onEvent(action, Collections.singletonMap(key, value));
    }

    private static void screen(String name) {
        // WikiaTrackable tells screens apart only by comparing the action with ACTION_SCREEN, so
        // screen events must be built with these constants.
        event(WikiaTrackable.ACTION_SCREEN, WikiaTrackable.KEY_SCREEN_NAME, name);
    }
}
