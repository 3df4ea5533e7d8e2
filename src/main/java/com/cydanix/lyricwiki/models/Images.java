/*
 * Holds up to three sizes of one picture (large, medium and small) read from JSON keys, given as a
 * single URL, or restored from a Parcel. The getters fall back to whichever size exists, so asking
 * for one size still yields an image whenever any was supplied. getThumbnail picks between large
 * and medium by screen density.
 */
package com.cydanix.lyricwiki.models;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Images implements Parcelable {
    /**
     * Large prefers large_image over icon400, and medium prefers medium_image over icon; small has
     * only small_image. An absent key leaves its slot null.
     */
    public Images(final JSONObject imagesJSON) throws JSONException {
        if (imagesJSON.has("large_image")) {
            final String imageUrl = imagesJSON.getString("large_image");
            mLarge = new Image(1, imageUrl);
        } else if (imagesJSON.has("icon400")) {
            final String imageUrl = imagesJSON.getString("icon400");
            mLarge = new Image(1, imageUrl);
        }

        if (imagesJSON.has("medium_image")) {
            final String imageUrl = imagesJSON.getString("medium_image");
            mMedium = new Image(2, imageUrl);
        } else if (imagesJSON.has("icon")) {
            final String imageUrl = imagesJSON.getString("icon");
            mMedium = new Image(2, imageUrl);
        }

        if (imagesJSON.has("small_image")) {
            final String imageUrl = imagesJSON.getString("small_image");
            mSmall = new Image(3, imageUrl);
        }
    }

    /**
     * Only the large slot is set, yet getMedium and getThumbnail still return it through their
     * fallbacks.
     */
    public Images(final String imageUrl) {
        mLarge = new Image(1, imageUrl);
    }

    /**
     * Reads the three slots in the same order writeToParcel writes them; changing either order
     * would swap the sizes.
     */
    private Images(final Parcel in) {
        mLarge = in.readParcelable(Image.class.getClassLoader());
        mMedium = in.readParcelable(Image.class.getClassLoader());
        mSmall = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Tries large, then medium, then small; the result is null only when no slot is set.
     */
    public Image getLarge() {
        final Image large;
        if (mLarge != null) {
            large = mLarge;
        } else if (mMedium != null) {
            large = mMedium;
        } else if (mSmall != null) {
            large = mSmall;
        } else {
            large = null;
        }
        return large;
    }

    /**
     * Tries medium, then large, then small, so a set holding only a small image still yields one.
     */
    public Image getMedium() {
        final Image medium;
        if (mMedium != null) {
            medium = mMedium;
        } else if (mLarge != null) {
            medium = mLarge;
        } else if (mSmall != null) {
            medium = mSmall;
        } else {
            medium = null;
        }
        return medium;
    }

    /**
     * High-density screens get the largest image available; other screens get the medium one.
     */
    public Image getThumbnail() {
        final Image thumbnail;
        if (LyricallyApp.isDeviceHighDensity()) {
            thumbnail = getLarge();
        } else {
            thumbnail = getMedium();
        }
        return thumbnail;
    }

    /**
     * Counts the filled slots and picks the matching plural form of the images resource, passing
     * the count for formatting; with large and small set, the count is 2.
     */
    public String getTitle() {
        int imageCount = 0;
        if (mLarge != null) {
            imageCount++;
        }
        if (mMedium != null) {
            imageCount++;
        }
        if (mSmall != null) {
            imageCount++;
        }

        final Resources resources = LyricallyApp.getContext().getResources();
        return resources.getQuantityString(R.plurals.images, imageCount, imageCount);
    }

    public boolean hasImages() {
        return mLarge != null || mMedium != null || mSmall != null;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    private Image mLarge;
    private Image mMedium;
    private Image mSmall;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int destFlags) {
        dest.writeParcelable(mLarge, destFlags);
        dest.writeParcelable(mMedium, destFlags);
        dest.writeParcelable(mSmall, destFlags);
    }

    public static final Creator<Images> CREATOR = new Creator<Images>() {
        @Override
        public Images createFromParcel(final Parcel source) {
            return new Images(source);
        }

        @Override
        public Images[] newArray(final int size) {
            return new Images[size];
        }
    };
}
