/*
 * Builds intents aimed at the app with package com.spotify.music. It reports that app as installed
 * only when both a track view intent and a search intent resolve to one of its activities.
 */
package com.cydanix.lyricwiki.misc;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class SpotifyHelper {
    public static boolean isSpotifyInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        return isSongIntentSupported(pm) && isSearchIntentSupported(pm);
    }

    private static boolean isSongIntentSupported(PackageManager pm) {
        // The sample URI only needs to match the app's intent filter; resolveActivity returns null
        // when no activity in that package accepts it.
        return getSpotifySongIntent("spotify:track:sample").resolveActivity(pm) != null;
    }

    private static boolean isSearchIntentSupported(PackageManager pm) {
        return getSpotifySearchIntent("sample").resolveActivity(pm) != null;
    }

    public static Intent getSpotifySongIntent(String spotifyUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.spotify.music");
        intent.setData(Uri.parse(spotifyUri));

        return intent;
    }

    public static Intent getSpotifySearchIntent(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.spotify.music");
        intent.putExtra(SearchManager.QUERY, query);

        return intent;
    }

    /**
     * No package is set, so any handler of the store link can open it even when the music app is
     * absent.
     */
    public static Intent getSpotifyGooglePlayIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music"));

        return intent;
    }
}
