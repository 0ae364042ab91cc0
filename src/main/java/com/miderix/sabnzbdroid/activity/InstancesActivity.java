/*
 * Lists the configured server instances from an InstanceHelper cursor, showing each row's "name"
 * column in a one-line item. On create, it forwards at once and finishes when a default instance
 * exists or the app is not premium: to the viewer for the default instance, or to the editor when
 * there is none. A tap opens the viewer with the row's "_id", and a long press opens the editor
 * with it. When no instances exist, a dialog offers to open the editor, both in onCreate and on
 * every resume.
 */
package com.miderix.sabnzbdroid.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

public class InstancesActivity extends ActionBarActivity {

	private InstanceHelper instanceHelper;
	private ListView instanceList;
	private SimpleCursorAdapter adapter;
	
	private SABNZBDroidApplication app;
	
	/**
	 * Paired index by index with the to array: the cursor's "name" column fills the row's text1
	 * view.
	 */
	static final String[] from = new String[] {
	   "name"
	};
	
	static final int[] to = new int[] {
	   android.R.id.text1
	};
	
	@Override
	protected void onResume() {

		super.onResume();

		// Takes a new cursor on every resume, so instances added or edited in the editor appear on
		// return. changeCursor(null) closes the cursor that it replaces.
		this.adapter.changeCursor(null);
		this.adapter = new SimpleCursorAdapter(this, 
				android.R.layout.simple_dropdown_item_1line,
				this.instanceHelper.getInstancesCursor(),
				from,
				to);
		
		this.instanceList.setAdapter(this.adapter);
		
		this.adapter.notifyDataSetChanged();

		// Rechecked on each resume, so returning from the editor without saving an instance asks
		// again.
		if (this.instanceHelper.getInstanceCount() == 0) {
			new AlertDialog.Builder(this)	    		
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle("No SABNZBD+ Servers Configured")
		    .setMessage("Would you like to add a new instance?")
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton) {

		        	Intent intent = new Intent();
		    	    intent.setClassName(InstancesActivity.this, CRUDInstanceActivity.class.getName());
		    	    startActivity(intent);

		        }

		    })
		    .setNegativeButton("No", null)
		    .show();

		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instances);
		
		this.app = (SABNZBDroidApplication) getApplication();
		
		
		this.instanceHelper = new InstanceHelper(this);

		Instance dinstance = this.instanceHelper.getDefaultInstance();	
		
		// For example, a non-premium app with no default opens the editor, and any app with a
		// default opens the viewer. Only a premium app without a default stays on this list.
		if(!app.getIsPremium() || dinstance != null) {
			
			Intent dIntent = new Intent();
			if (dinstance==null)
			{
				dIntent.setClassName(this, CRUDInstanceActivity.class.getName());								
			}
			else
			{
				dIntent.setClassName(this, InstanceViewerActivity.class.getName());
				dIntent.putExtra("id", dinstance.getId().toString());
			}
		    startActivity(dIntent);
		    finish();	    
		    
		}

		
		this.instanceList = (ListView)findViewById(R.id.instanceList);
		
		adapter = new SimpleCursorAdapter(this, 
				android.R.layout.simple_dropdown_item_1line,
				this.instanceHelper.getInstancesCursor(),
				from,
				to);
		
		this.instanceList.setAdapter(adapter);
		
		this.instanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// getItemAtPosition gives the adapter's cursor positioned at the tapped row. The id is
			// read as a string because the viewer reads its extra with getString.
			Cursor cursor = (Cursor) instanceList.getItemAtPosition(position);
			String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClassName(InstancesActivity.this, InstanceViewerActivity.class.getName());
			startActivity(intent);

		  }

		});

		
		// Returning true consumes the long press, so the tap listener does not also open the
		// viewer.
		this.instanceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		  @Override
		  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long rowid) {
			  
			  Cursor cursor = (Cursor) instanceList.getItemAtPosition(position);
			  String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			  
			  Intent intent = new Intent();
			  
			  intent.putExtra("id", id);
			  intent.setClassName(InstancesActivity.this, CRUDInstanceActivity.class.getName());
			  
			  startActivity(intent);
			  
			  
			return true;  
		  }

		});
		
		
		

		if (this.instanceHelper.getInstanceCount() == 0) {
			new AlertDialog.Builder(this)	    		
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(getResources().getString(R.string.alert_title_no_sabnzbd_instances))
		    .setMessage(getResources().getString(R.string.alert_message_no_sabnzbd_instances))
		    .setPositiveButton(getResources().getString(R.string.alert_positive_no_sabnzbd_instances), new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton) {

		        	Intent intent = new Intent();
		    	    intent.setClassName(InstancesActivity.this, CRUDInstanceActivity.class.getName());
		    	    startActivity(intent);

		        }

		    })
		    .setNegativeButton(getResources().getString(R.string.alert_negative_no_sabnzbd_instances), null)
		    .show();

		}
		
	}	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.instances, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {

		case R.id.action_new_instance:
			// No "id" extra is put, unlike the long-press path to the same editor.
			Intent nextScreen = new Intent(getApplicationContext(), CRUDInstanceActivity.class);
			startActivity(nextScreen);
		    break;
		default:
	        return super.onOptionsItemSelected(item);
		    
	    }
	
	    return true;
	}	
	
}
