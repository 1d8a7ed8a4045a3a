/*
 * Checks sending photos from the viewer to a TV: picking an output in the dialog the viewer opens
 * with, the sending dialog and swipe lock, the 30 s time-out, the lite version's send count and
 * countdown, the full version, the slideshow, and stopping when activities go away. TVs are named
 * through the renderers property before the app starts, and what a TV shows is read from the last
 * log line under tag TV.
 */
package com.syroro.photoontv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syroro.photoontv.R;
import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.inappbilling.Purchase;
import com.syroro.photoontv.provider.Global;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends AppTestBase {

    static String beach(String photo) {
        return Environment.getExternalStorageDirectory() + "/Beach/" + photo;
    }

    /** Opens the first photo and picks a row of the output dialog that it asks with. */
    static ImageDetailActivity openFirstPhotoOn(int row) throws Exception {
        // Row 0 of the output dialog is the phone, and rows 1 and 2 are these TVs in order,
        // matching Global.CurrentRenderer.
        System.setProperty("renderers", "Living Room TV,Bedroom TV");
        final ImageDetailActivity viewer = openPhoto(startApp(), 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(row);
        idle(0);
        return viewer;
    }

    static String tvShows() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TV");
        // Null when no TV has shown anything yet.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    static boolean swipeAccepted(ImageDetailActivity viewer) {
        // Feeds a touch-down straight to onTouchEvent; CustomViewPager returns false for it while
        // paging is off.
        return viewer.findViewById(R.id.pager).onTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    static void swipeTo(ImageDetailActivity viewer, int page) {
        ((CustomViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(page);
        idle(0);
    }

    @Test
    public void chosenTvPlaysThePhotoWhileSwipingIsLockedAndSwipeSendsNext() throws Exception {
        final ImageDetailActivity viewer = openFirstPhotoOn(2);
        final Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        // While the sending dialog shows, the pager refuses touches.
        assertFalse(swipeAccepted(viewer));
        waitFor(() -> !sending.isShowing());
        assertTrue(swipeAccepted(viewer));
        assertEquals(3, Global.upnp.GetLastTransportState());
        // Row 2 picked Bedroom TV, the second name in the property.
        assertEquals("Bedroom TV shows " + beach("sand.jpg"), tvShows());

        swipeTo(viewer, 1);
        final Dialog next = ShadowDialog.getLatestDialog();
        waitFor(() -> !next.isShowing());
        assertEquals("Bedroom TV shows " + beach("sea.jpg"), tvShows());
        // One count per photo sent: sand, then sea.
        assertEquals(2, Global.mPhotoLimitCount);
    }

    @Test
    public void phoneRowSendsNothing() throws Exception {
        openFirstPhotoOn(0);
        assertEquals(0, Global.CurrentRenderer);
        // Choosing the phone must not leave UPnP in the state that a send leaves behind.
        assertNotEquals(3, Global.upnp.GetLastTransportState());
        assertEquals(0, Global.mPhotoLimitCount);
    }

    @Test
    public void photoThatCannotPlayTimesOutAfter30s() throws Exception {
        System.setProperty("renderers", "Living Room TV");
        final MainActivity main = startApp();
        // Deleting the file after indexing leaves a grid entry whose photo cannot be played.
        new File(beach("sand.jpg")).delete();
        openPhoto(main, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        final Dialog sending = ShadowDialog.getLatestDialog();
        // Waits up to 5 s of real time for pictHasPlaying, so the looper time below runs against a
        // send already under way.
        for (int i = 0; i < 100 && !Global.pictHasPlaying; i++) {
            Thread.sleep(50); // the send's own thread tries the TV meanwhile
        }
        // The dialog must still show at 29 s and be gone by 31 s, which brackets a 30 s time-out.
        idle(29000);
        assertTrue(sending.isShowing());
        idle(2000);
        assertFalse(sending.isShowing());
        assertEquals("The TV did not show the photo in time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liteVersionCountsDownAfterTenSendsThenSendsAgain() throws Exception {
        final ImageDetailActivity viewer = openFirstPhotoOn(1);
        final Dialog first = ShadowDialog.getLatestDialog();
        waitFor(() -> !first.isShowing());
        Global.mPhotoLimitCount = 10; // as after ten sends

        swipeTo(viewer, 1);
        // At ten sends a swipe opens the countdown dialog instead of sending, so the TV still
        // shows sand.jpg.
        final AlertDialog countdown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        assertEquals("Living Room TV shows " + beach("sand.jpg"), tvShows());
        // 60 s of looper time runs the countdown out, which closes the dialog and resets the count
        // to 0.
        idle(60000);
        assertFalse(countdown.isShowing());
        assertEquals(0, Global.mPhotoLimitCount);

        // Sending resumes after the countdown; page 1 was never sent, so the TV goes straight to
        // sky.jpg.
        swipeTo(viewer, 2);
        final Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> !sending.isShowing());
        assertEquals("Living Room TV shows " + beach("sky.jpg"), tvShows());

        Global.mPhotoLimitCount = 10;
        // At the limit again, tapping the view that shows TV opens a dialog first, and its
        // positive button opens the shop.
        click(viewer, "TV");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("ShopFragment"));
    }

    @Test
    public void fullVersionSendsAreNotCounted() throws Exception {
        // Recording the full-version purchase before start-up makes this run behave as the full
        // version.
        IabHelper.recordPurchase(new Purchase("photosontv_android_inappfull", ""));
        openFirstPhotoOn(1);
        final Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> !sending.isShowing());
        assertEquals(3, Global.upnp.GetLastTransportState());
        // A send happened but was not counted.
        assertEquals(0, Global.mPhotoLimitCount);
    }

    @Test
    public void slideshowSendsNextPhotoEvery5sAndWrapsUntilADrag() throws Exception {
        IabHelper.recordPurchase(new Purchase("photosontv_android_inappfull", ""));
        final ImageDetailActivity viewer = openFirstPhotoOn(0);
        final CustomViewPager pager = viewer.findViewById(R.id.pager);
        final View show = viewer.findViewById(R.id.button_show);
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        // After 600 ms the show is on page 1, then moves one page every 5 s, and after page 2 it
        // wraps to 0.
        idle(600);
        assertEquals(1, pager.getCurrentItem());
        idle(5000);
        assertEquals(2, pager.getCurrentItem());
        idle(5500);
        assertEquals(0, pager.getCurrentItem());

        final long t = SystemClock.uptimeMillis();
        // A down and two moves drag 100 px to the left without lifting; this must stop the show,
        // so 12 s later the page is still 0.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        idle(12000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void viewerDestroyedWhileSendingStopsPolling() throws Exception {
        openFirstPhotoOn(1);
        viewerController.pause().stop().destroy();
        // Clearing the log after the destroy means only lines written during the following second
        // count.
        ShadowLog.clear();
        idle(1000);
        assertTrue(ShadowLog.getLogsForTag("CheckSendingTaskRunnable").isEmpty());
    }

    @Test
    public void leavingTheAppOrTheViewerStopsPlayback() throws Exception {
        final ImageDetailActivity viewer = openFirstPhotoOn(1);
        final Dialog first = ShadowDialog.getLatestDialog();
        waitFor(() -> !first.isShowing());
        // Destroying the main activity must stop playback, moving the transport state from 3 to 1.
        mainController.pause().stop().destroy();
        assertEquals(1, Global.upnp.GetLastTransportState());

        swipeTo(viewer, 1);
        final Dialog second = ShadowDialog.getLatestDialog();
        waitFor(() -> !second.isShowing());
        // A new send from the viewer brings the state back to 3, and destroying the viewer returns
        // it to 1.
        assertEquals(3, Global.upnp.GetLastTransportState());
        viewerController.pause().stop().destroy();
        assertEquals(1, Global.upnp.GetLastTransportState());
    }
}
