/*
 * Holds process-wide static fields that the screens and tests read and write directly: the page
 * shown, the photo index last tapped, whether the full version is owned, the UPnP object and its
 * start flag, the chosen output, and the lite-version send count with its countdown. Only
 * upnpGetInstance is synchronized; the other fields are plain statics with no locking. Each
 * fragment getter builds a new fragment on every call.
 */
package com.syroro.photoontv.provider;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.inappbilling.Inventory;
import com.syroro.photoontv.inappbilling.Purchase;
import com.syroro.photoontv.ui.AlbumListFragment;
import com.syroro.photoontv.ui.ImageGridFragment;
import com.syroro.photoontv.ui.ShopFragment;
import com.syroro.photoontv.ui.SplashFragment;
import com.syroro.photoontv.ui.TipsFragment;
import com.velrevo.platinum.UPnP;

/** The state that the screens share. */
public class Global {

    /** 0: splash, 1: albums, 2: the current album's photo grid. */
    public static int CurrentActivityPage = 0;
    /**
     * Grid position of the photo last tapped; ImageGridFragment sets it together with the viewer's
     * intent extra.
     */
    public static int pictCurrentIndex = 0;
    public static boolean isFullVersion = false;

    public static UPnP upnp;
    public static boolean upnpHasStarted = false;
    public static boolean pictHasPlaying = false;
    /** -1: no output chosen yet; 0: the phone; n: the n-th TV of UPnP.RendererList. */
    public static int CurrentRenderer = -1;
    /** Photos sent in the lite version since the last countdown. */
    public static int mPhotoLimitCount = 0;
    public static CountDownTimer mCountDownTimer;
    public static TextView mCountDownMsg;

    public static IabHelper mInappBillingHelper;
    public static Inventory mInAppInventory;

    /** The payload that ShopFragment sends with a purchase. */
    private static final String DEVELOPER_PAYLOAD = "";

    /**
     * Creates the UPnP object on the first call and returns the same one afterwards; synchronized
     * so two threads calling at once cannot build two. Tests set upnp to null directly, so the
     * next call builds a fresh one.
     */
    public static synchronized UPnP upnpGetInstance() {
        if (upnp == null) {
            upnp = new UPnP();
        }
        return upnp;
    }

    public static boolean verifyDeveloperPayload(Purchase p) {
        // Calls equals on the constant, so a null payload gives false rather than an exception; p
        // itself must not be null.
        return DEVELOPER_PAYLOAD.equals(p.getDeveloperPayload());
    }

    // A fragment is added to one activity only, so each call hands out a new one.

    public static SplashFragment getSplashFragmentInstance() {
        return new SplashFragment();
    }

    public static AlbumListFragment getAlbumListFragmentInstance() {
        return new AlbumListFragment();
    }

    public static ImageGridFragment getImageGridFragmentInstance() {
        return new ImageGridFragment();
    }

    public static ShopFragment getShopFragmentInstance() {
        return new ShopFragment();
    }

    public static TipsFragment getTipsFragmentInstance() {
        return new TipsFragment();
    }
}
