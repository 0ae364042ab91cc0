/*
 * Callback interface with one method, for reacting when authentication succeeds.
 */
package com.miderix.sabnzbdroid.interfaces;

public interface AuthSuccess {
    public void onAuthSuccess();
}
