/*
 * Runs a support screen of ten tappable rows. onCreate reads the stored user id from default
 * preferences and takes the image loader and S3Helper from the application singleton.
 * onViewCreated finds the rows and routes all their clicks into onClick, which switches on the
 * view id to open an email composer, a dial prompt, a share sheet, a browser link or an in-app
 * page. The Volley response and error callbacks have empty bodies.
 */
package com.drabetro.support;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.AboutActivity;
import com.drabetro.DrabeTroApplication;
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Supports;
import com.drabetro.misc.S3Helper;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.ArrayList;

public class SupportFragment extends ActionBarListFragment implements
		Response.Listener<Supports>, Response.ErrorListener, View.OnClickListener {

	Bundle bundle;
	ListView lv;
	Context context = getActivity();
	ArrayList<String> object;
	private SimpleImageLoader mImageLoader;
	private CharSequence mFBId;
	private SharedPreferences mSharedPreferences;
	private S3Helper s3Helper;

	private LinearLayout callhelpline, writetous, whatsapp, email, rateonapp,
			privacypolicy, termsofservices, aboutus, facebooktab, twitter;

	/**
	 * Replaces whatever sits in R.id.container with a new instance that has an empty arguments
	 * bundle. commitAllowingStateLoss lets the transaction run even after the host has saved its
	 * state. The cost is that the change is lost if the host is later restored.
	 */
	public static void show(FragmentManager fm) {
		Bundle args = new Bundle();
		FragmentTransaction ft = fm.beginTransaction();
		SupportFragment fragment = new SupportFragment();
		fragment.setArguments(args);
		ft.replace(R.id.container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * param1 is not used; the fragment gets an empty arguments bundle, the same as in show.
	 */
	public static SupportFragment newInstance(String param1) {
		SupportFragment fragment = new SupportFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		// Falls back to an empty string when no id is stored, so mFBId is not null after onCreate.
		mFBId = mSharedPreferences.getString("user_fbid", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Each lookup assumes fragment_support holds a LinearLayout with this id. A missing id
		// gives null, and the matching setOnClickListener call below would then throw.
		callhelpline = (LinearLayout) view.findViewById(R.id.callhelpline);
		writetous = (LinearLayout) view.findViewById(R.id.writetous);
		whatsapp = (LinearLayout) view.findViewById(R.id.whatsapp);
		email = (LinearLayout) view.findViewById(R.id.email);
		rateonapp = (LinearLayout) view.findViewById(R.id.rateonapp);
		privacypolicy = (LinearLayout) view.findViewById(R.id.privacypolicy);
		termsofservices = (LinearLayout) view
				.findViewById(R.id.termsofservices);
		aboutus = (LinearLayout) view.findViewById(R.id.aboutus);
		facebooktab = (LinearLayout) view.findViewById(R.id.facebooktab);
		twitter = (LinearLayout) view.findViewById(R.id.twitter);
		// All ten rows share this fragment as their listener, so onClick tells them apart only by
		// view id.
		callhelpline.setOnClickListener(this);
		writetous.setOnClickListener(this);
		whatsapp.setOnClickListener(this);
		email.setOnClickListener(this);
		termsofservices.setOnClickListener(this);
		privacypolicy.setOnClickListener(this);
		rateonapp.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		facebooktab.setOnClickListener(this);
		twitter.setOnClickListener(this);
		// setupSwipeRefresh has an empty body, so this call changes nothing.
		setupSwipeRefresh(view);
		super.onViewCreated(view, savedInstanceState);
	}

	private void setupSwipeRefresh(View view) {

	}

	@Override
	public void onClick(View v) {
		// A click from a view whose id matches no case falls through the switch and is ignored.
		switch (v.getId()) {

		case R.id.email: {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			i.putExtra(Intent.EXTRA_SUBJECT,
					"drabetro - Intercity ride-sharing app.");
			i.putExtra(
					Intent.EXTRA_TEXT,
					"Hey Buddy,\n\nCheck out this new ride-sharing app,\ndrabetro.\n\nIts Fun.\nEconomical.\nand very Comfortable.\n\nhttp://www.rideshare.example");

			// If no installed app handles this ACTION_SEND, startActivity throws
			// ActivityNotFoundException. The catch turns that into a short toast instead of a
			// crash.
			try {
				startActivity(i);
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(getActivity(),
						"There are no email applications installed.",
						Toast.LENGTH_SHORT).show();

			}

			break;
		}
		case R.id.callhelpline: {

			// The call sits behind a YES/NO dialog. YES uses ACTION_DIAL, which opens the dialer
			// with the number filled in but does not place the call. NO only cancels the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());

			// Setting Dialog Title
			alertDialog.setTitle("drabetro");

			// Setting Dialog Message
			alertDialog.setMessage("Do you want to call +1 555 010 0199");

			// Setting Positive "YES" Button
			alertDialog.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Uri number = Uri.parse("tel:+1 555 010 0199");
							Intent callIntent = new Intent(Intent.ACTION_DIAL,
									number);
							startActivity(callIntent);
						}
					});
			// Setting Negative "NO" Button
			alertDialog.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// Showing Alert Message
			alertDialog.show();

			break;
		}
		case R.id.aboutus: {

			Intent about = new Intent(getActivity(), AboutActivity.class);
			// Starts the page with request code 0; this class defines no onActivityResult, so any
			// result is not read here.
			startActivityForResult(about, 0);
			break;
		}
		case R.id.writetous: {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@rideshare.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Android app Feedback");
			i.putExtra(Intent.EXTRA_TEXT, "");

			try {
				startActivity(i);
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(getActivity(),
						"There are no email applications installed.",
						Toast.LENGTH_SHORT).show();

			}
			break;
		}
		case R.id.rateonapp: {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id=com.drabetro&hl=en"));
			startActivity(intent);
			break;
		}

		case R.id.facebooktab: {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Add data to the intent, the receiving app will decide what to do
			// with it.
			intent.putExtra(Intent.EXTRA_TEXT, "http://rideshare.example");

			// createChooser makes the system show an app picker every time instead of using a
			// default handler for text/plain.
			startActivity(Intent.createChooser(intent, "Share with"));
			break;
		}
		case R.id.twitter: {
			// The tweet text is already URL-encoded in the query string, with + standing for each
			// space.
			String url = "https://twitter.com/intent/tweet?source=webclient&text=Hey+checkout+@examplerides+-+a+ride-sharing+app.+Its+Fun,+Economical,+and+very+Comfortable.";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			i.putExtra(Intent.EXTRA_SUBJECT,
					"drabetro - A ride-sharing app. Its Fun, Economical, very Comfortable.");
			i.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml("drabetro - A ride-sharing app. Its Fun, Economical, very Comfortable."));
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		}
		case R.id.whatsapp: {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.setPackage("com.whatsapp");
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Hey, check out this new ride-sharing app called drabetro.\n"
									+ "http://www.rideshare.example");
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;

		}
		case R.id.termsofservices: {

			Intent in = new Intent(getActivity(), TermsAndConditions.class);
			// The page address travels as the "Url" extra, so the target activity has to read it
			// under that exact key.
			in.putExtra("Url", "http://rideshare.example/terms.html");
			startActivity(in);
			break;

		}
		case R.id.privacypolicy: {

			Intent in = new Intent(getActivity(), PrivacyPolicy.class);
			in.putExtra("Url", "http://rideshare.example/privacy.html");
			startActivity(in);

			break;
		}

		case R.id.facebook: {
			((MainActivity) getActivity()).initFB();
			break;
		}

		}
	}

	public void callhelpline(View v) {

	}

	@Override
	public void onResponse(Supports response) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

}
