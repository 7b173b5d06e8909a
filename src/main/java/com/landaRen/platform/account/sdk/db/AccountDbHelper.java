/*
 * Opens the account SQLite database whose file name depends on the environment. The schema is one
 * table keyed by mid, currently at version 3.
 */
package com.landaren.platform.account.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landaren.platform.account.sdk.PorteEnv;

public class AccountDbHelper extends SQLiteOpenHelper {

    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS porte_account_table (mid TEXT PRIMARY KEY, aid TEXT, type TEXT, timestamp TEXT, data TEXT)";
    private static final int DATABASE_VERSION = 3;
    /**
     * Read only inside the constructor, so setEnv must run before a helper is created. For
     * example, an env printing as DEV gives PORTE_ACCOUNT_DEV.db. Helpers built earlier keep the
     * old name.
     */
    private static String dbName = "PORTE_ACCOUNT.db";

    public static void setEnv(PorteEnv env) {
        dbName = String.format("PORTE_ACCOUNT_%s.db", env.toString());
    }

    public AccountDbHelper(Context context) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this harmless if the table is already there.
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each old version gets every column it lacks in one step. Version 1 had none of type,
        // timestamp or aid, and version 2 lacked only aid.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE porte_account_table ADD COLUMN type TEXT");
            db.execSQL("ALTER TABLE porte_account_table ADD COLUMN timestamp TEXT");
            db.execSQL("ALTER TABLE porte_account_table ADD COLUMN aid TEXT");
        } else if (oldVersion == 2) {
            db.execSQL("ALTER TABLE porte_account_table ADD COLUMN aid TEXT");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base class throws on downgrade. Catching it here logs the error instead of failing
        // the open.
        try {
            super.onDowngrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
