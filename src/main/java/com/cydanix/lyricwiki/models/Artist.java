/*
 * Builds an artist model from a JSON object: its name and images, an optional list of albums, and
 * an optional loose song list wrapped in a pseudo-album named by the unknownAlbum string resource.
 * The inner Album has two forms: entries from the "albums" array carry a name, URL, year and
 * images but no songs, while the pseudo-album carries only songs. Inner albums refer to the
 * enclosing artist for images and to recognise the pseudo-album.
 */
package com.cydanix.lyricwiki.models;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Artist {
    public Artist(final JSONObject artistJSON) throws JSONException {
        mName = artistJSON.getString("name");
        // The artist's images must be set before the albums are parsed, because each inner album's
        // hasImages, called in its constructor, also consults the artist's images.
        mImages = new Images(artistJSON);
        if (!hasImages()) {
            mImages = null;
        }

        final JSONArray albumsJSON = artistJSON.optJSONArray("albums");
        // An absent or empty array leaves mAlbums null rather than empty, so callers check
        // hasAlbums first.
        if (albumsJSON != null && albumsJSON.length() >= 1) {
            mAlbums = new ArrayList<Album>();
            for (int i = 0; i < albumsJSON.length(); i++) {
                final JSONObject albumJSON = albumsJSON.getJSONObject(i);
                // Album here is the inner Artist.Album, which shadows the top-level model of the
                // same name.
                final Album album = new Album(albumJSON);
                mAlbums.add(album);
            }
            mAlbums.trimToSize();
        }

        final JSONArray songsJSON = artistJSON.optJSONArray("songs");
        if (songsJSON != null && songsJSON.length() >= 1) {
            // The pseudo-album is kept apart from mAlbums and is created only when there is at
            // least one song.
            mOtherSongs = new Album(songsJSON);
        }
    }

    public ArrayList<Album> getAlbums() {
        return mAlbums;
    }

    public String getName() {
        return mName;
    }

    public Album getOtherSongs() {
        return mOtherSongs;
    }

    public boolean hasAlbums() {
        return mAlbums != null && !mAlbums.isEmpty();
    }

    public boolean hasImages() {
        return mImages != null && mImages.hasImages();
    }

    public boolean hasOtherSongs() {
        return mOtherSongs != null;
    }

    @Override
    public String toString() {
        return getName();
    }

    private ArrayList<Album> mAlbums;
    private Images mImages;
    private String mName;
    private Album mOtherSongs;

    public final class Song {
        private Song(final JSONObject songJSON) throws JSONException {
            mArticleUrl = songJSON.getString("articleUrl");
            mName = songJSON.getString("name");
            mUrl = songJSON.optString("url");
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return getName();
        }

        private final String mArticleUrl;
        private final String mName;
        private final String mUrl;
    }

    public final class Album {
        private Album(final JSONArray songsJSON) throws JSONException {
            mName = LyricallyApp.getContext().getString(R.string.unknownAlbum);

            mSongs = new ArrayList<Song>();
            for (int i = 0; i < songsJSON.length(); i++) {
                final JSONObject songJSON = songsJSON.getJSONObject(i);
                final Song song = new Song(songJSON);
                mSongs.add(song);
            }
            mSongs.trimToSize();
        }

        private Album(final JSONObject albumJSON) throws JSONException {
            mName = albumJSON.getString("name");
            mUrl = albumJSON.getString("url");
            mYear = albumJSON.getInt("year");
            mImages = new Images(albumJSON);
            if (!hasImages()) {
                mImages = null;
            }
        }

        public String getName() {
            return mName;
        }

        /**
         * Null for albums built from an object; only the pseudo-album holds songs.
         */
        public ArrayList<Song> getSongs() {
            return mSongs;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getYear() {
            return mYear;
        }

        public boolean hasImages() {
            // The && binds first, so an album with no images of its own still reports images when
            // the artist has any; in that case the constructor also keeps its empty Images object.
            return mImages != null && mImages.hasImages() || Artist.this.hasImages();
        }

        public boolean hasYear() {
            // Zero stands for no year; the pseudo-album never sets one, so it reports false.
            return mYear != 0;
        }

        public boolean isUnknownAlbum() {
            // Identity check: only the exact instance held as the artist's other songs matches.
            return this == Artist.this.getOtherSongs();
        }

        @Override
        public String toString() {
            return getName();
        }

        private Images mImages;
        private final String mName;
        private ArrayList<Song> mSongs;
        private String mUrl;
        private int mYear;
    }
}
