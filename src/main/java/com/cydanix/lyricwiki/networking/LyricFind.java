package com.cydanix.lyricwiki.networking;

import com.android.volley.Response;
import com.cydanix.lyricwiki.misc.Utils;

import org.json.JSONObject;

/**
 * The lyrics rights service. report answers {"response": {"code": N}}, and the code says where the
 * lyrics may come from; fetchLyrics answers {"track": {"lyrics", "copyright", "writer"}}.
 */
public final class LyricFind {

    private static final String URL_API = "https://lyricfind.example/api/";

    /**
     * Licensed: the service's own lyrics are shown with their copyright.
     */
    private static final int CODE_LICENSED = 101;
    /**
     * Licensed to show the wiki's lyrics, with the copyright attribution.
     */
    private static final int CODE_LICENSED_LOCAL = 102;
    /**
     * No rights holder: the wiki's lyrics, without attribution.
     */
    private static final int CODE_UNRESTRICTED = 111;

    public static void fetchLyrics(String album, String artist, String song,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        API.sendRequest(URL_API + "lyrics?" + query(album, artist, song), listener, errorListener);
    }

    public static void report(String album, String artist, String song,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        API.sendRequest(URL_API + "report?" + query(album, artist, song), listener, errorListener);
    }

    public static boolean showLocalLyrics(int code) {
        return code == CODE_UNRESTRICTED;
    }

    public static boolean showLocalLyricsAndCopyright(int code) {
        return code == CODE_LICENSED_LOCAL;
    }

    public static boolean showLyricFindLyricsAndCopyright(int code) {
        return code == CODE_LICENSED;
    }

    /**
     * An unknown album is left out.
     */
    private static String query(String album, String artist, String song) {
        String query = "artist=" + Utils.urlEncode(artist) + "&song=" + Utils.urlEncode(song);
        return Utils.validStrings(album) ? query + "&album=" + Utils.urlEncode(album) : query;
    }
}
