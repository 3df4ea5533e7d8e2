/*
 * Builds lyrics API URLs from an endpoint path and URL-encoded query values, then hands each one
 * to API.sendRequest. Every call is one asynchronous JSON request whose listener or error listener
 * runs later. All six public methods go through request, which puts the shared base URL in front
 * of the path. Callers read the answer under "result" and may load its "url" values the same way.
 */
package com.cydanix.lyricwiki.networking;

import com.android.volley.Response;
import com.cydanix.lyricwiki.misc.Utils;

import org.json.JSONObject;

/**
 * The lyrics API. Lookups answer {"result": {...}} and searches {"result": [...]}; the "url" of
 * each result is an API URL that API.sendRequest loads in turn.
 */
public final class Wikia {

    private static final String URL_API = "https://lyrics.example/api/";

    public static void getAlbum(String album, String artist, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        // Every value goes through Utils.urlEncode, so spaces or an ampersand in a name stay
        // inside one parameter and cannot split the query.
        request("album?album=" + Utils.urlEncode(album) + "&artist=" + Utils.urlEncode(artist), listener,
                errorListener);
    }

    public static void getArtist(String artist, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        request("artist?artist=" + Utils.urlEncode(artist), listener, errorListener);
    }

    public static void getSong(String artist, String song, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        request("song?artist=" + Utils.urlEncode(artist) + "&song=" + Utils.urlEncode(song), listener,
                errorListener);
    }

    public static void searchArtist(String query, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // The three searches differ only in the path segment, and each answers with an array under
        // "result" rather than a single object.
        request("search/artist?query=" + Utils.urlEncode(query), listener, errorListener);
    }

    public static void searchLyrics(String query, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        request("search/lyrics?query=" + Utils.urlEncode(query), listener, errorListener);
    }

    public static void searchSong(String query, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        request("search/song?query=" + Utils.urlEncode(query), listener, errorListener);
    }

    /**
     * The base URL is joined to the path only here, so changing the host means changing URL_API
     * alone.
     */
    private static void request(String path, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        API.sendRequest(URL_API + path, listener, errorListener);
    }
}
