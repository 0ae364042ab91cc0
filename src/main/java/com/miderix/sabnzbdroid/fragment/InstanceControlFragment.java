/*
 * Holds the instance control panel: status, speed and time-left text views plus a play/pause image
 * whose click is passed to the host activity through onInstanceStateToggle. onAttach prepares the
 * InstanceHelper and the application reference and checks that the host implements the callback.
 * The instance id is set from outside with setInstanceId, and fetchInstanceInfo looks it up
 * through the helper, so the id must be set first. createSuccessQueueListener builds a listener
 * that copies the queue speed from a JSON response into the speed view; the error listener only
 * logs.
 */
package com.miderix.sabnzbdroid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public class InstanceControlFragment extends Fragment {
	protected static final String TAG = "InstanceControlFragment";
	SABNZBDroidApplication app;
	private TextView status;
	private TextView speedSize;
	private TextView eta;
	private InstanceHelper instanceHelper;
	private String instanceId;
	private Instance instance;
	onInstanceStateToggle mCallback;
	
	/**
	 * Implemented by the host activity; the play/pause click calls it, and the fragment itself
	 * changes no state on that click.
	 */
	public interface onInstanceStateToggle {
    	public void onInstanceStateToggle();
    }
	
	private Response.ErrorListener createErrorListener(){
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "Error Response code: " + error.getMessage());
			}
		};
	}
	
	/**
	 * Expects a body shaped like {"queue": {"speed": ...}}; only speed is shown, in speedSize,
	 * which exists only after onCreateView has run.
	 */
	private Response.Listener<String> createSuccessQueueListener(){
		return new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "SABNZBDroid Successful API Response: " + response);
				try {
					JSONObject jq = new JSONObject(response).getJSONObject("queue");
					speedSize.setText(jq.getString("speed"));
				} catch (JSONException e) {
					// A non-JSON body or a missing queue or speed key lands here, and the speed
					// text keeps its previous value.
					Log.d(TAG, "API Failure: " + e.getMessage());
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View bv = inflater.inflate(R.layout.instance_control_fragment, container, false);
		eta = (TextView)bv.findViewById(R.id.timeLeft);
		speedSize = (TextView)bv.findViewById(R.id.speedSize);
		status = (TextView)bv.findViewById(R.id.status);
		// The image is only held long enough to attach its listener; the text views stay in fields
		// for later updates.
		ImageView ipp =  (ImageView)bv.findViewById(R.id.instancePlaypause);
		ipp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mCallback.onInstanceStateToggle();
			}
		});
		return bv;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Built with the activity as its context, so fetchInstanceInfo can only work from attach
		// onward.
		instanceHelper = new InstanceHelper(activity);
		app = (SABNZBDroidApplication) activity.getApplication();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallback = (onInstanceStateToggle) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onInstanceStateToggle");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void fetchInstanceInfo() {
		// Looks up the id stored by setInstanceId; with no id set, null is passed to the helper.
		instance = instanceHelper.getInstanceById(this.instanceId);
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
}
