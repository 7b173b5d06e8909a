package com.landaren.platform.account.sdk.db

import android.content.ContentValues
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.utilities.JsonHelper

/**
 * The stored accounts: one row of porte_account_table per account, keyed by mid (an account
 * from before mids, known only by its aid, is keyed by its aid), the account itself as JSON.
 */
object AccountDao {
    private const val TABLE = "porte_account_table"
    private var helper: AccountDbHelper? = null

    private fun db() = (helper ?: PorteInfo.applicationContext?.let { AccountDbHelper(it) }?.also { helper = it })
        ?.writableDatabase

    /** Forgets the open database, so the next call opens the one of the env set now. */
    internal fun reset() {
        helper?.close()
        helper = null
    }

    fun save(account: Account) {
        val key = account.mid.takeUnless { it.isNullOrEmpty() } ?: account.aid ?: return
        val values = ContentValues().apply {
            put("mid", key)
            put("aid", account.aid)
            put("type", account.loginType.toString())
            put("timestamp", account.loginTime.toString())
            put("data", JsonHelper.toJSONString(account))
        }
        db()?.insertWithOnConflict(TABLE, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Deletes the row of mid with that login type (a row from before the type column has none). */
    fun delete(id: String, loginType: Int) {
        db()?.delete(TABLE, "mid = ? AND (type = ? OR type IS NULL)", arrayOf(id, loginType.toString()))
    }

    /** Deletes the rows of aid with that login type. */
    fun deleteByAid(aid: String, loginType: Int) {
        db()?.delete(TABLE, "aid = ? AND (type = ? OR type IS NULL)", arrayOf(aid, loginType.toString()))
    }

    /** Every stored account, the latest login first. */
    fun queryAll(): List<Account> {
        val cursor = db()?.query(TABLE, arrayOf("data"), null, null, null, null, "CAST(timestamp AS INTEGER) DESC")
            ?: return emptyList()
        return cursor.use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }
                .mapNotNull { data -> JsonHelper.fromJSON(data, Account::class.java) }.toList()
        }
    }
}
