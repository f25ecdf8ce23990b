/*
 * Startup screen: shows the installed version name, sends a start event to Mixpanel and asks the
 * server for the latest version in the background. If the installed versionCode is lower, an
 * update dialog appears: a critical update offers only updating or exiting, and a normal one can
 * be skipped. Otherwise, or after skipping, initializeEnvironment loads reference data on a worker
 * thread, stores it in Data, opens ActivityMain with any auction id from a VIEW link, and
 * finishes.
 */
package com.galsanor.auctioneer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.dialogs.DialogAlert;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class InitializationActivity extends Activity {

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Lets the window lay out over the whole screen and past its usual limits, and the
		// fullscreen flag hides the status bar.
		params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fragment_initialization);

		mContext = this;

		MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, Data.MIXPANEL_TOKEN);
		
		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		// Stays empty when the package lookup fails, so the label shows only its prefix.
		String v = "";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvVersion.setText("Версия: " + v);

		try {

			GetServerVersion mGetServerVersion = new GetServerVersion();
			mGetServerVersion.execute();

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		
		// The start event is flushed at once, without waiting for the version check.
		mixpanel.track("The App has been started", null);
		mixpanel.flush();
	}
	
	private void update() {
		// Opens the store link with ACTION_VIEW; the caller then finishes this activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Data.GOOGLE_PLAY));
		startActivity(intent);
	}

	private class GetServerVersion extends AsyncTask<Void, Void, Version> {
		@Override
		protected Version doInBackground(Void... params) {
			Version v = new Version();
			// Repeats the request until a positive Version is parsed. Each exception, such as a
			// network error or a missing key, is logged and retried at once, so the task returns
			// only after the server answers.
			while (v.getVersion() <= 0) {
				try {
					String response = HttpRequestsHelpers.getUrlResponse(Data.GET_VERSION);
					JSONObject jObject = new JSONObject(response);
					v.setVersion(jObject.getInt("Version"));
					v.setIsCrit(jObject.getBoolean("IsCritical"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return v;
		}

		@Override
		protected void onPostExecute(Version v) {
			super.onPostExecute(v);

			int currentVersion = getCurrentVersion();
			int serverVersion = v.getVersion();
			Boolean isCritical = v.getCrit();

			// An installed versionCode equal to or above the server's skips the dialog and goes
			// straight to initialization.
			if (currentVersion < serverVersion) {
				DialogUpdate mDialogUpdate = new DialogUpdate(mContext);
				mDialogUpdate.positive.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						update();
						finish();
					}
				});
				// For a critical update the second button becomes "exit", so the app can't go on
				// without updating; otherwise it closes the dialog and continues start-up.
				if (isCritical) {
					mDialogUpdate.negative.setText("Выйти");
					mDialogUpdate.negative.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				} else {
					mDialogUpdate.negative.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialogUpdate.dismiss();
							initializeEnvironment();
						}
					});
				}

				mDialogUpdate.show();
			} else {
				initializeEnvironment();
			}
		}
	}

	/**
	 * Exposes both buttons so that GetServerVersion can attach handlers that depend on the
	 * critical flag.
	 */
	private class DialogUpdate extends DialogAlert {
		Button positive;
		Button negative;

		public DialogUpdate(Context context) {
			super(context);
			setContentView(R.layout.dialog_update);
			positive = (Button) findViewById(R.id.btnOk);
			negative = (Button) findViewById(R.id.btnNo);
		}
	}

	private int getCurrentVersion() {
		int i = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			i = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 on failure, which is below any positive server version, so the update
			// dialog then appears.
			Toast.makeText(mContext, "not found", Toast.LENGTH_SHORT).show();
		}
		return i;
	}

	private void initializeEnvironment() {

		// The network calls block, so they run on a separate thread, which then starts
		// ActivityMain and finishes this activity itself.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				int i = 0;
				// Retries with no delay until a non-null response arrives; the counter only
				// appears in the log.
				do {
					try {
						response = HttpRequestsHelpers.getUrlResponse(Data.GET_AUCTION_REFERENCE_LINK);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("Initialization", " response " + response + " num: " + i);
					i++;
				} while (response == null);

				// The references are stored before ActivityMain starts, so the main screen can
				// rely on them.
				Data.SET_REFERENCES(response);

				Intent startMainActivity = new Intent(getApplicationContext(), ActivityMain.class);

				Intent intent = getIntent();
				String action = intent.getAction();
				if (Intent.ACTION_VIEW.equals(action) && intent.getDataString() != null
						&& intent.getDataString().matches(".*AuctionId=.+")) {
					// For a VIEW intent, the part of the data URI after "AuctionId=" is passed on.
					// For example, "...?AuctionId=42" yields "42"; a link without it opens the main screen.
					String auctionToOpen = intent.getData().toString().split("AuctionId=")[1];
					startMainActivity.putExtra("auctionToOpen", auctionToOpen);
				}
				startActivity(startMainActivity);
				finish();

			}
		});
		thread.start();
	}


	/**
	 * Inflates the same startup layout and fills in the version label from the host activity's
	 * package info.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_initialization, container, false);
			TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
			String v = "";
			try {
				v = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			tvVersion.setText("Версия: " + v);
			return rootView;
		}
	}

	/**
	 * Holds the server's version number and critical flag; the version starts at 0, which keeps
	 * the retry loop in GetServerVersion running until a positive value is set.
	 */
	public class Version {
		int version;
		Boolean isCrit;

		public void setIsCrit(Boolean isCrit) {
			this.isCrit = isCrit;
		}

		public Boolean getCrit() {
			return this.isCrit;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public int getVersion() {
			return this.version;
		}
	}
}
