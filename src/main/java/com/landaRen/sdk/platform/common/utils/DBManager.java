/*
 * Keeps the MDK accounts in one SQLite table inside mdk_account.db, opened through a single shared
 * helper. Each row copies out uid, type and login_time for filtering and ordering, and stores the
 * whole Account as JSON in data. saveOrUpdate is the only write that adds rows, and every read
 * goes through query, which sorts by login_time and rebuilds each Account from its JSON.
 */
package com.landaRen.sdk.platform.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landaRen.sdk.platform.entity.Account;
import com.landaRen.support.utils.GsonUtils;
import com.torvinor.openapi.ComboApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The MDK platform's own account store (guest accounts, and the accounts of builds before
 * passport): one row an account, newest login first.
 */
public class DBManager extends SQLiteOpenHelper {
    /**
     * Type value that deleteGuest removes.
     */
    private static final int GUEST = 3;
    /**
     * Type value that getAllByLoginTime(false) and getFirstNotTapTap leave out.
     */
    private static final int TAP_TAP = 5;
    private static DBManager instance;

    private DBManager() {
        // Version 1 means onUpgrade runs only after this number is raised.
        super(ComboApplication.getContext(), "mdk_account.db", null, 1);
    }

    /**
     * Synchronized so two threads cannot open two helpers on the same file.
     */
    public static synchronized DBManager getInstance() {
        if (instance == null) instance = new DBManager();
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, type INTEGER, login_time INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores account under its uid and type, replacing the row it had. */
    public Account saveOrUpdate(Account account) {
        SQLiteDatabase db = getWritableDatabase();
        // The table has no unique index, so delete-then-insert is what keeps one row per uid and
        // type; the new row gets a new id.
        db.delete("account", "uid = ? AND type = ?", new String[]{String.valueOf(account.getUid()), String.valueOf(account.getType())});
        ContentValues values = new ContentValues();
        values.put("uid", account.getUid());
        values.put("type", account.getType());
        values.put("login_time", account.getLoginTime());
        values.put("data", GsonUtils.toString(account));
        // SQLiteDatabase.insert returns -1 on failure, and that value becomes the account's id.
        account.setId(db.insert("account", null, values));
        return account;
    }

    /**
     * Returns the newest login of that type, or null when none is stored.
     */
    public Account getFirstByType(int type) {
        List<Account> list = query("type = ?", new String[]{String.valueOf(type)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Account getFirst() {
        List<Account> list = getAllByLoginTime(true);
        return list.isEmpty() ? null : list.get(0);
    }

    public Account getFirstNotTapTap() {
        List<Account> list = getAllByLoginTime(false);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Account> getAllByLoginTime(boolean appendTapTap) {
        // A null where clause selects every row.
        return appendTapTap ? query(null, null) : query("type != ?", new String[]{String.valueOf(TAP_TAP)});
    }

    public void deleteGuest() {
        getWritableDatabase().delete("account", "type = ?", new String[]{String.valueOf(GUEST)});
    }

    public void deleteById(long id) {
        getWritableDatabase().delete("account", "id = ?", new String[]{String.valueOf(id)});
    }

    private List<Account> query(String where, String[] args) {
        List<Account> list = new ArrayList<>();
        // Only id and data are read, as columns 0 and 1; try-with-resources closes the cursor even
        // if parsing throws.
        try (Cursor c = getReadableDatabase().query("account", new String[]{"id", "data"}, where, args, null, null, "login_time DESC")) {
            while (c.moveToNext()) {
                Account account = GsonUtils.gson.fromJson(c.getString(1), Account.class);
                // The JSON was written before insert assigned the new id, so the row's id replaces
                // the stale one.
                account.setId(c.getLong(0));
                list.add(account);
            }
        }
        return list;
    }
}
