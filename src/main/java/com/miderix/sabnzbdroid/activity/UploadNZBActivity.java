package com.miderix.sabnzbdroid.activity;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.interfaces.AuthFailure;
import com.miderix.sabnzbdroid.interfaces.AuthSuccess;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;
import com.miderix.sabnzbdroid.util.MultiPartFormOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives an NZB content Uri, lets the user pick a stored SABnzbd instance, and uploads the
 * file's bytes to it as a multipart POST.
 */
public class UploadNZBActivity extends Activity {
	private final static String TAG = "UploadNZBActivity";
	private final static String UPLOAD_FAILED = "The NZB could not be uploaded to the SABNZBD+ instance.";
	private Uri mData;
	private TextView nzb;
	private Instance instance;
	private String add;

	static final int[] to = { R.id.customSpinnerTextView };
	static final String[] from = { "name" };

	private Spinner instanceSpinner;
	private InstanceHelper ih;

	private Cursor instancesCursor;
	private SimpleCursorAdapter adapter;
	private SABNZBDroidApplication app;

	/**
	 * Function that actually performs the create nzb call to SABNZBD+
	 */
	public void addNzb() {
    String apiUrl = instance.getUrl() + "/api?mode=addfile&output=json&apikey="+instance.getApikey();
    // The view holds the content Uri string set in onCreate, and the task reopens it through the
    // content resolver.
    new UploadNZBTask().execute((String) this.nzb.getText(),apiUrl);
	}
	
	/**
	 * params[0] is the content Uri string and params[1] the full API URL. The content-resolver
	 * read and the network I/O run off the UI thread.
	 */
	public class UploadNZBTask extends AsyncTask<String, Void, String> {
		
		public UploadNZBTask() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			URL url = null;
			// Try to construct a URL out of the string given
			String surl = params[1];

			try {
				url = new URL(surl);
			} catch (MalformedURLException e) {
				// The URL carries the API key, so it is not logged
				Log.i(TAG, "Bad URL");
				return UPLOAD_FAILED;
			}

			// Generate boundary string
			String boundary = MultiPartFormOutputStream.createBoundary();

			// Open the connection
			URLConnection urlConn;
			try {
				urlConn = MultiPartFormOutputStream.createConnection(url);
			} catch (IOException e) {
				Log.i(TAG, "IOException ");
				return UPLOAD_FAILED;
			}

			// Set the headers
			urlConn.setDoOutput(true);
			// Output has to be enabled before getOutputStream, and for an HTTP connection this
			// makes the request a POST.
			urlConn.setDoInput(true);
			urlConn.setRequestProperty("Accept", "*/*");
			// The header must name the same boundary the stream writes, or the server cannot split
			// the parts.
			urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");

			// Write the form items to the request
			try {
				// All headers are set above because getOutputStream connects, and after that
				// request properties can no longer be changed.
				MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);
			
				Log.d(TAG,"Params0 is "+params[0]);
				
				String filetype = "application/x-nzb";
				Uri uri = Uri.parse(params[0]);
				InputStream in = getContentResolver().openInputStream(uri);
				
				// The part's file name is the whole Uri string, not a bare file name.
				out.writeFile("nzbfile", filetype, params[0], in);

				// Close the multipart stream
				out.close();

				// Parse the response
	            BufferedReader bis = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

	            // Reading the body only happens after the multipart stream is closed, and each
	            // line is just logged.
	            String line = null;
	            while ((line = bis.readLine()) != null) {
	                Log.i(TAG, line);
	            }

	            bis.close();
	        }
	        catch(IOException e)
	        {
	        	// Only the exception's class is logged: its message may hold the URL with the API key.
	        	Log.i(TAG, "Upload failed: " + e.getClass().getSimpleName());
	        	return UPLOAD_FAILED;
	        }

	        // The result is null after an upload, or the message shown when it failed.
	        return null;
		}
		
	    @Override
	    protected void onPostExecute(String failure) {
	    	if (failure != null) {
	    		Toast.makeText(UploadNZBActivity.this, failure, Toast.LENGTH_SHORT).show();
	    	}
	    }

	    @Override
	    protected void onCancelled() {
	    	return;
	    }
	}

	/**
	 * Call our spinner and bind it
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_nzb);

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
		// The "name" column is shown in customSpinnerTextView. As with any CursorAdapter, the
		// cursor must also contain an _id column.
		this.adapter = new SimpleCursorAdapter(this,
				R.layout.spinner_item, this.instancesCursor, from, to);
		instanceSpinner.setAdapter(this.adapter);

		// Extract data from Intent
		this.nzb = (TextView) findViewById(R.id.nzb);
		// The upload reads the Uri back from this view, not from mData.
		this.nzb.setText(mData.toString());
		this.app = (SABNZBDroidApplication) this.getApplication();
		// Ads load only for non-premium users, and only when the layout contains the ad view.
		if ( ! this.app.getIsPremium() ) {
			AdView mAdView = (AdView) findViewById(R.id.uploadNzbAd);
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
		getMenuInflater().inflate(R.menu.upload_nzb, menu);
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
			Toast.makeText(UploadNZBActivity.this,
					"Sending URL to SABNZBD+ Instance", Toast.LENGTH_SHORT).show();
			// A fresh Instance is built on each tap from the cursor row at the spinner's selected
			// position.
			this.instance = new Instance(this);
			// Get cursor found in SSAdapter
			Cursor cursor = (Cursor) this.adapter
					.getItem(instanceSpinner.getSelectedItemPosition());
			// Make new instance from found cursor and spinner location
			instance.fromCursor(cursor);

			this.add = (String) this.nzb.getText();
			// An empty key is fetched first, and the upload then continues from AuthCallback.
			if (instance.getApikey().length() > 0) {
				this.addNzb();
			} else {
				// apikey string is empty, fetch it
				final UploadNZBActivity.AuthFailCallback fcb = new UploadNZBActivity.AuthFailCallback();
				final UploadNZBActivity.AuthCallback acb = new UploadNZBActivity.AuthCallback();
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
				Toast.makeText(UploadNZBActivity.this.getApplicationContext(),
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
					addNzb();
				}
			});
		}
	}

	public class AuthFailCallback implements AuthFailure {

		@Override
		public void onAuthFailure() {
			// Toasts are shown from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							getApplicationContext(),
							"Cannot connect to SABNZBD+ instance, check your url and credentials and try again.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
