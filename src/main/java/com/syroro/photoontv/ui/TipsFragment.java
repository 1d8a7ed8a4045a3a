/*
 * Shows a tips screen with a styled guide text and a contact button that opens a chooser for
 * composing an email. On creation it keeps the host activity's screen on. Building the view
 * replaces the activity's action bar with a custom layout that has no buttons, and gives every
 * text it touches the same light font from assets.
 */
package com.syroro.photoontv.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syroro.photoontv.R;

public class TipsFragment extends Fragment {
	public final static String TAG = "TipsFragment";

	private Typeface fontface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set on the host activity's window, so it outlives this fragment's view, and
		// nothing in this class clears it.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The font is re-read from assets on every view creation and shared by the action bar
		// title, guide texts and button.
		fontface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Dosis-Light.ttf");

		View v = inflater.inflate(R.layout.tips_screen, container, false);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_actionbar_nobtn);

		// The title lives in the custom action bar view, so it is found through the activity, and
		// only after setCustomView has installed it.
		TextView oTitle = (TextView) getActivity().findViewById(
				R.id.actionbar_title);
		oTitle.setTypeface(fontface);
		oTitle.setText(null);

		TextView oGuideText = (TextView) v.findViewById(R.id.txt_guide_content);
		oGuideText.setTypeface(fontface);

		TextView oGuideTitle = (TextView) v.findViewById(R.id.txt_guide_title);
		oGuideTitle.setTypeface(fontface);

		Button oContract = (Button) v.findViewById(R.id.btn_contract);
		oContract.setTypeface(fontface);

		// Consume all touches so they don't reach the views underneath
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		Button button = (Button) v.findViewById(R.id.btn_contract);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				StringBuffer contents = new StringBuffer();
				contents.append("mailto:");
				contents.append(getString(R.string.EMAIL_ADDRESS));
				contents.append("?subject=");
				contents.append(getString(R.string.INFO_CONTACT_SUBJECT));
				contents.append("&body=");

				// Only spaces are percent-encoded, e.g. "a b" becomes "a%20b"; other reserved
				// characters pass through unchanged.
				String uriString = contents.toString().replace(" ", "%20");

				// ACTION_SENDTO with a mailto URI offers only apps that handle mailto links, and
				// the chooser asks the user to pick one each time.
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse(uriString));

				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.EMAIL_INTENT)));
			}
		});
		return v;
	}

	@Override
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

}
