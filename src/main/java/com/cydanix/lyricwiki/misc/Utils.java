/*
 * Static helpers for the UI layer: a readable device name, hiding the soft keyboard, a browser
 * intent, a share message capped at 140 characters, UTF-8 URL encoding and decoding, and a
 * blank-string check. makeShareText and both URL helpers use that check to decide whether an
 * argument is usable, and makeShareText reads its templates through LyricallyApp.getContext.
 */
package com.cydanix.lyricwiki.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cydanix.lyricwiki.LyricallyApp;
import com.cydanix.lyricwiki.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Utils {
    /**
     * Leaves out the maker when the model already starts with it, ignoring case: maker "Maker"
     * with model "maker X1" gives "maker X1", while model "X1" gives "Maker X1".
     */
    public static String getFullDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        final String device;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            device = model;
        } else {
            device = manufacturer + " " + model;
        }
        return device;
    }

    /**
     * Only the view's context and window token are used, so any view in the window will do.
     */
    public static void hideKeyboard(final View anyView) {
        final InputMethodManager inputManager = (InputMethodManager) anyView.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
    }

    public static Intent makeBrowserUrlIntent(final String url) {
        final Uri urlUri = Uri.parse(url);
        return new Intent(Intent.ACTION_VIEW, urlUri);
    }

    /**
     * Falls through shorter templates until one fits in 140 characters: track, artist and link
     * (tried only with a non-blank artist), then track and link, then link alone, then the no-link
     * text, which is not measured. A 150-character first attempt therefore moves on to the
     * track-and-link text.
     */
    public static String makeShareText(final String track, final String artist, final String articleUrl) {
        final Context context = LyricallyApp.getContext();
        String shareText = null;
        int len = 0;

        final String shortUrl;
        // A null or blank URL is passed to the templates as empty text.
        if (validStrings(articleUrl)) {
            shortUrl = articleUrl;
        } else {
            shortUrl = "";
        }

        if (validStrings(artist)) {
            shareText = context.getString(R.string.shareTrackArtistUrl, track, artist, shortUrl);
            len = shareText.length();
        }
        if (shareText == null || len > 140) {
            shareText = context.getString(R.string.shareTrackUrl, track, shortUrl);
            len = shareText.length();
        }
        if (shareText == null || len > 140) {
            shareText = context.getString(R.string.shareUrlOnly, shortUrl);
            len = shareText.length();
        }
        if (shareText == null || len > 140) {
            shareText = context.getString(R.string.shareNoLink);
        }
        return shareText;
    }

    /**
     * Null or blank input comes back unchanged; otherwise "a+b%21" decodes to "a b!". The checked
     * encoding exception is rethrown unchecked, so callers need no try block.
     */
    public static String urlDecode(String out) throws RuntimeException {
        if (Utils.validStrings(out)) {
            try {
                out = URLDecoder.decode(out, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException when trying to URLDecode " + out, e);
                throw new RuntimeException("couldn't URLDecode " + out + " in UTF-8", e);
            }
        }
        return out;
    }

    /**
     * Follows the same blank-input rule as urlDecode; "a b!" encodes to "a+b%21".
     */
    public static String urlEncode(String out) {
        if (Utils.validStrings(out)) {
            try {
                out = URLEncoder.encode(out, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException when trying to URLEncode " + out, e);

                throw new RuntimeException("couldn't URLEncode " + out + " in UTF-8", e);
            }
        }
        return out;
    }

    /**
     * True only when at least one argument is given and each is non-null and holds a
     * non-whitespace character; validStrings("a", " ") and validStrings() are both false.
     */
    public static boolean validStrings(final CharSequence... strings) {
        boolean isValid = false;
        if (strings != null && strings.length != 0) {
            isValid = true;
            for (final CharSequence string : strings) {
                if (string == null || TextUtils.isEmpty(string) || TextUtils.getTrimmedLength(string) < 1) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    private static final String TAG = Utils.class.getSimpleName();
}
