package com.cydanix.lyricwiki.models;

import android.content.Context;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;
import com.cydanix.lyricwiki.misc.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Song {
    public Song(final JSONObject songJSON) throws JSONException {
        mArticleUrl = songJSON.getString("articleUrl");
        // optString yields empty text when lyrics are absent, which hasLyrics treats as no lyrics.
        mLyrics = songJSON.optString("lyrics");
        mName = songJSON.getString("name");

        mImages = new Images(songJSON);
        if (!hasImages()) {
            mImages = null;
        }

        // The album object is read only when present; the artist object is required and throws
        // JSONException if missing.
        if (songJSON.has("album")) {
            mAlbum = new Album(songJSON);
        }
        mArtist = new Artist(songJSON);
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public String getArticleUrl() {
        return mArticleUrl;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public Images getImages() {
        return mImages;
    }

    /**
     * Replaces the parsed lyrics; hasLyrics checks whatever was set last.
     */
    public void setLyrics(final String lyrics) {
        mLyrics = lyrics;
    }

    public String getLyrics() {
        return mLyrics;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null without images; otherwise returns the density-based choice made by Images.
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

    public boolean hasAlbum() {
        return mAlbum != null;
    }

    public boolean hasImages() {
        return mImages != null && mImages.hasImages();
    }

    /**
     * False for null or blank lyrics, and for text equal, ignoring case, to the instrumental or
     * untitledAlbum string resources; any other non-blank text counts as lyrics.
     */
    public boolean hasLyrics() {
        boolean hasLyrics = false;

        if (Utils.validStrings(mLyrics)) {
            hasLyrics = true;

            final Context context = LyricallyApp.getContext();
            if (mLyrics.equalsIgnoreCase(context.getString(R.string.instrumental))
                    || mLyrics.equalsIgnoreCase(context.getString(R.string.untitledAlbum))) {
                hasLyrics = false;
            }
        }

        return hasLyrics;
    }

    public void setCopyright(final String copyright) {
        mCopyright = copyright;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    private Album mAlbum;
    private final String mArticleUrl;
    private final Artist mArtist;
    private String mCopyright;
    private Images mImages;
    private String mLyrics;
    private final String mName;
    private String writer;

    public final class Album {
        /**
         * Reads the nested "album" object, where the name and URL are both required.
         */
        private Album(final JSONObject songJSON) throws JSONException {
            final JSONObject albumJSON = songJSON.getJSONObject("album");
            mName = albumJSON.getString("name");
            mUrl = albumJSON.getString("url");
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

        private final String mName;
        private final String mUrl;
    }

    public final class Artist {
        /**
         * Reads the nested "artist" object; here too the name and URL are both required.
         */
        private Artist(final JSONObject songJSON) throws JSONException {
            final JSONObject artistJSON = songJSON.getJSONObject("artist");
            mName = artistJSON.getString("name");
            mUrl = artistJSON.getString("url");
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

        private final String mName;
        private final String mUrl;
    }
}
