/*
 * Builds an album model from one JSON object, with its artist and its songs held as inner classes
 * read from nested values of that object. A missing name, year, genres or songs, or a song without
 * articleUrl or name, aborts construction with JSONException, while length and URLs are optional.
 * An image set with no entries is stored as null, and image checks go through hasImages.
 */
package com.cydanix.lyricwiki.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album {
    public Album(final JSONObject albumJSON) throws JSONException {
        mLength = albumJSON.optString("length");
        mName = albumJSON.getString("name");
        mYear = albumJSON.getInt("year");
        mImages = new Images(albumJSON);
        // Keeps mImages null unless at least one image key was found.
        if (!hasImages()) {
            mImages = null;
        }
        // The artist comes from the nested "artist" object, where only the name is required.
        mArtist = new Artist(albumJSON);

        mGenres = new ArrayList<String>();
        final JSONArray genresJSON = albumJSON.getJSONArray("genres");
        for (int i = 0; i < genresJSON.length(); i++) {
            final String genre = genresJSON.getString(i);
            mGenres.add(genre);
        }
        mGenres.trimToSize();

        mSongs = new ArrayList<Song>();
        final JSONArray songsJSON = albumJSON.getJSONArray("songs");
        for (int i = 0; i < songsJSON.length(); i++) {
            final JSONObject songJSON = songsJSON.getJSONObject(i);
            final Song song = new Song(songJSON);
            mSongs.add(song);
        }
        mSongs.trimToSize();
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null when no images were parsed; otherwise returns the density-dependent choice made
     * by Images.getThumbnail.
     */
    public Image getThumbnail() {
        final Image thumbnail;
        if (hasImages()) {
            thumbnail = mImages.getThumbnail();
        } else {
            thumbnail = null;
        }
        return thumbnail;
    }

    public ArrayList<Song> getSongs() {
        return mSongs;
    }

    public int getYear() {
        return mYear;
    }

    public boolean hasImages() {
        return mImages != null && mImages.hasImages();
    }

    @Override
    public String toString() {
        return getName();
    }

    private Images mImages;
    private String mLength;
    private String mName;
    private ArrayList<String> mGenres;
    private ArrayList<Song> mSongs;
    private Artist mArtist;
    private int mYear;

    public final class Artist {
        private Artist(final JSONObject albumJSON) throws JSONException {
            final JSONObject artistJSON = albumJSON.getJSONObject("artist");
            mName = artistJSON.getString("name");
            mUrl = artistJSON.optString("url");
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return getName();
        }

        private String mName;
        private String mUrl;
    }

    public final class Song {
        private Song(final JSONObject songJSON) throws JSONException {
            // articleUrl and name are required; a missing song URL reads as empty text.
            mArticleUrl = songJSON.getString("articleUrl");
            mName = songJSON.getString("name");
            mUrl = songJSON.optString("url");
        }

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            return getName();
        }

        private final String mArticleUrl;
        private final String mName;
        private String mUrl;
    }
}
