/*
 * The base search hit: a required name and URL, plus any images found among the same object's
 * keys, with an empty image set stored as null.
 */
package com.cydanix.lyricwiki.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {
    public SearchResult(final JSONObject searchResultJSON) throws JSONException {
        mName = searchResultJSON.getString("name");
        mUrl = searchResultJSON.getString("url");

        mImages = new Images(searchResultJSON);
        if (!hasImages()) {
            mImages = null;
        }
    }

    /**
     * May return null; check hasImages first.
     */
    public Images getImages() {
        return mImages;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasImages() {
        return mImages != null && mImages.hasImages();
    }

    @Override
    public String toString() {
        return getName();
    }

    private Images mImages;
    private final String mName;
    private final String mUrl;
}
