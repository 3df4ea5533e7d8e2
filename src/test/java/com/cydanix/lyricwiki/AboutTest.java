/*
 * Clicks each link view on the about screen in turn and checks that every click starts a VIEW
 * intent for its own address.
 */
package com.cydanix.lyricwiki;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cydanix.lyricwiki.activities.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTest {

    @Test
    public void linksOpenTheBrowser() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // links and urls are parallel arrays, so index i of one pairs with index i of the other
        // and they must stay the same length.
        int[] links = {R.id.link_main, R.id.link_privacy_policy, R.id.link_licencing, R.id.link_copyrights};
        String[] urls = {"http://www.lyrics.cydanix.com", "http://www.lyrics.cydanix.com/Privacy%20Policy",
                "http://www.lyrics.cydanix.com/Licencing", "http://www.lyrics.cydanix.com/Copyrights"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            // Taking the next started intent after each click keeps every check paired with the
            // link that was just clicked.
            Intent browser = nextStarted(about);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(urls[i], browser.getDataString());
        }
    }
}
