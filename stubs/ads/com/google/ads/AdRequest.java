/*
 * Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here): it only holds the test
 * devices that the app names.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {
    private Set<String> testDevices;

    public void setTestDevices(Set<String> testDevices) {
        this.testDevices = testDevices;
    }
}
