/*
 * Gives the UI tests a common starting point and helpers that act as a user would. Before each
 * test it puts every Global field the tests change back to its declared value, clears recorded
 * purchases and the renderers property, and copies five photos from the test resources onto the
 * emulated storage. The helpers start MainActivity, wait for the album list, tap list rows or
 * text, and build the viewer from the intent a tap records, keeping both controllers in static
 * fields for later lifecycle steps.
 */
package com.syroro.photoontv.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.provider.Global;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does, on two albums: Beach (sand, sea, sky) and Garden (rose, tree). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() throws Exception {
        Global.CurrentActivityPage = 0;
        Global.pictCurrentIndex = 0;
        Global.isFullVersion = false;
        Global.upnp = null;
        Global.upnpHasStarted = false;
        Global.pictHasPlaying = false;
        Global.CurrentRenderer = -1;
        Global.mPhotoLimitCount = 0;
        Global.mCountDownTimer = null;
        Global.mInAppInventory = null;
        IabHelper.clearPurchases();
        // SendTest sets this property to name the TVs; clearing it keeps other tests from seeing
        // them.
        System.clearProperty("renderers");
        for (String photo : new String[] {"Beach/sand.jpg", "Beach/sea.jpg", "Beach/sky.jpg",
                "Garden/rose.jpg", "Garden/tree.jpg"}) {
            final File to = new File(Environment.getExternalStorageDirectory(), photo);
            to.getParentFile().mkdirs();
            Files.copy(getClass().getResourceAsStream("/photos/" + photo), to.toPath());
        }
    }

    /** Runs the main looper, with real time for background threads, until done or 10 s pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the paused looper by 100 ms and sleeps 100 ms of real time, so
        // posted UI work and background threads both make progress; 100 rounds give about 10 s.
        // The final assert fails the test on a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Static so tests can drive lifecycle steps such as pause, stop and destroy after the helpers
     * have returned.
     */
    static ActivityController<MainActivity> mainController;
    static ActivityController<ImageDetailActivity> viewerController;

    static MainActivity startApp() throws InterruptedException {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainController.get();
        // Waits for both the page flag and the album list view, so callers can use the list at
        // once.
        waitFor(() -> Global.CurrentActivityPage == 1 && main.findViewById(R.id.AlbumListView) != null);
        return main;
    }

    /** Taps the first album (unless its grid shows), then its photo at index, and starts the viewer as the tap asks. */
    static ImageDetailActivity openPhoto(MainActivity main, int index) {
        if (Global.CurrentActivityPage == 1) {
            click(main, R.id.AlbumListView, 0);
        }
        click(main, R.id.grid, index);
        // Under Robolectric, startActivity is only recorded, so the viewer is built here from the
        // recorded intent.
        final Intent started = shadowOf(main).getNextStartedActivity();
        viewerController = Robolectric.buildActivity(ImageDetailActivity.class, started).setup();
        // idle(0) runs what is already posted without moving the clock.
        idle(0);
        return viewerController.get();
    }

    static void click(Activity activity, int listId, int position) {
        final AdapterView<?> list = activity.findViewById(listId);
        // Passes no view and uses the position as the id, which is enough for performItemClick to
        // call the list's item-click listener.
        list.performItemClick(null, position, position);
        idle(0);
    }

    /** Taps the view that shows text, as a user finds a button by its word. */
    static void click(Activity activity, CharSequence text) {
        final ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view found is tapped; if no view shows the text, get(0) throws.
        found.get(0).performClick();
        idle(0);
    }
}
