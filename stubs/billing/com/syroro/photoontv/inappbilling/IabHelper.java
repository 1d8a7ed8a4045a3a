// Stand-in for the store's in-app billing helper, which talks to a billing service that can't be
// had here. It answers unpaid: the store owns no purchase and every purchase flow fails. Only a
// test's own call to recordPurchase makes a purchase owned.
package com.syroro.photoontv.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** The store's catalogue: the one item that the app sells. */
    static final SkuDetails FULL_VERSION = new SkuDetails("photosontv_android_inappfull", "$2.99");

    private static final List<Purchase> sOwned = new ArrayList<Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mAsyncInProgress = false;
    private boolean mDebugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Both arguments are ignored and no service is bound. The real helper keeps the context and
     * key, and it checks purchase signatures with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store now owns this purchase. */
    public static synchronized void recordPurchase(Purchase purchase) {
        sOwned.add(purchase);
    }

    /** For tests only: the store owns nothing again. */
    public static synchronized void clearPurchases() {
        sOwned.clear();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            android.util.Log.d("IabHelper", msg);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            public void run() {
                // Setup always reports OK, on the next main-looper turn. The real helper reports
                // failure where the billing service is missing.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        flagStartAsync();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                synchronized (IabHelper.class) {
                    for (Purchase p : sOwned) {
                        inv.addPurchase(p);
                    }
                }
                if (querySkuDetails && moreSkus != null && moreSkus.contains(FULL_VERSION.getSku())) {
                    inv.addSkuDetails(FULL_VERSION);
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(
                                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                    }
                });
            }
        }).start();
    }

    /** The stand-in takes no payment: the flow ends with a failure result and no purchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Purchase flow for " + sku + ": the stand-in takes no payment.");
        flagStartAsync();
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                        "Purchase unavailable: billing is a stand-in."), null);
            }
        });
    }

    /** No purchase flow starts an activity here, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void flagStartAsync() {
        // Unlike the real helper, this does not throw IllegalStateException when another async
        // operation is already in progress.
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public boolean getFlagAsync() {
        return mAsyncInProgress;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
        mAsyncInProgress = false;
    }
}
