/*
 * Opens the event report SQLite database. It holds a single table with an integer _id key and an
 * event text column, at schema version 1.
 */
package com.landaren.platform.account.sdk.report.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ReportRecordDbHelper extends SQLiteOpenHelper {

    /**
     * Has no IF NOT EXISTS, so it relies on onCreate running only for a new database file.
     */
    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE porte_event_report (_id INTEGER PRIMARY KEY,event TEXT)";
    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS porte_event_report";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "PORTE_EVENT_REPORT.db";

    public ReportRecordDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Left empty because version 1 is the only schema so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Swallows the base class's downgrade exception so opening does not fail on it.
        try {
            super.onDowngrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
