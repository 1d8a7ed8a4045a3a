/*
 * Checks the lite and full versions against the billing helper in stubs/billing. The shop must
 * show the price from that helper's catalogue, and its purchase flow always fails, which leaves
 * the app lite. The shop buttons show in the main screen and the viewer only while the app is
 * lite, and a recorded purchase makes the app full only with the payload the shop expects.
 */
package com.syroro.photoontv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.inappbilling.Purchase;
import com.syroro.photoontv.provider.Global;

import org.junit.Test;

public class ShopTest extends AppTestBase {

    /**
     * The price comes from the stub's FULL_VERSION, which the stub adds to the inventory only when
     * the app asks for details of that SKU. So "$2.99" proves the app made that query.
     */
    static void assertShopWithPrice(FragmentActivity activity) {
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ShopFragment"));
        assertEquals("$2.99", ((TextView) activity.findViewById(R.id.txt_price)).getText().toString());
    }

    @Test
    public void startKeepsInventoryAndIsLite() throws Exception {
        final MainActivity main = startApp();
        assertNotNull(Global.mInAppInventory);
        // The stub never records a purchase by itself, so the app stays lite unless a test calls
        // recordPurchase.
        assertFalse(Global.isFullVersion);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_shop).getVisibility());
        final ImageDetailActivity viewer = openPhoto(main, 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.button_shop).getVisibility());
        // In the lite viewer the shop button shows and button_show is hidden; the last test checks
        // the reverse for the full version.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.button_show).getVisibility());
    }

    @Test
    public void shopShowsPriceAndPurchaseFailsLeavingLite() throws Exception {
        final MainActivity main = startApp();
        main.findViewById(R.id.button_shop).performClick();
        idle(0);
        assertShopWithPrice(main);
        // The stub's launchPurchaseFlow posts ITEM_UNAVAILABLE with a null purchase, so the app
        // must stay lite and keep the purchase button.
        main.findViewById(R.id.btn_purchase).performClick();
        idle(0);
        assertFalse(Global.isFullVersion);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_purchase).getVisibility());

        main.onBackPressed();
        idle(0);
        click(main, R.id.AlbumListView, 0);
        main.findViewById(R.id.button_shop).performClick();
        idle(0);
        assertShopWithPrice(main);
        main.onBackPressed();
        idle(0);
        // Back from a shop opened on the album's page must leave CurrentActivityPage at 2, not on
        // another page.
        assertEquals(2, Global.CurrentActivityPage);

        final ImageDetailActivity viewer = openPhoto(main, 0);
        viewer.findViewById(R.id.button_shop).performClick();
        idle(0);
        assertShopWithPrice(viewer);
    }

    @Test
    public void onlyPurchaseWithTheShopsPayloadMakesFullVersion() throws Exception {
        // Payload "other" is not the one the shop expects, so the owned item must not unlock
        // anything.
        IabHelper.recordPurchase(new Purchase("photosontv_android_inappfull", "other"));
        assertEquals(View.VISIBLE, startApp().findViewById(R.id.button_shop).getVisibility());
        assertFalse(Global.isFullVersion);

        // Without this, both purchases would stay in the static list, and Inventory, which keys
        // purchases by SKU, would keep only the one added last.
        IabHelper.clearPurchases();
        IabHelper.recordPurchase(new Purchase("photosontv_android_inappfull", ""));
        // Global's fields are static and outlive the first startApp, so the page is reset before
        // the second start.
        Global.CurrentActivityPage = 0;
        final MainActivity main = startApp();
        assertTrue(Global.isFullVersion);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_shop).getVisibility());
        final ImageDetailActivity viewer = openPhoto(main, 0);
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.button_shop).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.button_show).getVisibility());
    }
}
