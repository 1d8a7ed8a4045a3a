/*
 * Shows one photo path as a full-screen page, loading it through the host activity's image
 * fetcher.
 */
package com.syroro.photoontv.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** One page of the viewer: a photo at full size. */
public class ImageDetailFragment extends Fragment {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    /**
     * Keeps the path in the arguments bundle rather than in a field, so it is still there when the
     * fragment is recreated.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ImageDetailActivity, or the cast throws; the view is built in code
        // and filled asynchronously.
        final ImageView imageView = new ImageView(getActivity());
        ((ImageDetailActivity) getActivity()).getImageFetcher()
                .loadImage(getArguments().getString(IMAGE_DATA_EXTRA), imageView);
        return imageView;
    }
}
