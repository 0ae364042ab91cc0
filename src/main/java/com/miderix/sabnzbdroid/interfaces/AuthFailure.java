/*
 * Callback interface with one method, for reacting when authentication fails.
 */
package com.miderix.sabnzbdroid.interfaces;

public interface AuthFailure {
    public void onAuthFailure();
}
