package com.cydanix.lyricwiki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydanix.lyricwiki.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void chartShowsItsRows() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list_top_tracks);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null || list.getAdapter().getCount() < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            assertTrue(System.currentTimeMillis() < end);
        }
        View row = list.getAdapter().getView(1, null, list);
        System.out.println(((TextView) row.findViewById(R.id.cell_top_track_song)).getText());
    }
}
