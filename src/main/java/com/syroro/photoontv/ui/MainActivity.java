/*
 * Hosts every screen in android.R.id.content and moves between them by replacing fragments.
 * Global.CurrentActivityPage records which one is shown: 0 is the splash, 1 the album list, 2 the
 * image grid. onCreate starts in-app billing setup, and a successful setup queries the inventory
 * asynchronously; the listener stores it in Global.mInAppInventory and sets Global.isFullVersion.
 * Back, from the key or the action bar, leads from the grid to the album list, while the shop is
 * pushed on the back stack so back pops it first. onDestroy stops playback and disposes the
 * billing helper, and onActivityResult forwards purchase results to it.
 */
package com.syroro.photoontv.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.syroro.photoontv.R;
import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.inappbilling.IabResult;
import com.syroro.photoontv.inappbilling.Inventory;
import com.syroro.photoontv.inappbilling.Purchase;
import com.syroro.photoontv.provider.Global;
import com.syroro.photoontv.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	    // Strict mode is turned on before anything else, including super.onCreate, so it already
	    // applies to the work below.
	    Utils.enableStrictMode();

	    super.onCreate(savedInstanceState);
	    setTheme(R.style.AppTheme);
	    
		Log.d(TAG, "Creating IAB helper.");
		// The helper is kept in Global so that ShopFragment and SplashFragment act on this same
		// instance; the key string is passed exactly as written.
		Global.mInappBillingHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
     
		// enable debug logging (for a production application, you should set this to false).
		Global.mInappBillingHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		Global.mInappBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure no inventory is queried and Global.mInAppInventory is not set here;
				// onClickShop does nothing while it is null.
				if (!result.isSuccess()) {
					// There was a problem.
					Log.i("TAG", "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (Global.mInappBillingHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");

				// Passing true with this one SKU asks for its product details as well, which
				// ShopFragment reads to show the price.
				List<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.clear();
				additionalSkuList.add("photosontv_android_inappfull");		 
				
				Global.mInappBillingHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
				
			}
		});
		    		    

        // The page kept in Global outlives this activity object, so a recreated activity, as after
        // rotation, shows the same screen again; any value other than 0, 1 or 2 adds no fragment.
        if(Global.CurrentActivityPage == 0) {
            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            	ft.replace(android.R.id.content, Global.getSplashFragmentInstance(), "SplashFragment");
            	ft.commit();
        } else if(Global.CurrentActivityPage == 1) {
            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            	ft.replace(android.R.id.content, Global.getAlbumListFragmentInstance(), "AlbumListFragment");
            	ft.commit();
        } else if(Global.CurrentActivityPage == 2) {
            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            	ft.replace(android.R.id.content, Global.getImageGridFragmentInstance(), "ImageGridFragment");
            	ft.commit();
        }

	}

	@Override
	public void onBackPressed() {
	    
	    FragmentManager ftm = getSupportFragmentManager();
	    
        // The order matters: the shop's back stack entry is popped first, then the grid returns to
        // the album list with the reverse slide, and only on the album list does the default
        // handling finish the activity. On the splash, page 0, back does nothing.
        if(ftm.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "FragmentManager popping backstack");        
            ftm.popBackStack();
        } else if (Global.CurrentActivityPage == 2 ) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);

        	ft.replace(android.R.id.content, Global.getAlbumListFragmentInstance(), "AlbumListFragment");
        	ft.commit();
        	Global.CurrentActivityPage = 1;
        	
        } else if (Global.CurrentActivityPage == 1) { 
        	
	        super.onBackPressed();
        } 
		
	}

	
	/**
	 * Only the back button is handled, and only on the grid page; on any other page or view id the
	 * click is ignored.
	 */
	public void onClickCustomActionBar (View v) {
        switch (v.getId()) {
            case R.id.action_btn_back:
                if(Global.CurrentActivityPage == 2 ) {
                	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                	ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);

                	ft.replace(android.R.id.content, Global.getAlbumListFragmentInstance(), "AlbumListFragment");
                	ft.commit();
                	Global.CurrentActivityPage = 1;
                } 
                break;   	  		 
        }

	}
	
	public void onClickMail (View view) {
	    //SEND USER TO EMAIL
	  	 final StringBuffer buffer = new StringBuffer(); 
	  	 buffer.append("mailto:");
	  	 buffer.append(getString(R.string.EMAIL_ADDRESS));
	  	 buffer.append("?subject=");
	  	 buffer.append(getString(R.string.INFO_CONTACT_SUBJECT));
	  	 buffer.append("&body=");
	  	 // Only spaces are percent-encoded, so a subject such as "Hello there" becomes
	  	 // "Hello%20there"; the body is left empty.
	  	 final String uriString = buffer.toString().replace(" ", "%20");
	  	 final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
	  	 startActivity(Intent.createChooser(emailIntent, getString(R.string.EMAIL_INTENT)));
	}
	
	public void onClickShop(View view) {
		
		// The shop opens only once an inventory has arrived, because ShopFragment reads
		// Global.mInAppInventory as soon as it builds its view.
		if (Global.mInAppInventory != null) {
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The back stack entry is named after the page being covered, so back pops to it; from
			// the splash, page 0, no entry is added.
			if (Global.CurrentActivityPage == 2) {
				ft.addToBackStack("ImageGridFragment");
			} else if (Global.CurrentActivityPage == 1) {
				ft.addToBackStack("AlbumListFragment");
			}
        	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        	ft.replace(android.R.id.content, Global.getShopFragmentInstance(), "ShopFragment");
        	ft.commit();
		}		 
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    // Playback started elsewhere is stopped and the flag cleared, so the next session does not
	    // believe media is still playing.
	    if(Global.pictHasPlaying) {
			Global.upnp.media_stop();
			Global.pictHasPlaying = false;	    	
	    }
        // destroy in-app helper if it's not null.
       Log.d(TAG, "Destroying helper.");
       // Setting the helper to null is what the billing listeners check to quit once the activity
       // has been torn down.
       if (Global.mInappBillingHelper != null) {
        	Global.mInappBillingHelper.dispose();
        	Global.mInappBillingHelper = null;
       }
       
	}
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // The inventory is stored before the failure check, so it is replaced even when the
            // query failed.
            Global.mInAppInventory = inventory;
        
            // Have we been disposed of in the meantime? If so, quit.
            if (Global.mInappBillingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.i("TAG", "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("photosontv_android_inappfull");
            // Full version needs both: a purchase of the SKU must exist and its developer payload
            // must pass Global.verifyDeveloperPayload.
            Global.isFullVersion = (premiumPurchase != null && Global.verifyDeveloperPayload(premiumPurchase));
            Log.d(TAG, "User is " + (Global.isFullVersion ? "FULL VERSION" : "LITE VERSION"));
            

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (Global.mInappBillingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!Global.mInappBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, pass it to the system
            Log.d(TAG, "onActivityResult handled by System.");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }	
	
}
