/*
 * Holds one image entry read from a JSON object with height, width and url, and orders images by
 * size.
 */
package com.cydanix.lyricwiki.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyImage implements Comparable<SpotifyImage> {
    private final int height;
    private final int width;
    private final String url;

    /**
     * getInt and getString throw JSONException when a key is missing or of the wrong type, so
     * construction fails instead of leaving defaults.
     */
    public SpotifyImage(JSONObject item) throws JSONException {
        height = item.getInt("height");
        width = item.getInt("width");
        url = item.getString("url");
    }

    public String getUrl() {
        return url;
    }

    // An image only ranks above or below another when both its height and width do
    @Override
    public int compareTo(SpotifyImage another) {
        if (height > another.height && width > another.width) {
            return 1;
        } else if (height < another.height && width < another.width) {
            return -1;
        } else {
            // Mixed cases land here: 640x300 against 300x640 gives 0, as do two images of equal
            // size.
            return 0;
        }
    }
}
