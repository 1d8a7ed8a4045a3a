/*
 * Displays the app's images full screen in a swipeable pager and sends the selected image to a
 * chosen UPnP renderer, with an optional timed slideshow. Selecting a page stores its index in
 * Global.pictCurrentIndex and calls playImage. playImage either opens the device selector or calls
 * callPlayImageThread, which starts a background thread that stops, opens and plays the file.
 * Meanwhile CheckSendingTaskRunnable polls the transport state every 500 ms behind a modal
 * progress dialog, with paging locked. ShowtimeRunnable waits for that dialog to close before
 * scheduling its next step, and a free-version counter in Global blocks sending after ten photos
 * until a shared countdown finishes.
 */
package com.syroro.photoontv.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syroro.photoontv.R;
import com.syroro.photoontv.provider.Global;
import com.syroro.photoontv.provider.Images;
import com.syroro.photoontv.util.ImageFetcher;
import com.syroro.photoontv.util.Utils;
import com.velrevo.platinum.UPnP;

import java.util.Arrays;
import java.util.List;

/**
 * This activity holds a ViewPager that will allow for browsing through all the
 * images in our application.
 * 
 * @see ImageDetailFragment
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Intent extra key holding the pager position to open at; when it is absent the default -1
	 * leaves the pager at its default item.
	 */
	public static final String EXTRA_IMAGE = "extra_image";

	private static final String IMAGE_CACHE_DIR = "images";
	private ImagePagerAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private CustomViewPager mPager;
	private Typeface fontface;
	/**
	 * True while the slideshow runs; it also decides whether button_show shows the play or the
	 * pause icon.
	 */
	private boolean bShowTime = false;
	/**
	 * Set when the next ShowtimeRunnable run should advance the pager; it stays cleared while a
	 * send is still in progress, so the polls that wait for the dialog do not skip ahead.
	 */
	private boolean bShowtimeNeedSentPhoto = false;
	private Handler showtimeHandler = new Handler();
	private ShowtimeRunnable showtimeRunnable = new ShowtimeRunnable();

	private Handler checkSendingTaskHandler = new Handler();
	private CheckSendingTaskRunnable checkSendingTaskRunnable = new CheckSendingTaskRunnable();

	/**
	 * Pause in ms between a finished send and the slideshow moving on to the next image.
	 */
	private int showtimeDelay = 5000;
	/** Set while the activity is paused, so a send that plays after onPause stops itself. */
	private volatile boolean bPaused = false;

	/**
	 * Modal dialog shown for each send; CheckSendingTaskRunnable dismisses it, and
	 * ShowtimeRunnable reads it to tell whether a send is still running.
	 */
	private ProgressDialog sentProgressDialog;

	/**
	 * Time in ms that CheckSendingTaskRunnable has waited for playback; it grows by
	 * timePullingPeriod per poll, and a send times out once it reaches timeoutLimit, after 60
	 * waits of 500 ms.
	 */
	private int timeoutKeeper = 0; // ms
	private int timeoutLimit = 30000; // ms
	/**
	 * Poll interval for both runnables, and also the sleep placed between consecutive UPnP calls.
	 */
	private int timePullingPeriod = 500; // ms
	
	/**
	 * 1 when the last device lookup found no renderer, so the selector gets a placeholder row; the
	 * click handler reads it to tell that row from a real renderer.
	 */
	public int iExtra = 0;
	/**
	 * Builds the fetcher, the pager with its listener and the custom action bar, shows the shop or
	 * slideshow button according to Global.isFullVersion, then moves to the page named in
	 * EXTRA_IMAGE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.enableStrictMode();
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.image_detail_pager);

		// Keep the screen on so it does not get locked while viewing
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		fontface = Typeface
				.createFromAsset(getAssets(), "fonts/Dosis-Light.ttf");
		
		// Full version swaps the shop button for the slideshow button; the same choice is repeated
		// in onResume and onBackPressed so the buttons follow any change to Global.isFullVersion.
		if(Global.isFullVersion){
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.INVISIBLE);
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.VISIBLE);
		} else {
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.VISIBLE);
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.INVISIBLE);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Fetch screen height and width, to use as our max size when loading
		// images as this
		//activity runs full screen
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;

		// Use half of the longest width to resize our
		// images. As the
		// image scaling ensures the image is larger than this, we should be
		// left with a
		// resolution that is appropriate for both portrait and landscape. For
		// best image quality
		// we shouldn't divide by 2, but this will use more memory and require a
		// larger memory
		// cache.
		final int longest = (height > width ? height : width) / 2;

		// Worked example: a 1080x1920 screen gives longest = 1920 / 2 = 960, the size handed to
		// the fetcher.
		mImageFetcher = new ImageFetcher(this, longest);
		mImageFetcher.addImageCache(getSupportFragmentManager(), null);
		mImageFetcher.setImageFadeIn(false);

		// The ImagePagerAdapter is used by the ViewPager in order to browse
		// through
		// fragments representing our images. See the below class for more
		// details.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				Images.getImagesCount());

		// Set up ViewPager and backing adapter
		mPager = (CustomViewPager) findViewById(R.id.pager);
		// The page count is fixed when the adapter is built, from Images.getImagesCount().
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(
				R.dimen.horizontal_page_margin));
		mPager.setOffscreenPageLimit(0);

		// Ties paging to sending: a user drag stops the slideshow, and every newly selected page
		// is either sent or, once the free limit is reached, answered with the countdown dialog.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					showtimeStop();
				}
			}

			@Override
			public void onPageSelected(final int position) {
				// The shared index is also read by ShowtimeRunnable, onResume and onBackPressed,
				// so it must be set before playImage and the title lookup use it.
				Global.pictCurrentIndex = position;
				Log.i("ImageDetailFragment", "Global.pictCurrentIndex = "
						+ Global.pictCurrentIndex);
				Log.i("ImageDetailFragment", "playImage on onPageSelected()");
				// Free-version gate: callPlayImageThread adds 1 per send when not full version and
				// the countdown's onFinish resets it to 0, so ten sends pass and the eleventh
				// selection opens the countdown instead.
				if (Global.mPhotoLimitCount >= 10) {
					showtimeStop();
					callCountdownDialog();
				} else {
					playImage(Global.pictCurrentIndex);
				}

				// The title follows whatever covers the pager: empty under the tips fragment, the
				// app name under the shop, otherwise the current file name.
				if (getSupportFragmentManager().findFragmentByTag("TipsFragment") != null) {
					final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
					oTitle.setTypeface(ImageDetailActivity.this.fontface);
					oTitle.setText(null);
				} else if (getSupportFragmentManager().findFragmentByTag("ShopFragment") != null) {
					// re-set title of the activity to application name
					final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
					oTitle.setTypeface(ImageDetailActivity.this.fontface);
					oTitle.setText(R.string.app_name);
				} else {
					final String filename = Images
							.getImageUrls(Global.pictCurrentIndex);
					final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
					oTitle.setTypeface(ImageDetailActivity.this.fontface);
					// Keeps the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
					// "a.jpg"; with no slash lastIndexOf returns -1 and the whole string is kept.
					oTitle.setText(filename.substring(filename
							.lastIndexOf("/") + 1));
				}
			}
		});

		// The title view is looked up only after setCustomView has put the custom layout into the
		// bar.
		if (Utils.hasHoneycomb()) {
			final ActionBar actionBar = getActionBar();
			actionBar.show();

			actionBar
					.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.custom_actionbar_nobtn);
			final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
			oTitle.setTypeface(fontface);
			oTitle.setText("");
		}

		// Set the current item based on the extra passed in to this activity
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		// -1 is the default when no extra was passed.
		if (extraCurrentItem != -1) {
			mPager.setCurrentItem(extraCurrentItem);
		}
	}

	/**
	 * Re-enables fetcher work and refreshes the buttons. When the index is 0 and nothing is
	 * playing, it sets the title and plays that image. Otherwise it resets the renderer to 0, the
	 * phone row, and scrolls back to the stored index, so a page change there sends nothing
	 * remotely until a device is chosen again.
	 */
	@Override
	public void onResume() {

		super.onResume();
		bPaused = false;

		mImageFetcher.setExitTasksEarly(false);

		if(Global.isFullVersion){
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.INVISIBLE);	
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.VISIBLE);
		} else {
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.VISIBLE);	
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.INVISIBLE);
		}
		
		if ((Global.pictCurrentIndex == 0) && (!Global.pictHasPlaying)) {
			Log.i("ImageDetailFragment", "playImage on onResume()");
			final String filename = Images
					.getImageUrls(Global.pictCurrentIndex);
			final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
			oTitle.setTypeface(fontface);
			oTitle.setText(filename.substring(filename.lastIndexOf("/") + 1));
			playImage(Global.pictCurrentIndex);
		} else {
			Global.CurrentRenderer = 0;
			mPager.setCurrentItem(Global.pictCurrentIndex, true);
		}
		
		// A positive counter means a send's poll was still counting when the activity paused; the
		// dialog is closed, swiping allowed again and the counter cleared.
		if(timeoutKeeper > 0){
			sentProgressDialog.dismiss();
			mPager.setPagingEnabled(true);
			timeoutKeeper = 0;
			Log.e("ImageDetailFragmenton.Resume()", "checkConnection - on resume");
		}
	}

	/**
	 * Sets bPaused before stopImage, so a send whose bridge thread is still sleeping stops its own
	 * playback when it ends; the slideshow is halted and its queued run removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bPaused = true;
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		stopImage();
		if (bShowTime) {
			bShowTime = false;
			((ImageButton) findViewById(R.id.button_show))
					.setImageResource(R.drawable.play);
			showtimeHandler.removeCallbacks(showtimeRunnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
		stopImage();
		if (bShowTime) {
			bShowTime = false;
			((ImageButton) findViewById(R.id.button_show))
					.setImageResource(R.drawable.play);
			showtimeHandler.removeCallbacks(showtimeRunnable);
		}
		// A send still polled for stops here, so it does not touch the gone activity's dialog.
		checkSendingTaskHandler.removeCallbacks(checkSendingTaskRunnable);
		// -1 makes the next playImage call open the device selector instead of sending.
		Global.CurrentRenderer = -1;
	}

	/**
	 * Click handler for the custom action bar; the back button navigates up to the parent activity
	 * and other ids are ignored.
	 */
	public void onClickCustomActionBar(View v) {
		switch (v.getId()) {
		case R.id.action_btn_back:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
		}
	}

	/**
	 * Exposes the single fetcher built in onCreate, sized to half the longest screen side.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * The main adapter that backs the ViewPager. A subclass of
	 * FragmentStatePagerAdapter as there could be a large number of items in
	 * the ViewPager and we don't want to retain them all in memory at once but
	 * create/destroy them on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a fresh fragment built from the URL at the same index in Images.
			final String mImageUrl = Images.getImageUrls(position);
			return ImageDetailFragment.newInstance(mImageUrl);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
	}

	/**
	 * Stops the slideshow, then opens a chooser for a mailto URI built from the contact address
	 * and subject resources; only spaces are escaped, as %20, before parsing.
	 */
	public void onClickMail(View view) {
		showtimeStop();
		final StringBuffer buffer = new StringBuffer();
		buffer.append("mailto:");
		buffer.append(getString(R.string.EMAIL_ADDRESS));
		buffer.append("?subject=");
		buffer.append(getString(R.string.INFO_CONTACT_SUBJECT));
		buffer.append("&body="); // optional

		// Add "%20" in place of the space characters
		String uriString = buffer.toString();
		uriString = uriString.replace(" ", "%20");

		final Intent intent = Intent
				.createChooser(
						new Intent(Intent.ACTION_SENDTO, Uri
								.parse(uriString)),
						getString(R.string.EMAIL_INTENT));
		startActivity(intent);
	}

	/**
	 * Stops the slideshow, then opens the selector for the current image unless the free limit has
	 * been reached.
	 */
	public void onClickDevice(View view) {
		showtimeStop();
		if (Global.mPhotoLimitCount >= 10) {
			callCountdownDialog();
		} else {
			callDeviceSelector(Global.pictCurrentIndex);
		}
	}

	/**
	 * Toggles the slideshow; starting is refused with the countdown dialog at the free limit,
	 * while stopping always goes through.
	 */
	public void onClickShow(View view) {
		if (!bShowTime) {
			if (Global.mPhotoLimitCount >= 10) {
				callCountdownDialog();
			} else {
				showtimeStart();
			}
		} else {
			showtimeStop();
		}
	}

	/**
	 * The shop fragment replaces the content only when Global.mInAppInventory is set; otherwise
	 * the click just stops the slideshow.
	 */
	public void onClickShop(View view) {
		showtimeStop();
		if (Global.mInAppInventory != null) {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(android.R.id.content, Global.getShopFragmentInstance(),
					"ShopFragment");
			ft.commit();
		}
	}

	/**
	 * The first run comes after 500 ms and, with bShowtimeNeedSentPhoto set, moves straight to the
	 * next page; killMe is cleared because showtimeStop leaves it set.
	 */
	public void showtimeStart() {
		if (!bShowTime) {
			bShowTime = true;
			bShowtimeNeedSentPhoto = true;
			((ImageButton) findViewById(R.id.button_show))
					.setImageResource(R.drawable.pause);
			showtimeRunnable.killMe(false);
			showtimeHandler.postDelayed(showtimeRunnable, timePullingPeriod);
		}
	}

	/**
	 * Both the kill flag and the queued callback are cleared, so no further slideshow step runs
	 * until showtimeStart is called again.
	 */
	public void showtimeStop() {
		if (bShowTime) {
			bShowTime = false;
			((ImageButton) findViewById(R.id.button_show))
					.setImageResource(R.drawable.play);
			showtimeRunnable.killMe(true);
			showtimeHandler.removeCallbacks(showtimeRunnable);
		}
	}

	/**
	 * If icheckCurrentServer returns 0, the server is set with setms and playback stopped, with a
	 * 500 ms sleep on the calling thread in between. The renderer then decides: below 0 opens the
	 * selector, above 0 starts a send, and 0, the phone, does nothing more.
	 */
	public void playImage(final int imageIndex) {
		if (Global.upnp.icheckCurrentServer() == 0) {
			Log.i("ImageDetailFragment", "icheckCurrentServer");
			Global.upnp.setms();
			try {
				Thread.sleep(timePullingPeriod);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			Global.upnp.media_stop();
		}
		if (Global.CurrentRenderer < 0) {
			Log.i("ImageDetailFragment", "icheckCurrentRenderer");
			callDeviceSelector(imageIndex);
		} else {
			Log.i("ImageDetailFragment", "call play thread by default");
			if (Global.CurrentRenderer > 0) {
				callPlayImageThread(imageIndex);
			}
		}
	}

	/**
	 * Stops remote playback only when the shared flag says something is playing, then clears it;
	 * both the UI thread and the bridge thread call it.
	 */
	public void stopImage() {
		if (Global.pictHasPlaying) {
			Log.i("ImageDetailActivity", "media_stop");
			Global.upnp.media_stop();
			Global.pictHasPlaying = false;
		}
	}

	/**
	 * Builds parallel name and icon arrays: row 0 is the phone, then one row per renderer, or a
	 * single "not detected" row when none is found. E.g. 0 renderers gives 2 rows with iExtra 1; 3
	 * renderers give 4 rows, with names taken from RendererList at i - 1.
	 */
	public void callDeviceSelector(final int _imageIndex) {
		final int iRendererCount = Global.upnp.iObtainRendererList();

		if (iRendererCount <= 0) {
			iExtra = 1;
		} else {
			iExtra = 0;
		}

		final String[] deviceNames = new String[iRendererCount + 1 + iExtra];
		final Integer[] deviceIcons = new Integer[iRendererCount + 1 + iExtra];
		deviceNames[0] = getString(R.string.ACTION_TITLE_DISPLAY_PHONE);
		deviceIcons[0] = R.drawable.iphone;
		if (iExtra == 1) {
			deviceNames[1] = getString(R.string.ACTION_TITLE_NOT_DETECTED);
			deviceIcons[1] = R.drawable.none;
		} else {
			for (int i = 1; i <= iRendererCount; i++) {
				deviceNames[i] = UPnP.RendererList.get(i - 1);
				deviceIcons[i] = R.drawable.moniter;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapterWithIcon(
				ImageDetailActivity.this, deviceNames, deviceIcons);
		AlertDialog.Builder dl = new AlertDialog.Builder(ImageDetailActivity.this);
		dl.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int item) {
				// The row index doubles as the renderer number: 0 is the phone, and row i is
				// passed to setmr(i).
				Global.CurrentRenderer = item;

				if (item > 0) {
					// With iExtra set, row 1 is the placeholder, so no send happens: playback and
					// slideshow stop, the renderer goes back to 0 and the tips fragment is shown.
					if(iExtra != 0){
						stopImage();
						showtimeStop();
						Global.CurrentRenderer = 0;
						
						final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.replace(android.R.id.content, Global.getTipsFragmentInstance(), "TipsFragment");	
						ft.commit();
					} else {
						Global.upnp.setmr(item);
						try {
							Thread.sleep(timePullingPeriod);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						// A negative index only selects the renderer, without sending anything.
						if (_imageIndex >= 0) {
							Log.i("ImageDetailFragment",
									"call play thread after renderer selected");
							callPlayImageThread(_imageIndex);
						}
					}
				} else {
					// Choosing the phone row stops remote playback.
					stopImage();
				}
			}
		});

		final AlertDialog alert = dl.create();

		alert.show();
	}

	/**
	 * Adapter for the selector rows that applies the activity font and a left icon to each row;
	 * images must hold one drawable id per item, matched by position.
	 */
	public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		private List<Integer> images;

		public ArrayAdapterWithIcon(final Context context,
				final List<String> items, final List<Integer> images) {
			super(context, android.R.layout.select_dialog_item, items);
			this.images = images;
		}

		public ArrayAdapterWithIcon(final Context context,
				final String[] items, final Integer[] images) {
			super(context, android.R.layout.select_dialog_item, items);
			this.images = Arrays.asList(images);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			final TextView textView = (TextView) view
					.findViewById(android.R.id.text1);
			textView.setTypeface(ImageDetailActivity.this.fontface);
			// The icon comes from the parallel list at the same position; the 12 dp gap is
			// converted to pixels for the current density, e.g. 24 px at density 2.0.
			textView.setCompoundDrawablesWithIntrinsicBounds(
					images.get(position), 0, 0, 0);
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 12, getContext()
							.getResources().getDisplayMetrics()));

			return view;
		}
	}

	/**
	 * Slideshow step run on the UI handler. A run advances the pager only when
	 * bShowtimeNeedSentPhoto is set, and the page change starts a send through onPageSelected. If
	 * no send dialog is showing, it waits 5000 ms and flags the next advance; if one is, it polls
	 * again every 500 ms without flagging. E.g. a send that takes 2 s costs about four polls, then
	 * the 5 s pause.
	 */
	public class ShowtimeRunnable implements Runnable {
		private boolean killMe = false;

		@Override
		public void run() {
			if (!killMe) {

				if (bShowtimeNeedSentPhoto) {
					Log.i("ShowtimeRunnable", "Sent next photo.");
					bShowtimeNeedSentPhoto = false;
					// Wraps at the end, e.g. with 5 images index 4 goes to 0 and index 2 goes to
					// 3.
					if (Global.pictCurrentIndex < Images.getImagesCount() - 1) {
						mPager.setCurrentItem(Global.pictCurrentIndex + 1, true);
					} else {
						mPager.setCurrentItem(0, true);
					}
				}
				if (sentProgressDialog == null) {
					Log.i("ShowtimeRunnable", "WAIT showtimeDelay");
					bShowtimeNeedSentPhoto = true;
					showtimeHandler.postDelayed(this, showtimeDelay);
				} else if (!sentProgressDialog.isShowing()) {
					Log.i("ShowtimeRunnable", "WAIT showtimeDelay");
					bShowtimeNeedSentPhoto = true;
					showtimeHandler.postDelayed(this, showtimeDelay);
				} else {
					Log.i("ShowtimeRunnable", "Wait for another sec.");
					showtimeHandler.postDelayed(this, timePullingPeriod);
				}

			}
		}

		/**
		 * A set flag makes the next run return without reposting, which ends the chain.
		 */
		public void killMe(final boolean _killFlag) {
			killMe = _killFlag;
		}
	}

	/**
	 * Sends one image: counts it toward the free limit, locks swiping, shows the non-cancelable
	 * dialog and starts the poll, then runs the UPnP calls on a new thread.
	 */
	public void callPlayImageThread(final int _imageIndex) {

		if (!Global.isFullVersion) {
			Global.mPhotoLimitCount++;
		}

		// Paging stays off until CheckSendingTaskRunnable or onResume turns it back on.
		mPager.setPagingEnabled(false);
		sentProgressDialog = ProgressDialog.show(this, null, null, true);
		sentProgressDialog.setContentView(R.layout.sending_dialog);
		sentProgressDialog.setCancelable(false);
		sentProgressDialog.setCanceledOnTouchOutside(false);

		// Start checking sending task
		Log.i("callPlayImageThread", "Start checking task");

		// Each send restarts the count at 0, so it gets the full 30 s measured from its own first
		// poll.
		timeoutKeeper = 0;
		checkSendingTaskRunnable.killMe(false);

		checkSendingTaskHandler.postDelayed(checkSendingTaskRunnable,
				timePullingPeriod);

		// The stop, open and play calls run off the UI thread because each step is followed by a
		// 500 ms sleep. pictHasPlaying becomes true only after media_play, so a pause meanwhile is
		// caught here.
		final Thread bridgeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				stopImage();
				try {
					Thread.sleep(timePullingPeriod);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}

				final String mImageUrl = Images.getImageUrls(_imageIndex);
				Log.i("ImageDetailFragment", "mImageUrl(" + _imageIndex + "): "
						+ mImageUrl);
				Global.upnp.media_openfile(mImageUrl);
				try {
					Thread.sleep(timePullingPeriod);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				Global.upnp.media_play();

				Global.pictHasPlaying = true;
				// onPause may have run during the sleeps, before there was playback to stop.
				if (bPaused) {
					stopImage();
				}
			}
		});

		bridgeThread.start();
	}

	/**
	 * Runs on the UI handler every 500 ms after a send starts. It dismisses the dialog and
	 * re-enables swiping when no renderer is selected, when the transport state is 3 (logged as
	 * playing), or when timeoutKeeper reaches 30000. Trace: after 60 waits of 500 ms the counter
	 * is 30000, so the next run, about 30.5 s after the start, shows the timeout toast.
	 */
	public class CheckSendingTaskRunnable implements Runnable {
		private boolean killMe = false;

		@Override
		public void run() {
			if (!killMe) {
				// No renderer selected
				if (Global.CurrentRenderer <= 0) {
					Log.i("CheckSendingTaskRunnable", "CANCEL ( NO RENDERER )");
					sentProgressDialog.dismiss();
					// Allow the ViewPager to handle swipe events
					mPager.setPagingEnabled(true);
				}
				// Latest transport state

				else if (Global.upnp.GetLastTransportState() == 3) {
					Log.i("CheckSendingTaskRunnable", "SUCCESS ( DLNA_TS_PLAYING )");
					sentProgressDialog.dismiss();
					// Allow the ViewPager to handle swipe events
					mPager.setPagingEnabled(true);
				} else {
					if (timeoutKeeper >= timeoutLimit) {
						Log.i("CheckSendingTaskRunnable", "TIMEOUT");
						sentProgressDialog.dismiss();
						// Allow the ViewPager to handle swipe events
						mPager.setPagingEnabled(true);
						timeoutKeeper = 0;
						Toast.makeText(getBaseContext(), R.string.LOADING_INFO_TIMEOUT, Toast.LENGTH_LONG).show();
						Log.e("CheckSendingTaskRunnable", "checkConnection - time out");
					} else {
						Log.i("CheckSendingTaskRunnable", "waiting for DLNA_TS_PLAYING");
						timeoutKeeper = timeoutKeeper + timePullingPeriod;
						checkSendingTaskHandler.postDelayed(this, timePullingPeriod);
					}
				}
			}
		}

		public void killMe(final boolean _killFlag) {
			killMe = _killFlag;
		}
	}

	@Override
	public void onBackPressed() {
		
		
		// Refreshes the shop and slideshow buttons for the current version state, as onCreate
		// does.
		if(Global.isFullVersion){
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.INVISIBLE);	
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.VISIBLE);
		} else {
			final ImageButton btnShop = (ImageButton) findViewById(R.id.button_shop);
			btnShop.setVisibility(View.VISIBLE);	
			final ImageButton btnShow = (ImageButton) findViewById(R.id.button_show);
			btnShow.setVisibility(View.INVISIBLE);
		}
		
		
		
		// Closes an overlay before leaving: a shop or tips fragment is removed and the title reset
		// to the current file name; only when neither is present does default back handling run.
		if (getSupportFragmentManager().findFragmentByTag("ShopFragment") != null) {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.remove(getSupportFragmentManager().findFragmentByTag(
					"ShopFragment"));
			ft.commit();
			final String filename = Images
					.getImageUrls(Global.pictCurrentIndex);
			final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
			oTitle.setTypeface(fontface);
			oTitle.setText(filename.substring(filename.lastIndexOf("/") + 1));
		} else if (getSupportFragmentManager()
				.findFragmentByTag("TipsFragment") != null) {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.remove(getSupportFragmentManager().findFragmentByTag(
					"TipsFragment"));
			ft.commit();
			final String filename = Images
					.getImageUrls(Global.pictCurrentIndex);
			final TextView oTitle = (TextView) findViewById(R.id.actionbar_title);
			oTitle.setTypeface(fontface);
			oTitle.setText(filename.substring(filename.lastIndexOf("/") + 1));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Static so that the countdown's onFinish, created during an earlier call, dismisses whichever
	 * dialog was shown last.
	 */
	private static AlertDialog alert;

	/**
	 * Shows a dialog with the wait message and a button that opens the shop fragment. The message
	 * view is stored in Global, so the single shared timer writes into the newest dialog; a timer
	 * is created only when none is running, so repeated calls reuse the current one.
	 */
	public void callCountdownDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ImageDetailActivity.this);
		Global.mCountDownMsg = new TextView(this);

		Global.mCountDownMsg.setText("\n"
				+ getString(R.string.INFO_MSG_NEXT_10_PHOTOS) + "\n\n");
		Global.mCountDownMsg.setTypeface(fontface);
		Global.mCountDownMsg.setTextSize(getResources().getDimension(
				R.dimen.txt_info_size));
		Global.mCountDownMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(Global.mCountDownMsg);
		builder.setPositiveButton(R.string.INFO_MSG_ALL_PHOTOS,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						final FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.replace(android.R.id.content,
								Global.getShopFragmentInstance(),
								"ShopFragment");
						ft.commit();
					}
				});

		alert = builder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				final Button btnPositive = alert
						.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTypeface(ImageDetailActivity.this.fontface);

			}
		});
		alert.show();

		if (Global.mCountDownTimer == null) {
			// Counts 60 s with a tick every 1000 ms; when it finishes the photo counter returns to
			// 0, which lets sends through again.
			Global.mCountDownTimer = new CountDownTimer(60000, 1000) {
				// 60000 = 1 min
				@Override
				public void onTick(final long millisUntilFinished) {
					// Remaining seconds are shown as 00:ss, e.g. 45300 ms left gives "45" and the
					// line "00:45".
					final String sec = String.format("%02d",
							(millisUntilFinished / 1000));
					Global.mCountDownMsg.setText("\n"
							+ getString(R.string.INFO_MSG_NEXT_10_PHOTOS)
							+ "\n00:" + sec + "\n");
				}

				@Override
				public void onFinish() {
					Global.mCountDownMsg.setText("\n"
							+ getString(R.string.INFO_MSG_NEXT_10_PHOTOS)
							+ "\n00:00\n");
					// Clearing the global lets the next call create a fresh timer.
					Global.mCountDownTimer = null;
					Global.mPhotoLimitCount = 0;

					alert.dismiss();
				}
			};
			Global.mCountDownTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ImageDetailActivity", "onActivityResult("+requestCode+","+resultCode+","+data);
		// The billing helper sees each result first, and only results it does not handle reach the
		// superclass; when no helper exists the result is only logged.
		if (Global.mInappBillingHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!Global.mInappBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing)
				Log.d("ImageDetailActivity", "onActivityResult handled by System.");
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("ImageDetailActivity", "onActivityResult handled by IABUtil.");
			}
		}
	}
}
