/*
 * Shows the album list: each row names a folder from Images, shows how many images it holds and
 * loads a thumbnail through one ImageFetcher. The adapter and the lifecycle methods share that
 * fetcher. onCreate builds the fetcher, and onCreateView wires up the list, the scroll listener,
 * the shop button and the custom action bar. onResume, onPause and onDestroy turn the fetcher's
 * work and cache on and off in step with the fragment. Tapping a non-empty folder records it in
 * Images, swaps in the image grid and sets Global.CurrentActivityPage to 2, which MainActivity's
 * back handling relies on.
 */
package com.syroro.photoontv.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;
import com.syroro.photoontv.provider.Images;
import com.syroro.photoontv.util.ImageFetcher;
import com.syroro.photoontv.util.Utils;
import com.example.android.common.logger.Log;

public class AlbumListFragment extends Fragment implements
AdapterView.OnItemClickListener {

    private AlbumListAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    /**
     * Pixel size read from resources and handed to the ImageFetcher as the size its thumbnails are
     * loaded at.
     */
    private int mListThumbSize;
    private int mListThumbSpacing;
    /**
     * Set in onCreateView and read by the adapter's getView; the adapter is only created after it,
     * so rows never see it unset.
     */
    private Typeface fontface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The flag is set on the activity's window, so it outlasts this fragment; nothing here
        // clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Thumbnail size and spacing for the album list
        mListThumbSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
        mListThumbSpacing = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_spacing);

        // Set up the image fetcher for the thumbnails
        mImageFetcher = new ImageFetcher(getActivity(), mListThumbSize);
        // The fetcher shows this drawable in a row's ImageView while the real thumbnail is still
        // loading.
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	
    	fontface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Dosis-Light.ttf");        
    	final View v = inflater.inflate(R.layout.folder_list_fragment, container, false);

        ListView mFolderListView = (ListView) v.findViewById(R.id.AlbumListView);

        // The same check runs again in onResume, because Global.isFullVersion can change while
        // this view exists: the inventory query finishes asynchronously, and a purchase can
        // complete in ShopFragment.
        if (Global.isFullVersion) {
        	ImageButton mButton = (ImageButton) v.findViewById(R.id.button_shop);
        	mButton.setVisibility(View.INVISIBLE);

        } else {
        	
        	ImageButton mButton = (ImageButton) v.findViewById(R.id.button_shop);
        	mButton.setVisibility(View.VISIBLE); 
        }
        

        // The adapter copies nothing and reads Images on every call, so notifyDataSetChanged in
        // onResume is enough to show folders or counts that changed.
        mAdapter = new AlbumListAdapter(getActivity());
        mFolderListView.setAdapter(mAdapter);

        mFolderListView.setOnItemClickListener(this);
        // Pause the fetcher while the list is flinging
        mFolderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // A fling pauses loading only before Honeycomb; every other state, idle or touch
                // scrolling, resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Only paused on versions before Honeycomb
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
       
        // The title view lives in the custom action bar layout, not in v, so it is looked up
        // through the activity, and only after setCustomView has inflated it.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_actionbar_nobtn);
        TextView oTitle = (TextView) getActivity().findViewById(R.id.actionbar_title); 
        
	        oTitle.setTypeface(fontface);
	        oTitle.setText(R.string.ALBUMS_TITLE);
	        
        return v;
    }

    /**
     * A row position is used directly as an index into Images.getFolderList(), getImageList and
     * getFolderImageUrls, so those must share one order; getItem and getItemId just return the
     * position.
     */
    public class AlbumListAdapter extends BaseAdapter {

        private final Activity context;
        
    	@Override
    	public int getCount() {
    		return Images.getFolderList().size();
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		return position;
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

        public AlbumListAdapter(Activity context) {
            this.context = context;
        }

    	@Override
    	public View getView(int position, View view, ViewGroup container) {
    		 
    		

    		Log.i("SANUKGAMES", "getView(" + position + ")");
    		
    		View rowView = view;
    		
    	    LayoutInflater inflater = context.getLayoutInflater();
    	    // A recycled row is reused as is and a new one is inflated only when none is offered,
    	    // so every field below must be set on each call to overwrite the old row's content.
    	    if (view == null) {
    	        rowView = inflater.inflate(R.layout.folder_list_item, null);
    	    }
    	    
    	    TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_header);
    	    TextView txtSub = (TextView) rowView.findViewById(R.id.txt_sub);
    	    ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
    	    
    	    txtTitle.setText(Images.getFolderList().get(position));
    	    // The subtitle is the image count of that folder, e.g. a folder holding 12 images
    	    // shows "12".
    	    txtSub.setText(Integer.toString(Images.getImageList(position).size()));
    	    
            txtTitle.setTypeface(fontface);
            txtSub.setTypeface(fontface);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Empty folders get the placeholder set directly, since a recycled row could still be
            // showing another folder's thumbnail; otherwise the fetcher loads the folder's image
            // URLs into the view.
            if (Images.getImageList(position).size() > 0) {
                mImageFetcher.loadImage(Images.getFolderImageUrls(position), imageView);
            } else {

            	Log.i("SANUKGAMES", "SET FOLDER IMAGE (" + position + ") NONE");
                imageView.setImageResource(R.drawable.empty_photo);
            }
            
    	    return rowView;
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Undoes the early exit that onPause requested, then redraws all rows from the current
        // Images data.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
        if (Global.isFullVersion) {
        	// getView() is non-null here because onCreateView has already returned the layout.
        	ImageButton mButton = (ImageButton) getView().findViewById(R.id.button_shop);
        	mButton.setVisibility(View.INVISIBLE); 
        } else {
        	ImageButton mButton = (ImageButton) getView().findViewById(R.id.button_shop);
        	mButton.setVisibility(View.VISIBLE); 
        }
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause left over from a fling, then asks running tasks to exit early and
        // writes the cache out; the cache stays open so a later resume can reuse it.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is only closed here, once the fragment is gone; onPause merely flushes it.
        mImageFetcher.closeCache();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Taps on empty folders do nothing. The current folder is set before the grid fragment is
        // swapped in, so the grid finds it already chosen.
        if(Images.getImageList(position).size() > 0) {
            Images.setCurrentFolder(position);
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
			ft.replace(android.R.id.content, Global.getImageGridFragmentInstance(), "ImageGridFragment");
			ft.commit();
			Global.CurrentActivityPage = 2;                	
        }
    }
}
