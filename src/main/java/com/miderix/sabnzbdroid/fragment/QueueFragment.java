/*
 * Shows the download queue of the application's current Instance in a drag-sort list with a
 * loading bar. Dragging a row to a new position sends a move request with the item's nzo id and
 * target index; a confirmed long press sends a delete request. Both go to the application's Volley
 * queue; success on either asks the host activity to refresh through onRefreshRequest, and
 * failures are only logged. onActivityCreated takes the instance from the application object and
 * installs its queue adapter through setAdapter. setQueueLoading and setQueueLoaded toggle the
 * progress bar and need the view to exist.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mobeta.android.dslv.DragSortListView;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;
import com.miderix.sabnzbdroid.model.sabnzbd.QueueItem;

import java.util.ArrayList;

public class QueueFragment extends ListFragment {
	protected static final String TAG = "DownloadsFragment";
	SABNZBDroidApplication app;
	private InstanceHelper instanceHelper;
	private Instance instance;
	private Instance.queueAdapter adapter;
	private onRefreshRequest mCallback;
	private DragSortListView queueList;
	private ProgressBar queueLoading;
	private QueueItem qi;
	
	public interface onRefreshRequest {
    	public void onRefreshRequest();
    }
	
	/**
	 * Called by the list when a dragged row is released; from and to are adapter positions.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
        	// Dropping a row where it started sends nothing.
        	if(from != to){
        		// Read from the adapter at the old position, e.g. dragging row 2 to row 0 moves
        		// the item the adapter holds at index 2 and sends 0 as its target.
        		QueueItem item = (QueueItem)adapter.getItem(from);
            	// Shows the item's file name at once, before the server answers.
            	Toast.makeText(app, "Moving " + item.getFilename(), Toast.LENGTH_LONG).show();
            	// The target position goes to the server as is. Its success asks for a refresh, as
            	// deletion does, and failures are only logged.
            	StringRequest req = instance.getMoveToRequest(deleteSuccessListener(), createErrorListener(), item.getNzoId(), to);
                app.getQueue().add(req);
        	}
        }
    };
	
	/**
	 * Shared by move and delete: any successful response asks the host to refresh, and the list
	 * itself is not edited here.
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
	 * Only logs the Volley error message for a failed delete.
	 */
	private Response.ErrorListener deleteErrorListener(){
		return new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "Error Response code: " + error.getMessage());
			}
		};		
	}
	
	private Response.Listener<String> discardSuccessListener(){
		return new Response.Listener<String>(){
			@Override
			public void onResponse(String response){
			}
		};
	}
	
	/**
	 * Same behaviour as deleteErrorListener; the move request uses this one.
	 */
	private Response.ErrorListener createErrorListener(){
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
		View bv = inflater.inflate(R.layout.queue_fragment, container, false);
		queueList = (DragSortListView) bv.findViewById(android.R.id.list);
		queueLoading = (ProgressBar) bv.findViewById(R.id.queueLoading);
		queueList.setDropListener(onDrop);
		// On first creation the field is still null here; after a configuration change it holds
		// the adapter kept by the retained fragment.
		queueList.setAdapter(adapter);
		
		queueList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id){
				// The row position is used directly as an index into the instance's queue items,
				// so the adapter rows and this list must be in the same order.
				ArrayList<QueueItem> qis = instance.getQueueItems();
				// Kept in a field so the dialog's Yes handler, which runs later, can read its nzo
				// id; a second long press before confirming replaces it.
				qi = qis.get(pos);
				new AlertDialog.Builder(getActivity())
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(getResources().getString(R.string.alert_title_delete_queue_item))
				.setMessage(getResources().getString(R.string.alert_message_delete_queue_item))
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) { 
			        	// Built from the chosen item's nzo id and handed to the shared application
			        	// queue; the result reaches the delete listeners.
			        	StringRequest req = instance.getQueueItemDeleteRequest(deleteSuccessListener(), deleteErrorListener(), qi.getNzoId());
			        	app.getQueue().add(req); 
			        }
			    })
			    .setNegativeButton("No", null)
			    .show();
				return true;
			}
		});
	    
		return bv;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "Called");
		// Runs after onCreateView, so queueList exists and setAdapter below passes the adapter on
		// when it differs from the shown one.
		instance = app.getInstance();
		adapter = instance.da;
		setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (SABNZBDroidApplication) activity.getApplication();
		instanceHelper = new InstanceHelper(getActivity());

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
	}
	
	public Instance.queueAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Instance.queueAdapter adapter) {
		// A list made before this call shows the given adapter. The drag-sort list registers an
		// observer on each adapter it is given, so it must not get the one it shows again.
		if (queueList != null && queueList.getInputAdapter() != adapter) {
			queueList.setAdapter(adapter);
		}
		// Unlike the history fragment, setListAdapter is not called; the list gets the adapter
		// only through the check above.
		this.adapter = adapter;
	}
	
	/**
	 * INVISIBLE hides the bar but keeps its space in the layout; queueLoading is set only in
	 * onCreateView, so this must run after it.
	 */
	public void setQueueLoaded(){
		queueLoading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the bar again; like setQueueLoaded, this must run after onCreateView.
	 */
	public void setQueueLoading(){
		queueLoading.setVisibility(View.VISIBLE);
	}
		

}
