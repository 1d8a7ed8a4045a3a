/*
 * Shows the upgrade screen, with the price taken from the billing inventory in Global and a button
 * that starts the helper's purchase flow. The result reaches mPurchaseFinishedListener by way of
 * MainActivity.onActivityResult. A verified full-version purchase sets Global.isFullVersion, hides
 * the button, cancels the photo-limit countdown and sets bNeedExit. onResume then sends a back key
 * press, so MainActivity pops the shop off its back stack.
 */
package com.syroro.photoontv.ui;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.inappbilling.IabHelper;
import com.syroro.photoontv.inappbilling.IabResult;
import com.syroro.photoontv.inappbilling.Purchase;
import com.syroro.photoontv.inappbilling.SkuDetails;
import com.syroro.photoontv.provider.Global;

public class ShopFragment extends Fragment  {
	
	public static final String TAG = "ShopFragment";
	private Typeface fontface;
	/**
	 * Set by the purchase listener and read in onResume; onCreateView resets it, so a newly built
	 * view does not leave at once.
	 */
	boolean bNeedExit = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		bNeedExit = false;
		fontface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Dosis-Light.ttf");        
		final View v = inflater.inflate(R.layout.shop_screen, container, false);
		
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_actionbar_nobtn);
    	TextView oTitle = (TextView) getActivity().findViewById(R.id.actionbar_title); 
        oTitle.setTypeface(fontface);
        oTitle.setText(R.string.app_name);
        
		Button oPurchase = (Button) v.findViewById(R.id.btn_purchase);
		oPurchase.setTypeface(fontface);
		TextView info = (TextView) v.findViewById(R.id.txt_info);
		info.setTypeface(fontface);
		TextView price = (TextView) v.findViewById(R.id.txt_price);
		
		// Relies on Global.mInAppInventory being non-null, which MainActivity.onClickShop ensures
		// before opening the shop; without SKU details the price is left empty.
		if (Global.mInAppInventory.hasDetails("photosontv_android_inappfull")) {
    		SkuDetails mDetail = Global.mInAppInventory.getSkuDetails("photosontv_android_inappfull");
    		price.setText(mDetail.getPrice());
			price.setTypeface(fontface);
		} else {
			price.setText("");
			price.setTypeface(fontface);
		}
	
        // The root consumes every touch that no child takes, so none falls through to whatever
        // lies behind this view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {  
            	// DISABLE TOUCH ON ACTIVITY CONTENT
                return true; // avoid passing event down to our view hierarchy
            }
        });	
        
        Button button_purchase = (Button) v.findViewById(R.id.btn_purchase);
        button_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchase photosontv_android_inappfull
                Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

                // The payload is empty; request code 10001 is how MainActivity.onActivityResult
                // routes the result back to the helper.
                String payload = "";
                Global.mInappBillingHelper.launchPurchaseFlow(getActivity(), "photosontv_android_inappfull", 10001,   
                        mPurchaseFinishedListener, payload);
            }
        });  
    
        return v;
           
   }
   
   
       IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (Global.mInappBillingHelper == null) return;
            // The async flag is cleared before the result is checked, so it is cleared on every
            // outcome; SplashFragment waits on this flag through getFlagAsync.
            Global.mInappBillingHelper.flagEndAsync();

            if (result.isFailure()) {
                Log.i(TAG, "Error purchasing: " + result);
                return;
            }
            else if (!Global.verifyDeveloperPayload(purchase)) {
                Log.i(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            String sPurchase = purchase.getSku();
            
            if (sPurchase.equals("photosontv_android_inappfull")) {
                // bought the premium upgrade!
                Log.i(TAG, "Purchase is premium upgrade. Congratulating user.");
                Log.i(TAG, "Thank you for upgrading to premium!");
                Global.isFullVersion = true;
            	Button oPurchase = (Button) getView().findViewById(R.id.btn_purchase);
            	oPurchase.setVisibility(View.INVISIBLE);
                
                // The countdown and the photo limit count are reset together, and only when a
                // timer exists.
                if (Global.mCountDownTimer != null) {
                	Global.mCountDownTimer.cancel();
	    	 		Global.mCountDownTimer = null;
	    	 		Global.mPhotoLimitCount = 0;
                }
                // Leaving is deferred to onResume, which runs after the activity result has been
                // delivered and this listener has run.
                bNeedExit = true;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (bNeedExit) {
        	  Log.i(TAG, "BEGIN popping");

              // A full down/up pair goes through the activity's dispatchKeyEvent and reaches
              // MainActivity.onBackPressed, which pops the back stack entry that onClickShop
              // added.
              KeyEvent kdown = new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
              getActivity().dispatchKeyEvent(kdown);
              KeyEvent kup = new KeyEvent (KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
              getActivity().dispatchKeyEvent(kup);
              Log.i(TAG, "END popping");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
