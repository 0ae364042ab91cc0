/*
 * Models one configured SABnzbd server. fromCursor loads its connection settings from a database
 * row, and each get...Request method turns one action into a Volley GET on the server's /api
 * endpoint through apiRequest, which appends JSON output and the URL-encoded API key. When only a
 * username and password are known, fetchApikey reads the key from the server's general config page
 * on a background thread and stores it, so later requests carry it. The queue and history lists
 * are shared state: the two inner adapters read them by position on every getView, so changes show
 * only once the list view redraws.
 */
package com.miderix.sabnzbdroid.model.sabnzbd;

import android.app.Activity;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.activity.InstanceViewerActivity;
import com.miderix.sabnzbdroid.interfaces.AuthFailure;
import com.miderix.sabnzbdroid.interfaces.AuthSuccess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * One SABnzbd server, one row of the instance table. It builds the API requests for that server
 * and holds the adapters that show its queue and history.
 */
public class Instance {
    /**
     * Rows are inflated from this activity, and a pause/resume click casts it to
     * InstanceViewerActivity, so any activity showing the queue must be of that type.
     */
    private Activity activity;
    /**
     * Boxed, so an instance that was never saved has no id; setId only takes a primitive.
     */
    private Integer id;
    private String name;
    private String url;
    private String username;
    private String password;
    /**
     * Sent with every API request; fetchApikey overwrites it with the value found on the server's
     * config page.
     */
    private String apikey;
    /**
     * Stored in the table as an int, and fromCursor reads only 1 as true.
     */
    private Boolean defaultInstance;
    /**
     * In seconds; 0 loads once and does not poll.
     */
    private Integer refreshInterval;
    /**
     * Both adapters read these fields afresh through items(), so a list swapped in with
     * setQueueItems or setHistoryItems is what they show from then on.
     */
    private ArrayList<QueueItem> queueItems = new ArrayList<QueueItem>();
    private ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

    /**
     * Inner-class adapters, so each reads this instance's lists and activity; they are created
     * once per Instance.
     */
    public queueAdapter da = new queueAdapter();
    public historyAdapter ha = new historyAdapter();

