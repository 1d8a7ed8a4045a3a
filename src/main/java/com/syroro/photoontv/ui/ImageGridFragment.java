/*
 * Shows the current album of Images as a grid of square thumbnails and opens the photo viewer on a
 * tap. The adapter reads the current folder of Images on every call, so the album must be chosen
 * with Images.setCurrentFolder before this view is created. The fragment's lifecycle drives its
 * ImageFetcher: loads go ahead from onResume, are abandoned and the cache emptied in onPause, and
 * the cache is closed in onDestroy.
 */
package com.syroro.photoontv.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;
import com.syroro.photoontv.provider.Images;
import com.syroro.photoontv.util.ImageFetcher;

/** Page 2: the current album's photos as a grid of thumbnails. */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ImageFetcher mImageFetcher;
    private int mThumbSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One pixel size serves both as each cell's width and height and as the decode target
        // passed to ImageFetcher.
        mThumbSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
        mImageFetcher = new ImageFetcher(getActivity(), mThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        final GridView grid = (GridView) v.findViewById(R.id.grid);
        grid.setAdapter(new ImageGridAdapter());
        grid.setOnItemClickListener(this);

        // Replaces the action bar with the custom layout, then finds the title among the
        // activity's views, so actionbar_title exists only after setCustomView.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_actionbar);
        final TextView oTitle = (TextView) getActivity().findViewById(R.id.actionbar_title);
        oTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Dosis-Light.ttf"));
        oTitle.setText(Images.getCurrentFolderName());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the early-exit flag set in onPause, so loads started after returning show their
        // photos.
        mImageFetcher.setExitTasksEarly(false);
        // The shop button shows only in the lite version; it is checked on every resume because
        // isFullVersion can change while this fragment is paused.
        getView().findViewById(R.id.button_shop)
                .setVisibility(Global.isFullVersion ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loads still running end without drawing, since the grid is no longer visible.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // position is the photo's index in the current album; it is both kept in Global and sent
        // as the viewer's extra.
        Global.pictCurrentIndex = position;
        final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
        i.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
        startActivity(i);
    }

    private class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Images.getImagesCount();
        }

        @Override
        public Object getItem(int position) {
            return Images.getImageUrls(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // convertView is a recycled cell from this adapter and is always an ImageView, so only
            // new cells need a scale type and layout params.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(mThumbSize, mThumbSize));
            }
            // loadImage tags the view with the new path, so an older load still running for this
            // recycled cell does not overwrite it.
            mImageFetcher.loadImage(Images.getImageUrls(position), imageView);
            return imageView;
        }
    }
}
