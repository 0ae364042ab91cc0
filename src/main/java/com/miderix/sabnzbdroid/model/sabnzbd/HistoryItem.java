/*
 * Holds one finished download as four strings (id, name, status and size) copied from a history
 * slot by fromJson. The keys are read in that fixed order, so a missing key leaves that field and
 * every later one as they were.
 */
package com.miderix.sabnzbdroid.model.sabnzbd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One slot of a SABnzbd history, filled from its JSON form.
 */
public class HistoryItem {
    private String nzo_id;
    private String name;
    private String status;
    private String size;

    /**
     * Like QueueItem.fromJson: a missing key stops parsing there, earlier fields stay set.
     */
    public void fromJson(JSONObject slot) {
        try {
            setNzoId(slot.getString("nzo_id"));
            setName(slot.getString("name"));
            setStatus(slot.getString("status"));
            setSize(slot.getString("size"));
        } catch (JSONException e) {
            // The exception is only printed, so a caller gets no sign that parsing stopped early.
            e.printStackTrace();
        }
    }

    public String getNzoId() {
        return nzo_id;
    }

    public void setNzoId(String nzo_id) {
        this.nzo_id = nzo_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
