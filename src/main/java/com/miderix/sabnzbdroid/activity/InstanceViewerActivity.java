/*
 * Shows one configured server instance, picked by the "id" extra of the launching intent and
 * loaded through InstanceHelper, as a two-page pager for queue and history plus a control
 * fragment. Each refresh builds Volley StringRequests from the Instance and adds them to the
 * application's shared queue. Their success listeners parse the JSON into the instance's item
 * lists, notify its adapters and, for the queue, set the control fragment's speed, time-left and
 * play/pause views. When no API key is stored, one is fetched first, and refreshing starts from
 * the auth callback. While the refresh interval is above zero, a Runnable on a Handler repeats the
 * refresh until onPause, onStop or an explicit status false removes it.
 */
package com.miderix.sabnzbdroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.astuetz.PagerSlidingTabStrip;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.fragment.HistoryFragment;
import com.miderix.sabnzbdroid.fragment.InstanceControlFragment;
import com.miderix.sabnzbdroid.fragment.QueueFragment;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.interfaces.AuthFailure;
import com.miderix.sabnzbdroid.interfaces.AuthSuccess;
import com.miderix.sabnzbdroid.model.sabnzbd.HistoryItem;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;
import com.miderix.sabnzbdroid.model.sabnzbd.QueueItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstanceViewerActivity extends ActionBarActivity 
	implements QueueFragment.onRefreshRequest, 
	InstanceControlFragment.onInstanceStateToggle,
	HistoryFragment.onRefreshRequest {

	protected static final String TAG = "InstanceViewerActivity";
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private InstanceHelper instanceHelper;
	private Instance instance;
	private Handler handler;	
	private SABNZBDroidApplication app;
	/**
	 * Looked up from the layout in onCreate. The queue listener reads its views, so it must exist
	 * before the first queue response arrives.
	 */
	private InstanceControlFragment icf;
	/**
	 * Copied into each pager fragment's arguments and handed to the control fragment.
	 */
	private String id;
	/**
	 * Stays null until a queue response with status not false sets it. The queue listener and
	 * onInstanceStateToggle share it.
	 */
	Boolean isPaused;
	
    /**
     * Pauses or resumes one queue item, chosen by the exact status text "Paused"; any other status
     * sends a pause. Either way, a successful reply only triggers a fresh queue fetch.
     */
    public void itemInstanceStateToggle(QueueItem qi) {

        Log.d(TAG, "Status == " + qi.getStatus());

        StringRequest req;
        if(qi.getStatus().equals("Paused")) {
            req = this.instance.getItemResumeRequest(createSuccessRefreshQueueListener(),
                    discardErrorListener(), qi.getNzoId());
        } else {
            req = this.instance.getItemPauseRequest(createSuccessRefreshQueueListener(),
                    discardErrorListener(), qi.getNzoId());
        }

        app.getQueue().add(req);

    }
	
	/**
	 * Sends the queue and history requests independently; they can complete in either order, and
	 * each listener updates only its own list. Called by both fragments, the refresh menu item,
	 * the timer and the auth callback.
	 */
	@Override
	public void onRefreshRequest() {
        StringRequest req = this.instance.getQueueRequest(createSuccessQueueListener(),
                discardErrorListener());
        app.getQueue().add(req);

        req = this.instance.getHistoryRequest(createSuccessHistoryListener(),
                discardErrorListener());
        app.getQueue().add(req);
	}

	@Override
	public void onInstanceStateToggle() {
		
		StringRequest req;
		// The toggle uses the paused flag from the last queue response, not a fresh query. Before
		// any queue response the flag is null and counts as not paused, as the play icon shows.
		if (Boolean.TRUE.equals(this.isPaused)) {
			req = this.instance.getResumeRequest(createSuccessRefreshQueueListener(), discardErrorListener());					    
		} else {
			req = this.instance.getPauseRequest(createSuccessRefreshQueueListener(), discardErrorListener());
		}
	    
	    app.getQueue().add(req);
	}
	
	// Refreshes the queue and history, then reschedules itself after the instance's refresh interval
	final Runnable r = new Runnable() {

		@Override
		public void run() {
			// The Handler is created on the main thread in onCreate, so this already runs there
			// and runOnUiThread performs the refresh at once.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					InstanceViewerActivity.this.onRefreshRequest();

				}
			});
			
			
			// The interval is in seconds; for example, 5 × 1000 gives a 5000 ms delay. Each direct
			// call of r.run() starts another posting chain, and handler.removeCallbacks(r) drops
			// every pending post of r at once.
			handler.postDelayed(this, (instance.getRefreshInterval() * DateUtils.SECOND_IN_MILLIS));

		}
		
	};
	
	
	/**
	 * Used after pause or resume requests: the reply body is ignored and the queue is fetched
	 * again, so the paused flag and icons come from the server's reported state. History is not
	 * refetched.
	 */
	private Response.Listener<String> createSuccessRefreshQueueListener() {
		
		
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				
			    StringRequest req = instance.getQueueRequest(createSuccessQueueListener(), discardErrorListener());		    
			    app.getQueue().add(req);

			}
		};
	}

    /**
     * Expects {"history":{"slots":[...]}}. A missing key ends in the catch, leaving the shown
     * history unchanged.
     */
    private Response.Listener<String> createSuccessHistoryListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    JSONObject jh = jo.getJSONObject("history");

                    JSONArray arr;

                    arr = jh.getJSONArray("slots");

                    int len = arr.length();
                    ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

                    for (int i = 0; i < len; i++){
                        JSONObject slot = arr.getJSONObject(i);
                        HistoryItem historyItem = new HistoryItem();
                        historyItem.fromJson(slot);
                        historyItems.add(historyItem);
                    }
                    // Replaces the whole list. ha is the adapter handed to HistoryFragment in
                    // PagerAdapter.getItem, so notifying it redraws that page.
                    instance.setHistoryItems(historyItems);
                    instance.ha.notifyDataSetChanged();

                } catch (JSONException e) {
                    Log.d(TAG, "API Failure: " + e.getMessage());
                }
            }
        };
    }
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if(instance.getApikey().length() > 0) {

            StringRequest req = this.instance.getQueueRequest(createSuccessQueueListener(),
                    discardErrorListener());
            app.getQueue().add(req);

            req = this.instance.getHistoryRequest(createSuccessHistoryListener(),
                    discardErrorListener());
            app.getQueue().add(req);

		    if(instance.getRefreshInterval() > 0) {
			    r.run();	
		    }
		    
	    	
	    } else {

	    	AuthFailCallback fcb = new AuthFailCallback();

	    	AuthCallback acb = new AuthCallback();    	
	    	instance.fetchApikey(acb, fcb);
	    }

		// Premium users get the ad view hidden. Otherwise it is made visible and loaded with the
		// application's test-device list.
		if (app.getIsPremium()) {

            ((AdView)findViewById(R.id.ad)).setVisibility(View.GONE);


        } else {

            AdView adView = (AdView)findViewById(R.id.ad);
            adView.setVisibility(View.VISIBLE);

            AdRequest ar = new AdRequest();
            ar.setTestDevices(app.getTestDevices());

            adView.loadAd(ar);
        }
		
	}
	
	
	@Override
    public void onPause(){
        super.onPause();
        // Stops the periodic refresh while the activity is not in the foreground; onResume starts
        // it again.
        handler.removeCallbacks(r);
    }
	
	@Override
    protected void onStop(){
       super.onStop();
       handler.removeCallbacks(r);
    }
	
	/**
	 * Expects {"status":..., "queue":{"slots":[...], "kbpersec":..., "timeleft":...,
	 * "paused":...}}. A missing key ends in the catch and leaves the view unchanged.
	 */
	private Response.Listener<String> createSuccessQueueListener() {
	    return new Response.Listener<String>() {
	        @Override
	        public void onResponse(String response) {
	            try {
	                JSONObject json = new JSONObject(response);
	                

	                Boolean successful;
	                
	                // opt gives null when "status" is absent, and that case counts as success.
	                // Only an explicit false takes the else branch.
	                successful = (Boolean) json.opt("status");
	                
	                if( successful == null || successful.booleanValue() ) {
	                    JSONObject jq = json.getJSONObject("queue");

	                    JSONArray arr;
	                    arr = jq.getJSONArray("slots");

	                    int len = arr.length();
	                    ArrayList<QueueItem> queueItems = new ArrayList<QueueItem>();

	                    for (int i = 0; i < len; i++){
	                    	JSONObject slot = arr.getJSONObject(i);
	                    	QueueItem queueItem = new QueueItem();
	                    	queueItem.fromJson(slot);	                    	
	                    	queueItems.add(queueItem);
	                    }
		            	instance.setQueueItems(queueItems);		

	                    instance.da.notifyDataSetChanged();
	                    
	                    // getView() is the control fragment's root view, so its layout must hold
	                    // these three ids.
	                    TextView speed = (TextView)icf.getView().findViewById(R.id.instanceSpeed);
	                    speed.setText(jq.getString("kbpersec") + " KB/s");

                        TextView timeLeft = (TextView)icf.getView().findViewById(R.id.instanceTimeLeft);
                        timeLeft.setText(jq.getString("timeleft"));
	                    
	                    ImageView iv = (ImageView)icf.getView().findViewById(R.id.instancePlaypause);
	                    
	                    // The paused case shows the pause drawable and the running case shows
	                    // play. onInstanceStateToggle later reads this same flag.
	                    isPaused = jq.getBoolean("paused");
	                    
	                    if (isPaused) {
	                    	
	                    	 iv.setImageResource(R.drawable.pause);
	                         
	                    } else {
	                    	
	                    	 iv.setImageResource(R.drawable.play);
	                    	
	                    }
	                                        
	                } else {
                        Toast.makeText(getApplicationContext(), "WHAT THE FUCK " + successful , Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "FUFME " + response);

	                	// Stops polling after an explicit status false, for example
	                	// {"status":false}. It restarts only through onResume or a successful key
	                	// fetch.
	                	handler.removeCallbacks(r);
	                }
	            

	            } catch (JSONException e) {
                    Log.d(TAG, "API Failure: " + e.getMessage());
                }
	        }
	    };
	}
	
	/**
	 * Every failed request shows the same toast. No retry is made, and the timer keeps
	 * rescheduling because the Runnable reposts itself whatever the responses are.
	 */
	private Response.ErrorListener discardErrorListener() {
	    return new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	Toast.makeText(getApplicationContext(), "Cannot connect to SABNZBD+ instance, check your url and credentials and try again." , Toast.LENGTH_SHORT).show();
	        	Log.d(TAG, "Error Response code: " + error.getMessage());
	        }
	    };
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_instance_viewer);
	    
		app = (SABNZBDroidApplication) getApplication();
	    
		instanceHelper = new InstanceHelper(this);
	   
		getSupportFragmentManager();
		
	    Bundle bundle = getIntent().getExtras();
	    
	    ActionBar actionBar = getSupportActionBar(); 
	    
	    
	    id = null;
	    if ((id = bundle.getString("id")) == null) {
	    	// ERROR!
	    	
	    	Log.d(TAG, "OMG WTF");
	    	
	    } else {
	    	
	    	this.instance = instanceHelper.getInstanceById(id);
		    
		    this.handler = new Handler();
		    
		    // The default instance is treated as the app's only screen: the home button is
		    // disabled here, and onOptionsItemSelected also refuses to finish on home for it.
		    if (this.instance.getDefaultInstance()) {
		    	
		    	app.setIsSingleInstance(true);
						
				actionBar.setHomeButtonEnabled(false);
			    actionBar.setDisplayHomeAsUpEnabled(false);
			    
			    
		    
		    } else {
		    	
		    	app.setIsSingleInstance(false);
		    	
		    	actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
		    	
		    }
		    
		    // Publishes the current instance on the application object.
		    app.setInstance(this.instance);
		    
		    setTitle(this.instance.getName());
	    
		    tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		    pager = (ViewPager) findViewById(R.id.pager);
			pagerAdapter = new PagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);	
		    
		    // Converts 4 dp to pixels for the current screen; at a density of 2.0 this gives 8 px.
		    final int pageMargin = (int) TypedValue.applyDimension(
		    		TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
		                .getDisplayMetrics());
		    pager.setPageMargin(pageMargin);		    
		    
		    tabs.setViewPager(pager);
		    
		    icf = (InstanceControlFragment) getSupportFragmentManager().findFragmentById(R.id.instanceControlFragment);
		    icf.setInstanceId(id);
		
			
			// Does the same as onResume, which also runs right after onCreate, so a first start
			// sends both requests twice.
			if(instance.getApikey().length() > 0) {
			    StringRequest req = this.instance.getQueueRequest(createSuccessQueueListener(),
                        discardErrorListener());
			    app.getQueue().add(req);


                req = this.instance.getHistoryRequest(createSuccessHistoryListener(),
                        discardErrorListener());
                app.getQueue().add(req);
                if(instance.getRefreshInterval() > 0) {
				    r.run();	
			    }
		    	
		    } else {

		    	AuthFailCallback fcb = new AuthFailCallback();

		    	AuthCallback acb = new AuthCallback();
		    	
		    	
		    	instance.fetchApikey(acb, fcb);
		    	
		    }

			if (!app.getIsPremium()) {
			
				AdView adView = (AdView) findViewById(R.id.ad);
				// Returns early only when the layout has no ad view; nothing follows in onCreate,
				// so no setup is skipped.
				if (adView == null) return;
	
				AdRequest ar = new AdRequest();
				ar.setTestDevices(app.getTestDevices());
	
				adView.loadAd(ar);
				
			}
	    	
	    }
	}
	
	/**
	 * Builds the two pages. FragmentPagerAdapter keeps created fragments in the manager, so
	 * getItem runs only when a page has no fragment yet.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		  private final String[] TITLES = { "Queue", "History" };

		  public PagerAdapter(FragmentManager fm) {
			  super(fm);

		  }

		  @Override
		  public CharSequence getPageTitle(int position) {
			  // position must be 0 or 1, the only indices of TITLES.
			  return TITLES[position];
		  }

		  @Override
		  public int getCount() {
			  return TITLES.length;
		  }

		  @Override
		  public Fragment getItem(int position) {
			  
			  
			  Log.d(TAG, "Position is " + Integer.toString(position));
			  
			  Bundle args = new Bundle();
			  
			  args.putString("id", id);
			  
			  // Stays null for any position other than 0 or 1, but getCount limits the pager to
			  // those two.
			  Fragment fragment = null;
			  switch(position) {
			  
			  case 0:
				  QueueFragment qfragment = new QueueFragment();
				  // The fragment draws from the instance's own adapter, which the queue listener
				  // notifies after replacing the items.
				  qfragment.setAdapter(instance.da);
				  qfragment.setArguments(args);
				  fragment = qfragment;
				  
				  break;
				  
			  case 1:
				  HistoryFragment hfragment = new HistoryFragment();
				  hfragment.setAdapter(instance.ha);
				  hfragment.setArguments(args);
				  fragment = hfragment;
				  
				  break;
			  }
			  
			  return fragment;
		  }

	}
	
	
	/**
	 * Goes through runOnUiThread so the toast is shown from the main thread, whichever thread
	 * calls back.
	 */
	public class AuthFailCallback implements AuthFailure {

		@Override
		public void onAuthFailure() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
			        Toast.makeText(getApplicationContext(), "Cannot connect to SABNZBD+ instance, check your url and credentials and try again." , Toast.LENGTH_SHORT).show();

				}
				
			});
			

		}
		
	}
	
	/**
	 * Once the key has been fetched, it does what onResume does when a key is already stored:
	 * fetches both lists, then starts the timer if the interval is above zero.
	 */
	public class AuthCallback implements AuthSuccess {

		@Override
		public void onAuthSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					InstanceViewerActivity.this.onRefreshRequest();

				    if(instance.getRefreshInterval() > 0) {
					    r.run();	
				    }
				}
				
			});
			

		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.instance_viewer, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {

	    case android.R.id.home:

	    	
	    	// For the default instance, home is ignored, matching the disabled home button set in
	    	// onCreate.
	    	if (!instance.getDefaultInstance()) {
	    		finish();
	    	} 
	    	
	    	break;
	    	
		case R.id.action_settings:
			Intent settingsIntent = new Intent();
			settingsIntent.setClassName(this, SettingsActivity.class.getName());
			startActivity(settingsIntent);
			
			break;
			
		case R.id.action_instance_settings:
			
		    Log.d(TAG, "Id is " + instance.getId());
		    
			// Opens the editor for this instance's id and finishes the viewer, so the next viewer
			// is created afresh from the instance as loaded again.
			Intent intent = new Intent();
			intent.putExtra("id", this.instance.getId().toString());
			intent.setClassName(this, CRUDInstanceActivity.class.getName());
			startActivity(intent);
			finish();
			
		    break;
		// Manual refresh; it does not restart a timer that a status false has stopped.
		case R.id.action_refresh:
			this.onRefreshRequest();
		    break;
	    default:
	        // Unhandled items go to the superclass; every handled item returns true below.
	        return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
	
}
