/*
 * Checks browsing from start-up to the album list, into an album's grid and back, on the two
 * albums AppTestBase provides: start-up state, a splash that is recreated and left while loading,
 * album rows with counts and thumbnails, both ways back, and the contact mail button.
 */
package com.syroro.photoontv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BrowseTest extends AppTestBase {

    static String title(Activity activity) {
        // Reads the custom action bar title that each page sets.
        return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void startIndexesPhotosStartsUpnpThenShowsAlbums() throws Exception {
        final MainActivity main = startApp();
        assertTrue(Global.upnpHasStarted);
        assertEquals(1, Global.upnp.icheckCurrentServer());
        assertEquals("Albums", title(main));
    }

    @Test
    public void splashRotatedThenLeftWhileLoadingStartsUpnpOnceAndShowsAlbumsOnReturn() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate rebuilds the activity as a rotation would; the pause, save and stop that follow
        // leave the app while indexing still runs.
        mainController.recreate();
        mainController.pause().saveInstanceState(new Bundle()).stop();
        // Page 1 is reached while the activity is stopped, so the resume below must show albums
        // that loaded in the meantime.
        waitFor(() -> Global.CurrentActivityPage == 1);
        mainController.restart().resume();
        idle(0);
        assertEquals("Albums", title(mainController.get()));
        // Counts start-up log lines to show UPnP was started exactly once across the recreate and
        // the stop.
        assertEquals(1, ShadowLog.getLogsForTag("SplashFragment").stream()
                .filter(log -> log.msg.startsWith("upnp.Start returned")).count());
    }

    @Test
    public void albumRowsShowNameCountAndThumbnail() throws Exception {
        final MainActivity main = startApp();
        final ListView list = main.findViewById(R.id.AlbumListView);
        assertEquals(2, list.getChildCount());
        final View beach = list.getChildAt(0);
        final View garden = list.getChildAt(1);
        assertEquals("Beach", ((TextView) beach.findViewById(R.id.txt_header)).getText().toString());
        // Beach holds three photos and Garden two, as copied by AppTestBase; the row's subtitle is
        // that count.
        assertEquals("3", ((TextView) beach.findViewById(R.id.txt_sub)).getText().toString());
        assertEquals("Garden", ((TextView) garden.findViewById(R.id.txt_header)).getText().toString());
        assertEquals("2", ((TextView) garden.findViewById(R.id.txt_sub)).getText().toString());
        final ImageView thumb = beach.findViewById(R.id.img);
        // Thumbnails load on a background thread, so the test waits until a decoded bitmap is
        // shown.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // The shop button shows because resetApp leaves isFullVersion false.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_shop).getVisibility());
    }

    @Test
    public void albumOpensGridAndBothBacksReturnToAlbums() throws Exception {
        final MainActivity main = startApp();
        // Row 0 is Beach because albums are sorted by folder name.
        click(main, R.id.AlbumListView, 0);
        assertEquals(2, Global.CurrentActivityPage);
        assertEquals(3, ((GridView) main.findViewById(R.id.grid)).getAdapter().getCount());
        assertEquals("Beach", title(main));

        // Both halves of the key press are sent, then 500 ms are idled so the back navigation can
        // finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
        assertEquals(1, Global.CurrentActivityPage);
        assertEquals("Albums", title(main));

        click(main, R.id.AlbumListView, 1);
        assertEquals("Garden", title(main));
        // The action bar's own back button must lead to the same page as the key.
        main.findViewById(R.id.action_btn_back).performClick();
        idle(500);
        assertEquals(1, Global.CurrentActivityPage);
        assertEquals("Albums", title(main));
    }

    /** The mail intent that every contact button sends through a chooser. */
    static void assertMailChooser(Activity activity) {
        // The next started activity must be a chooser wrapping a SENDTO intent whose mailto data
        // carries the support address, a subject and an empty body.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com?subject=Photo%20Sender%20contact&body=",
                mail.getData().toString());
    }

    @Test
    public void mailButtonOpensMailChooser() throws Exception {
        final MainActivity main = startApp();
        click(main, "Mail");
        assertMailChooser(main);
    }
}
