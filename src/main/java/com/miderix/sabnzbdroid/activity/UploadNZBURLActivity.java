package com.miderix.sabnzbdroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.interfaces.AuthFailure;
import com.miderix.sabnzbdroid.interfaces.AuthSuccess;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives an NZB link and asks the chosen instance to fetch it itself; only the URL string is
 * sent.
 */
public class UploadNZBURLActivity extends Activity {
	private final static String TAG = "UploadNZBURLActivity";
	private Uri mData;
	private TextView nzburl;
	private Instance instance;
	private String addUrl;
	
	static final int[] to = { R.id.customSpinnerTextView };
	static final String[] from = { "name" };

	private Spinner instanceSpinner;
	private InstanceHelper ih;

	private Cursor instancesCursor;
	private SimpleCursorAdapter adapter;
	SABNZBDroidApplication app;

	/**
	 * Function that actually performs the create nzb call to SABNZBD+
	 */
	public void addNzbUrl() {
	Log.d(TAG,"Sending URL: "+nzburl.getText());
	// The request goes to the application's queue, not one owned by this activity, because the
	// activity finishes right after queueing it.
	StringRequest stringRequest = instance.getAddUrlRequest(createSuccessAddUrlListener(), discardErrorListener(), (String) nzburl.getText());
	this.app.getQueue().add(stringRequest);
    
    // Return the user to the instances list
    Intent mIntent = new Intent();
    // The user is sent back to the instance list at once, before any response. The outcome shows
    // up only through the listeners' toasts.
    mIntent.setClassName(this, InstancesActivity.class.getName());
    startActivity(mIntent);
    finish();

	}

	/**
	 * Call our spinner and bind it
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_nzburl);

		mData = this.getIntent().getData();
		ih = new InstanceHelper(this);
		instanceSpinner = (Spinner) findViewById(R.id.instanceSpinner);
		// Check for data
		if (mData == null) {
			Log.e(TAG, "UploadNZB Activity called, but no Uri data present.");
			finish();
			return;
		}

		// Populate the spinner with a cursor
		this.instancesCursor = ih.getInstancesCursor();
		this.adapter = new SimpleCursorAdapter(this,
				R.layout.spinner_item, this.instancesCursor, from, to);
		instanceSpinner.setAdapter(this.adapter);

		// Extract data from Intent
		// Only the link is logged here; the request URL with its API key is not.
		Log.d(TAG, mData.toString());
		this.nzburl = (TextView) findViewById(R.id.nzbUrl);
		this.nzburl.setText(mData.toString());
		this.app = (SABNZBDroidApplication) this.getApplication();
		if ( ! this.app.getIsPremium() ) {
			AdView mAdView = (AdView) findViewById(R.id.uploadNzbUrlAd);
			if ( mAdView != null ) {
				AdRequest ar = new AdRequest();
					ar.setTestDevices(this.app.getTestDevices());
				mAdView.loadAd(ar);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The spinner's cursor is open for the activity's life; none is made without Uri data.
		if (this.instancesCursor != null) {
			this.instancesCursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.upload_nzburl, menu);
		return true;
	}

	/**
	 * This handles the ActionBar buttons
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_upload:
			// With no instance stored the spinner has no selected row to read.
			if (instanceSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
				Toast.makeText(this, R.string.alert_title_no_sabnzbd_instances, Toast.LENGTH_SHORT).show();
				break;
			}
			Toast.makeText(UploadNZBURLActivity.this,
					"Sending URL to SABNZBD+ Instance", Toast.LENGTH_SHORT).show();
			this.instance = new Instance(this);
			// Get cursor found in SSAdapter
			Cursor cursor = (Cursor) this.adapter
					.getItem(instanceSpinner.getSelectedItemPosition());
			// Make new instance from found cursor and spinner location
			instance.fromCursor(cursor);

			this.addUrl = (String) this.nzburl.getText();
			// An empty key is fetched first, and sending then continues from AuthCallback.
			if (instance.getApikey().length() > 0) {
				this.addNzbUrl();
			} else {
				// apikey string is empty, fetch it
				final UploadNZBURLActivity.AuthFailCallback fcb = new UploadNZBURLActivity.AuthFailCallback();
				final UploadNZBURLActivity.AuthCallback acb = new UploadNZBURLActivity.AuthCallback();
				instance.fetchApikey(acb, fcb);
			}
			break;
		case R.id.action_cancel:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * An ErrorListener that tells the user the instance could not be reached
	 */
	private Response.ErrorListener discardErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The application context is used because this activity has usually finished by
				// the time a response arrives.
				Toast.makeText(UploadNZBURLActivity.this.getApplicationContext(),
						"Cannot connect to SABNZBD+ instance, check your url and credentials and try again.",
						Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Error Response code: " + error.getMessage());
			}
		};
	}

	private Response.Listener<String> createSuccessAddUrlListener() {
		return new Response.Listener<String>() {
			/**
			 * Callback method thats called on response from a request made by a
			 * queue.
			 * 
			 * @param response
			 *            The raw JSON response
			 */
			@Override
			public void onResponse(String response) {
				try {
					// A success response is only checked to parse as JSON. A parse failure is
					// printed and nothing is shown to the user.
					new JSONObject(response);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
	}

	public class AuthCallback implements AuthSuccess {

		public AuthCallback() {

		}

		@Override
		public void onAuthSuccess() {
			// apikey has been fetched
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addNzbUrl();
					// addNzbUrl has already finished the activity, so the toast uses the
					// application context.
					Toast.makeText(UploadNZBURLActivity.this.getApplicationContext(), "The URL has been sent to the specified SABNZBD instance",
				              Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public class AuthFailCallback implements AuthFailure {

		@Override
		public void onAuthFailure() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Toasts are shown from the UI thread because the auth callback may arrive on
					// another thread.
					Toast.makeText(
							getApplicationContext(),
							"Cannot connect to SABNZBD+ instance, check your url and credentials and try again.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
