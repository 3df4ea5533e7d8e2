/*
 * Extends a search hit with the song's article URL, its artist's name and URL, and optionally its
 * album, all read from the same JSON object.
 */
package com.cydanix.lyricwiki.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongTitleResult extends SearchResult {
    public SearchSongTitleResult(final JSONObject searchJSON) throws JSONException {
        super(searchJSON);

        mArticleUrl = searchJSON.getString("articleUrl");

        // The album is optional, but when it is present both its name and URL are required;
        // without it, getAlbum returns null.
        if (searchJSON.has("album")) {
            final JSONObject albumJSON = searchJSON.getJSONObject("album");
            mAlbum = albumJSON.getString("name");
            mAlbumUrl = albumJSON.getString("url");
        }

        final JSONObject artistJSON = searchJSON.getJSONObject("artist");
        mArtist = artistJSON.getString("name");
        mArtistUrl = artistJSON.getString("url");
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getArtist() {
        return mArtist;
    }

    private final String mArticleUrl;
    private String mAlbum;
    private String mAlbumUrl;
    private final String mArtist;
    private final String mArtistUrl;
}
