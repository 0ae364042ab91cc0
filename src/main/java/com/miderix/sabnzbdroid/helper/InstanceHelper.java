/*
 * Stores and reads server instance records in the instance table that DatabaseHelper creates. The
 * constructor opens a writable database once, and every method reuses that handle, so each call
 * depends on the constructor having run. Reads select one fixed list of eight columns and turn
 * each row into an Instance bound to the given activity through Instance.fromCursor. Saves copy an
 * Instance's fields into ContentValues. Ids travel as strings and are bound as query arguments
 * wherever a query uses them.
 */
package com.miderix.sabnzbdroid.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import java.util.ArrayList;

public class InstanceHelper {

    private static final String TAG = "InstanceHelper";
    private DatabaseHelper dbHelper;
    /**
     * Opened in the constructor and shared by every query, insert, update and delete below.
     */
    private SQLiteDatabase db;
    private ArrayList<Instance> instances;
    /**
     * Serves as the Context for the database and is handed to each Instance built from a row.
     */
    private Activity activity;

    public InstanceHelper(Activity activity) {
        this.activity = activity;
        this.dbHelper = new DatabaseHelper(activity);
        // On a fresh install this first open makes the platform run DatabaseHelper.onCreate, which
        // creates the table.
        this.db = dbHelper.getWritableDatabase();
    }

    /**
     * A null instance_id inserts a new row. Otherwise every column of the row with that _id is
     * overwritten. Setting the default flag here leaves other rows' flags as they are. Returns
     * whether a row was inserted or updated.
     */
    public Boolean saveInstance(Instance sabnzbd, String instance_id) {
        ContentValues cv = new ContentValues();
        cv.put("name", sabnzbd.getName());
        cv.put("url", sabnzbd.getUrl());
        cv.put("username", sabnzbd.getUsername());
        cv.put("password", sabnzbd.getPassword());
        cv.put("apikey", sabnzbd.getApikey());
        // Stored as 1 or 0, because getDefaultInstance matches only rows where this column equals
        // 1.
        cv.put("default_instance", sabnzbd.getDefaultInstance() ? 1 : 0);
        cv.put("refresh_interval", sabnzbd.getRefreshInterval());

        Boolean saved;
        if (instance_id == null) {
            // CREATE NEW ONE
            saved = db.insert("instance", null, cv) != -1;
        } else {
            // UPDATE AN EXISTING ONE
            saved = db.update("instance", cv, "_id = ?", new String[] { instance_id }) > 0;
        }

        return saved;
    }

    /**
     * Removes the row with that _id. An id that matches nothing deletes nothing, and the call
     * reports nothing either way.
     */
    public void deleteInstanceById(String instance_id) {
        String[] arguments = new String[1];
        arguments[0] = instance_id;
        db.delete("instance", "_id = ?", arguments);
    }

    /**
     * Returns the number of rows, or 0 when the query throws an SQLException.
     */
    public Integer getInstanceCount() {
        String query = "SELECT COUNT(*) AS instance_count FROM instance";
        Integer count =  0;
        try {
            Cursor cursor = db.rawQuery(query, null);
            if(cursor != null) {
                // A new cursor sits before its first row. COUNT(*) always yields exactly one row,
                // so this row exists even when the table is empty, for example with count 0.
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("instance_count"));
                cursor.close();
            }
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }

        return count;
    }

    private void setDataFromCursor(Instance instance, Cursor cursor) {
        // Instance.fromCursor reads the same eight columns; only 1 in default_instance maps to true.
        instance.fromCursor(cursor);
    }

    /**
     * Returns the row flagged default_instance = 1, or null when no row is flagged or the query
     * fails. saveInstance does not clear other rows' flags, so several rows can match, and only
     * the one the cursor lists first is used.
     */
    public Instance getDefaultInstance() {
        String query = "SELECT _id, name, username, password, apikey, url, refresh_interval, default_instance FROM instance WHERE default_instance = 1";

        try {
            Cursor cursor = db.rawQuery(query, null);
            if(cursor != null) {
                cursor.moveToFirst();
                Instance instance = null;
                // Checking the count keeps the code from reading columns off an empty cursor.
                if (cursor.getCount() > 0) {
                    instance = new Instance(activity);
                    instance.setActivity(activity);
                    setDataFromCursor(instance, cursor);
                }
                cursor.close();
                return instance;
            }
        } catch (SQLException ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    /**
     * The id is bound as a query argument, not concatenated into the SQL. Returns null when no row
     * has that id.
     */
    public Instance getInstanceById(String id) {
        String query = "SELECT _id, name, username, password, apikey, url, refresh_interval, default_instance FROM instance WHERE _id = ?";
        Log.d(TAG, "ID is " + id);
        String[] arguments = new String[1];
        arguments[0] = id;

        try {
            Cursor cursor = db.rawQuery(query, arguments);

            if (cursor != null) {
                Instance instance = null;
                // moveToFirst returns false when no row matches, which leaves instance null.
                if (cursor.moveToFirst()) {
                    instance = new Instance(activity);
                    instance.setActivity(activity);
                    setDataFromCursor(instance, cursor);
                }
                cursor.close();
                return instance;
            }
        } catch (SQLException ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    /**
     * Returns one Instance per row, in cursor order. The list is empty for an empty table, and
     * null is returned only when the query throws.
     */
    public ArrayList<Instance> getInstances() {
        String query = "SELECT _id, name, username, password, apikey, url, refresh_interval, default_instance FROM instance";

        ArrayList<Instance> instances = new ArrayList<Instance>();

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                // an empty table yields an empty list
                if (cursor.moveToFirst()) {
                    do {
                        Instance instance = new Instance(activity);
                        instance.setActivity(activity);
                        setDataFromCursor(instance, cursor);
                        instances.add(instance);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                return instances;
            }
        } catch (SQLException ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    /**
     * Returns the open cursor already moved to its first row, and the caller must close it.
     * Returns null if the query throws an SQLException.
     */
    public Cursor getInstancesCursor() {
        String query = "SELECT _id, name, username, password, apikey, url, refresh_interval, default_instance FROM instance";

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                return cursor;
            }
        } catch (SQLException ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    private void cursorToInstance(Cursor cursor) {
    }
}
