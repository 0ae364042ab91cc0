/*
 * Shows the history list of the application's current Instance and lets a long press delete one
 * entry. The view is inflated with whatever adapter the field holds; once the activity exists,
 * onActivityCreated takes the instance from the application object and installs its history
 * adapter through setAdapter. A confirmed delete queues a Volley request on the application's
 * request queue. Its success asks the host activity to refresh through onRefreshRequest, and
 * failures are only logged. setRetainInstance keeps the fragment and these fields across
 * configuration changes, while the view is rebuilt.
 */
package com.miderix.sabnzbdroid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.HistoryItem;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import java.util.ArrayList;

public class HistoryFragment extends ListFragment {
	protected static final String TAG = "HistoryFragment";
	SABNZBDroidApplication app;
	private InstanceHelper instanceHelper;
	private Instance instance;
	private Instance.historyAdapter adapter;
	private onRefreshRequest mCallback;
	protected HistoryItem hi;
	private ListView historyList;
	
	/**
	 * Implemented by the host activity; onAttach casts the activity to it, and the delete success
	 * listener calls it.
	 */
	public interface onRefreshRequest {
    	public void onRefreshRequest();
    }
	
	/**
	 * Builds a fresh listener for each delete request; any successful response, whatever its body,
	 * triggers the host's refresh, and the list is not edited here.
	 */
	private Response.Listener<String> deleteSuccessListener(){
		return new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				mCallback.onRefreshRequest();
			}
		};
	}
	
	/**
	 * Only logs the Volley error message; the list stays as it was and the user gets no notice.
	 */
	private Response.ErrorListener deleteErrorListener(){
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "Error Response code: " + error.getMessage());
			}
		};		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View bv = inflater.inflate(R.layout.history_fragment, container, false);
		historyList = (ListView) bv.findViewById(android.R.id.list);
		
        // The field may be unset or stale here; setAdapter hands the instance's adapter to the
        // list when onActivityCreated runs.
        historyList.setAdapter(adapter);
	    
		historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id){
				// The row position is used directly as an index into the instance's history items,
				// so the adapter rows and this list must be in the same order.
				ArrayList<HistoryItem> historyItems = instance.getHistoryItems();
				// Kept in a field so the dialog's Yes handler, which runs later, can read its nzo
				// id; a second long press before confirming replaces it.
				hi = historyItems.get(pos);
				new AlertDialog.Builder(getActivity())
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(getResources().getString(R.string.alert_title_delete_history_item))
				.setMessage(getResources().getString(R.string.alert_message_delete_history_item))
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) { 
			        	// Built from the chosen item's nzo id and handed to the shared application
			        	// queue; Volley later delivers the result to one of the listeners above.
			        	StringRequest req = instance.getHistoryItemDeleteRequest(deleteSuccessListener(), deleteErrorListener(), hi.getNzoId());
			        	app.getQueue().add(req); 
			        }
			    })
			    .setNegativeButton("No", null)
			    .show();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
	    
		return bv;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Supplies the request queue and, later, the Instance; the host's application must be a
		// SABNZBDroidApplication or this cast throws.
		app = (SABNZBDroidApplication) activity.getApplication();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallback = (onRefreshRequest) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onRefreshRequest");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// retain this instance to prevent it from being destroyed on config changes
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		if(getArguments().getString("id") == null){
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the list already exists and setAdapter replaces the adapter
		// set there.
		instance = app.getInstance();
		adapter = instance.ha;
		setAdapter(adapter);
		// Redraws the rows from whatever items the instance already holds.
		adapter.notifyDataSetChanged();
	}
	
	public Instance.historyAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Keeps the field and the ListFragment's adapter in step; getAdapter returns what was last set
	 * here.
	 */
	public void setAdapter(Instance.historyAdapter adapter) {
		this.adapter = adapter;
		setListAdapter(adapter);
	}

}
