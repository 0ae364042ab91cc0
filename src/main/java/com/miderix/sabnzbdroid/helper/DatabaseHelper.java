/*
 * Creates the app's SQLite database with one instance table holding each server's name, URL,
 * credentials, API key, default flag and refresh interval. The platform calls onCreate the first
 * time the database is opened.
 */
package com.miderix.sabnzbdroid.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sabnzbdroid";
    private static final int DATABASE_VERSION = 1;
    /**
     * Each row gets an autoincrement _id, which InstanceHelper passes around as a string. Only
     * name and url must be non-null.
     */
    private static final String DATABASE_CREATE =
            "create table instance (_id integer primary key autoincrement, name text not null, username text, password text, apikey text, default_instance integer, refresh_interval integer, url text not null);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(DATABASE_CREATE);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

}
