/*
 * Holds process-wide state shared by the activities: one Volley request queue, the currently
 * selected Instance, and the premium and single-instance flags. onCreate builds the queue and may
 * switch premium on from a stored preference. Activities such as the instance editor then read and
 * change these flags through the getters and setters during the session.
 */
package com.miderix.sabnzbdroid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import java.util.HashSet;
import java.util.Set;

public class SABNZBDroidApplication extends Application {
    private static final String TAG = "SABNZBDroid Application";

    // Queue defined for volley JSON requests
    private RequestQueue queue;

    // Primary instance
    private Instance instance;

    // Shared Preference set
    private SharedPreferences prefs;

    /**
     * Starts false in the constructor; onCreate sets it to true when the stored serial preference
     * matches.
     */
    private Boolean isPremium;
    private Boolean isSingleInstance;

    private Set<String> testDevices;

    public SABNZBDroidApplication() {
        super();

        // Non-premium users are limited to a single instance
        this.isPremium = false;
        // Computed once from isPremium at construction. A later setIsPremium call does not
        // recompute it, so callers change it through setIsSingleInstance.
        this.isSingleInstance = !this.isPremium;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than in the constructor because Volley needs a Context; getQueue
        // returns null until onCreate has run.
        queue = Volley.newRequestQueue(this);

        // Ads test device stuff
        testDevices = new HashSet<String>(3);
        testDevices.add("HT359W919523");
        testDevices.add("7C6D0772220BB858CEC1799D83BC79C6");
        testDevices.add("D281C6EBE4ED23834681E5D5E3833A22");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Premium is switched on when the stored "nzb_serial" preference equals a fixed value.
        if(prefs.getString("nzb_serial", "").equals("poutineisgod")) {
            setIsPremium(true);
        }

    }

    public void quit() {
        // Ends the whole process at once instead of finishing activities one by one.
        System.exit(0);
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public Boolean getIsPremium() {
        return isPremium;
    }

    public void setIsPremium(Boolean isPremium) {
        this.isPremium = isPremium;
    }

    public Boolean getIsSingleInstance() {
        return isSingleInstance;
    }

    public void setIsSingleInstance(Boolean isSingleInstance) {
        this.isSingleInstance = isSingleInstance;
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public void setTestDevices(Set<String> testDevices) {
        this.testDevices = testDevices;
    }
}
