/*
 * A chart entry built from a JSON wrapper whose "track" object supplies the name, artists,
 * optional image and id. fromJson is the only way to create one; it turns the id into a Spotify
 * track URI and keeps a single image URL as the track's picture.
 */
package com.cydanix.lyricwiki.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopTrack {

    private String spotifyUri;
    private String album;
    private String artist;
    private Images images;
    private String name;

    private TopTrack(String album, String name, String artist, Images images, String spotifyUri) {
        this.album = album;
        this.name = name;
        this.artist = artist;
        this.images = images;
        this.spotifyUri = spotifyUri;
    }

    /**
     * An id of "abc" yields "spotify:track:abc"; a missing track, name, artists array or id throws
     * inside the try, and the method returns null.
     */
    public static TopTrack fromJson(JSONObject json) {
        TopTrack result = null;
        try {
            JSONObject track = json.getJSONObject("track");
            JSONArray trackArtists = track.getJSONArray("artists");

            String name = track.getString("name");
            String artist = getArtistName(trackArtists);
            Images trackImages = parseImagesData(track);
            String spotifyUri = "spotify:track:" + track.getString("id");

            result = new TopTrack("", name, artist, trackImages, spotifyUri);
        } catch (JSONException ignored) {
            // incomplete entries yield null
        }
        return result;
    }

    private static String getArtistName(JSONArray trackArtists) throws JSONException {
        // Takes the first listed artist only; an empty array gives a null artist rather than an
        // error.
        return trackArtists.length() > 0 ? trackArtists.getJSONObject(0).getString("name") : null;
    }

    private static Images parseImagesData(JSONObject track) throws JSONException {
        Images trackImages;

        // Both an absent key and an explicit JSON null leave the images null; an image object that
        // is present must have a url.
        if (track.has("image") && !JSONObject.NULL.equals(track.get("image"))) {
            JSONObject image = track.getJSONObject("image");
            trackImages = new Images(image.getString("url"));
        } else {
            trackImages = null;
        }
        return trackImages;
    }

    public String getSpotifyUri() {
        return spotifyUri;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public Images getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public String getSubTitle() {
        return getArtist();
    }

    /**
     * The single URL sits in the large slot, which Images falls back to for either screen density.
     */
    public Image getThumbnail() {
        return hasImages() ? images.getThumbnail() : null;
    }

    public String getTitle() {
        return getName();
    }

    public boolean hasImages() {
        return images != null && images.hasImages();
    }

    @Override
    public String toString() {
        return getName();
    }
}
