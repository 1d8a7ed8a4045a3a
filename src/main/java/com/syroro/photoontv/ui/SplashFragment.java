/*
 * Shows a splash with the action bar hidden while a background task initialises Images, starts the
 * UPnP component once, and waits for the billing helper to finish any async operation. The task
 * then replaces the splash with the album list and sets Global.CurrentActivityPage to 1. Every
 * onCreateView starts a new task.
 */
package com.syroro.photoontv.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;
import com.syroro.photoontv.provider.Images;
import com.example.android.common.logger.Log;

public class SplashFragment extends Fragment {

    private static final String TAG = "SplashFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Load the View
        final View v = inflater.inflate(R.layout.splash_screen, container, false);
        
        // Hide the Action Bar
        final ActionBar actionBar = getActivity().getActionBar();
        // Hidden only here; the album list's onCreateView shows it again.
        actionBar.hide();
       
        // The activity is the Context that doInBackground passes to Images.Init.
        new LoadOperation().execute(getActivity());
        
        return v;
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does all its work in doInBackground off the main thread, and its result is always 0; only
     * onPostExecute touches the UI.
     */
    private class LoadOperation extends AsyncTask<Context, Integer, Integer> {
    	
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Integer doInBackground(Context... params) {


            //setup global variables on this background thread

    		Images.Init(params[0]);
    		
    		// Begin UPNP     		
    		Global.upnp = Global.upnpGetInstance();
    		// Only once: the load of a splash made again by a rotation runs after this one and finds it started.
    		if (!Global.upnpHasStarted) {
    			// The started flag is set whatever start returns; the result is only logged.
    			int result = Global.upnp.start();
    			Global.upnpHasStarted = true;

    			Log.d(TAG, "upnp.Start returned: " + result);
    			Global.upnp.AddServer();
    		}
    		
    		// The fixed 1.5 s pause comes before setms and also keeps the splash on screen for at
    		// least that long.
    		try {  		
	    		// Pause for 1500 MS
		        Thread.sleep(1500);
    		} catch (InterruptedException e) {
				e.printStackTrace();
    		}
    		
    		Global.upnp.setms();    		
    		
            // Polls once a second until the helper reports no async operation; the counter only
            // numbers the log lines, so a 3 s wait logs 1, 2 and 3. The helper must already exist,
            // and MainActivity creates it before adding this fragment.
            int iWaitCount = 0;
            // Wait until the in-app billing helper has no async operation running
    	    while (Global.mInappBillingHelper.getFlagAsync()) {
        		try {
        			iWaitCount++;
        			Log.d(TAG, "Waiting inapp billing: " + iWaitCount);
    	    		// Pause for 1000 MS
    		        Thread.sleep(1000);
        		} catch (InterruptedException e) {
    				e.printStackTrace();
        		}    	    	
    	    }
        	
    	    Log.d(TAG, "inapp billing ready");
    	    
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A splash that has left its activity, as after a rotation, leaves the swap to the splash that replaced it.
            if (!isAdded()) return;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(android.R.id.content, Global.getAlbumListFragmentInstance(), "AlbumListFragment");
            // The load may end after the activity has saved its state, as when the user has gone home.
            ft.commitAllowingStateLoss();
            // Recording page 1 makes a recreated MainActivity show the album list instead of
            // running the splash again.
            Global.CurrentActivityPage = 1;
            
        }
    }
}
