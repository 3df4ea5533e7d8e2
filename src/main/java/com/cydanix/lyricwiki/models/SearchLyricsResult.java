/*
 * A song-title search result that also carries one snippet of matching lyrics from the result's
 * highlights array.
 */
package com.cydanix.lyricwiki.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLyricsResult extends SearchSongTitleResult {
    public SearchLyricsResult(final JSONObject searchJSON) throws JSONException {
        super(searchJSON);
        // the key may also come spelled "hightlights"
        final JSONArray highlightsJSON;
        if (searchJSON.has("highlights")) {
            highlightsJSON = searchJSON.getJSONArray("highlights");
        } else {
            highlightsJSON = searchJSON.getJSONArray("hightlights");
        }
        // Only the first highlight is kept; an empty array throws JSONException.
        mHighlights = highlightsJSON.getString(0);
    }

    public String getHighlights() {
        return mHighlights;
    }

    private final String mHighlights;
}