    public Instance(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the activity that the adapters inflate rows from and that receives the pause/resume
     * clicks.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fills the fields from a row that selects all eight columns of the instance table.
     */
    public void fromCursor(Cursor cursor) {
        // getColumnIndexOrThrow raises IllegalArgumentException for any of these columns the row
        // lacks, so a narrower projection fails here rather than leaving fields null.
        setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));
        setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
        setApikey(cursor.getString(cursor.getColumnIndexOrThrow("apikey")));
        // Any value other than 1, for example 0 or 2, reads as not default.
        setDefaultInstance(cursor.getInt(cursor.getColumnIndexOrThrow("default_instance")) == 1);
        setRefreshInterval(cursor.getInt(cursor.getColumnIndexOrThrow("refresh_interval")));
    }

    /**
     * A GET of url + "/api?" + query with the JSON output and this instance's API key.
     */
    private StringRequest apiRequest(String query, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        return new StringRequest(Request.Method.GET, url + "/api?" + query + "&output=json&apikey="
                + encode(apikey), listener, errorListener);
    }

    /**
     * UTF-8 is a charset every JVM must support, so the checked exception cannot occur in practice
     * and is rethrown unchecked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public StringRequest getQueueRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return apiRequest("mode=queue", listener, errorListener);
    }

    public StringRequest getHistoryRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return apiRequest("mode=history", listener, errorListener);
    }

    public StringRequest getPauseRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return apiRequest("mode=pause", listener, errorListener);
    }

    public StringRequest getResumeRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return apiRequest("mode=resume", listener, errorListener);
    }

    /**
     * Item actions pass the nzo_id, URL-encoded, as value. Pause, resume and delete differ only in
     * the name parameter.
     */
    public StringRequest getItemPauseRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzoId) {
        return apiRequest("mode=queue&name=pause&value=" + encode(nzoId), listener, errorListener);
    }

    public StringRequest getItemResumeRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzoId) {
        return apiRequest("mode=queue&name=resume&value=" + encode(nzoId), listener, errorListener);
    }

    public StringRequest getQueueItemDeleteRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzoId) {
        return apiRequest("mode=queue&name=delete&value=" + encode(nzoId), listener, errorListener);
    }

    /**
     * The same delete sent with mode=history, so it removes a finished slot rather than a queued
     * one.
     */
    public StringRequest getHistoryItemDeleteRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzoId) {
        return apiRequest("mode=history&name=delete&value=" + encode(nzoId), listener, errorListener);
    }

    /**
     * position is a plain int and goes in unencoded as value2, the place in the queue to move the
     * item to.
     */
    public StringRequest getMoveToRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzoId, int position) {
        return apiRequest("mode=switch&value=" + encode(nzoId) + "&value2=" + position, listener, errorListener);
    }

    public StringRequest getAddUrlRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String nzbUrl) {
        // nzbUrl is encoded so its own ?, & and = cannot split the outer query; a link like
        // ...?user=a&key=b stays a single name value.
        return apiRequest("mode=addurl&name=" + encode(nzbUrl), listener, errorListener);
    }

    /**
     * Logs in to the server's configuration page with the username and password and reads the API
     * key from it, off the UI thread. The callbacks run on that thread.
     */
    public void fetchApikey(final AuthSuccess success, final AuthFailure failure) {
        // Jsoup's get() blocks on network I/O, so it runs on a thread of its own. The callbacks
        // are not posted back to the main thread, so they must do that themselves before touching
        // views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the HTTP Basic header value; NO_WRAP keeps the Base64 on one line,
                    // since a line break inside a header would end it.
                    String credentials = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
                    // Takes the value attribute of the first element with id apikey on
                    // /config/general; a page without that element falls through to failure.
                    Element apikeyEl = Jsoup.connect(url + "/config/general")
                            .header("Authorization", "Basic " + credentials).get()
                            .selectFirst("#apikey");
                    if (apikeyEl != null) {
                        // The key is stored before success runs, so the callback can read it
                        // through getApikey.
                        setApikey(apikeyEl.attr("value"));
                        success.onAuthSuccess();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the element is missing or when anything in the try throws,
                // including an exception from the success callback itself.
                failure.onAuthFailure();
            }
        }).start();
    }

    /**
     * Shows the items of a list in their order.
     */
    abstract static class ItemsAdapter extends BaseAdapter {
        /**
         * Subclasses return the live field, read again on each call so a list swapped in later is
         * seen.
         */
        abstract List<?> items();

        @Override
        public int getCount() {
            return items().size();
        }

        @Override
        public Object getItem(int position) {
            return items().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable when items are moved.
            return position;
        }
    }

    /**
     * Shows getQueueItems() in order: filename, progress, status and time left, a drag handle and a
     * pause/resume control that hands the item to the viewer.
     */
    public class queueAdapter extends ItemsAdapter {
        @Override
        List<?> items() {
            return queueItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row the ListView passes back. Every bound field and the click listener
            // are set again each time, so nothing stale from another item remains.
            View row = convertView != null ? convertView
                    : activity.getLayoutInflater().inflate(R.layout.queue_item, parent, false);
            // Final, so the click listener below captures this exact item rather than a position
            // that may shift.
            final QueueItem item = queueItems.get(position);
            ((TextView) row.findViewById(R.id.queueItemFilename)).setText(item.getFilename());
            ProgressBar progress = (ProgressBar) row.findViewById(R.id.queueItemProgress);
            // A null percentage, as when the slot's JSON lacked the key, is drawn as 0.
            progress.setProgress(item.getPercentage() == null ? 0 : item.getPercentage());
            ((TextView) row.findViewById(R.id.queueItemStatus)).setText(item.getStatus() + " - " + item.getTimeLeft());
            ImageView playpause = (ImageView) row.findViewById(R.id.queueItemPlaypause);
            // The image depends only on whether the status equals exactly "Paused"; any other
            // status, or null, gets the other image.
            playpause.setImageResource("Paused".equals(item.getStatus()) ? R.drawable.pause : R.drawable.play);
            // The listener is replaced on every bind, so a recycled row toggles the item it now
            // shows.
            playpause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InstanceViewerActivity) activity).itemInstanceStateToggle(item);
                }
            });
            return row;
        }
    }

    /**
     * Shows getHistoryItems() in order: name and status.
     */
    public class historyAdapter extends ItemsAdapter {
        @Override
        List<?> items() {
            return historyItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : activity.getLayoutInflater().inflate(R.layout.history_item, parent, false);
            HistoryItem item = historyItems.get(position);
            ((TextView) row.findViewById(R.id.historyItemName)).setText(item.getName());
            ((TextView) row.findViewById(R.id.historyItemStatus)).setText(item.getStatus());
            return row;
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public Boolean getDefaultInstance() {
        return defaultInstance;
    }

    public void setDefaultInstance(Boolean defaultInstance) {
        this.defaultInstance = defaultInstance;
    }

    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(Integer refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Returns the live list, not a copy, so changes made through it appear in the queue adapter on
     * the next redraw.
     */
    public ArrayList<QueueItem> getQueueItems() {
        return queueItems;
    }

    /**
     * Replaces the list the queue adapter reads from; call notifyDataSetChanged on da afterwards
     * so the list view redraws.
     */
    public void setQueueItems(ArrayList<QueueItem> queueItems) {
        this.queueItems = queueItems;
    }

    public ArrayList<HistoryItem> getHistoryItems() {
        return historyItems;
    }

    /**
     * Same as setQueueItems, for the history adapter ha.
     */
    public void setHistoryItems(ArrayList<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }
}
