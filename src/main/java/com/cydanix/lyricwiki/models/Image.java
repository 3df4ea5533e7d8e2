/*
 * Carries one image URL and its size code through Android Parcels. writeToParcel writes the int
 * and then the string, and the private constructor reads them back in that same order.
 */
package com.cydanix.lyricwiki.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydanix.lyricwiki.misc.Utils;

/**
 * One image URL with its size slot in Images: 1 large, 2 medium, 3 small.
 */
public class Image implements Parcelable {
    public Image(final int size, final String url) {
        mSize = size;
        mUrl = url;
    }

    /**
     * Must read in the same order writeToParcel writes, size then URL, or the fields come back
     * swapped or garbled.
     */
    private Image(final Parcel in) {
        mSize = in.readInt();
        mUrl = in.readString();
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasUrl() {
        return Utils.validStrings(mUrl);
    }

    @Override
    public String toString() {
        // Returns the raw URL, so the result is null when the image was built with a null URL.
        return getUrl();
    }

    private final int mSize;
    private final String mUrl;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int destFlags) {
        dest.writeInt(mSize);
        dest.writeString(mUrl);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(final Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(final int size) {
            return new Image[size];
        }
    };
}
