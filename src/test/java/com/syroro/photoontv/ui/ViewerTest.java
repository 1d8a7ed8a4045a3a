/*
 * Drives the photo viewer. Its title must follow the file name of the page shown. The first photo
 * must open an output dialog, whose TV rows come from ShadowUPnP, named by the renderers system
 * property. Back and up must unwind the shop and tips fragments before leaving. outputRows reads
 * whichever AlertDialog appeared last, so it is called only right after the output dialog shows.
 */
package com.syroro.photoontv.ui;

import static com.syroro.photoontv.ui.BrowseTest.assertMailChooser;
import static com.syroro.photoontv.ui.BrowseTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ViewerTest extends AppTestBase {

    static ListAdapter outputRows() {
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
    }

    @Test
    public void photoOpensViewerTitledWithFileNameAndSwipes() throws Exception {
        final ImageDetailActivity viewer = openPhoto(startApp(), 1);
        // Photo 1 is the second in the list and is titled sea.jpg; page 2 of the pager is sky.jpg.
        assertEquals(1, Global.pictCurrentIndex);
        assertEquals("sea.jpg", title(viewer));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        idle(500);
        assertEquals("sky.jpg", title(viewer));
    }

    @Test
    public void firstPhotoAsksForOutputWithPhoneThenEachTv() throws Exception {
        // _obtainRendererList splits this value on commas and trims each name, so these become two
        // TVs, in this order.
        System.setProperty("renderers", "Living Room TV,Bedroom TV");
        openPhoto(startApp(), 0);
        final ListAdapter rows = outputRows();
        // The phone's row comes first, then each TV in the order found. Row n for n ≥ 1 is
        // therefore the TV that _setmr selects with id n.
        assertEquals(3, rows.getCount());
        assertEquals("This phone", rows.getItem(0));
        assertEquals("Living Room TV", rows.getItem(1));
        assertEquals("Bedroom TV", rows.getItem(2));
    }

    @Test
    public void notDetectedRowOpensTipsWhoseContactButtonMails() throws Exception {
        final ImageDetailActivity viewer = openPhoto(startApp(), 0);
        // This test names no renderers, so no TV is found and the second row says so instead of
        // naming a TV.
        assertEquals(2, outputRows().getCount());
        assertEquals("No TV detected", outputRows().getItem(1));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle(0);
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("TipsFragment"));
        // Picking that row opens the tips instead of choosing a TV, so CurrentRenderer stays 0.
        assertEquals(0, Global.CurrentRenderer);
        click(viewer, "Contact us");
        // The tips' Contact us button must reach the same mail chooser that BrowseTest checks.
        assertMailChooser(viewer);
    }

    @Test
    public void viewerMailButtonOpensMailChooser() throws Exception {
        final ImageDetailActivity viewer = openPhoto(startApp(), 1);
        click(viewer, "Mail");
        assertMailChooser(viewer);
    }

    @Test
    public void backClosesShopThenTipsThenLeaves() throws Exception {
        final ImageDetailActivity viewer = openPhoto(startApp(), 1);
        viewer.findViewById(R.id.button_shop).performClick();
        idle(0);
        // The shop replaces the photo's title with "Photo Sender"; back must remove ShopFragment
        // and restore "sea.jpg".
        assertEquals("Photo Sender", title(viewer));
        viewer.onBackPressed();
        idle(0);
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("ShopFragment"));
        assertEquals("sea.jpg", title(viewer));

        click(viewer, "TV");
        // As in the test above, row 1 is the no-TV row, so this opens the tips.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle(0);
        viewer.onBackPressed();
        idle(0);
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("TipsFragment"));
        assertEquals("sea.jpg", title(viewer));

        // With no fragment left, back finishes the viewer itself.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void upGoesToMainActivity() throws Exception {
        final ImageDetailActivity viewer = openPhoto(startApp(), 1);
        viewer.findViewById(R.id.action_btn_back).performClick();
        // The up button must start MainActivity by its class name and finish the viewer.
        final Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }
}
