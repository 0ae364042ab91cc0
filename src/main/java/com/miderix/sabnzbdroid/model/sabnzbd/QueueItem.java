/*
 * Holds one download queue slot parsed from a JSON object. Sizes and times stay the strings the
 * JSON carries, and the percentage is an integer. fromJson fills the fields through the setters,
 * and the getters return them as stored.
 */
package com.miderix.sabnzbdroid.model.sabnzbd;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueItem {
    private String filename;
    private Integer percentage;
    private String mbleft;
    private String mb;
    private String status;
    private String nzo_id;
    private String timeLeft;
    private String eta;

    /**
     * Reads eight keys in a fixed order. getString and getInt throw JSONException on a missing
     * key, which is caught and printed. The fields set before that key keep their new values and
     * the rest keep their old ones. For example, if "mb" is missing, nzo_id, filename and mbleft
     * are set and the other five fields are left unchanged.
     */
    public void fromJson(JSONObject slot) {
        try {
            setNzoId(slot.getString("nzo_id"));
            setFilename(slot.getString("filename"));
            setMbleft(slot.getString("mbleft"));
            setMb(slot.getString("mb"));
            // getInt also accepts a numeric string, so "42" in the JSON becomes 42 here.
            setPercentage(slot.getInt("percentage"));
            setEta(slot.getString("eta"));
            // The JSON key is all lowercase "timeleft", while the field is timeLeft.
            setTimeLeft(slot.getString("timeleft"));
            setStatus(slot.getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }

    public String getMbleft() {
        return mbleft;
    }

    public void setMbleft(String mbleft) {
        this.mbleft = mbleft;
    }

    public String getMb() {
        return mb;
    }

    public void setMb(String mb) {
        this.mb = mb;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNzoId() {
        return nzo_id;
    }

    public void setNzoId(String nzo_id) {
        this.nzo_id = nzo_id;
    }

    public String getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }
}
