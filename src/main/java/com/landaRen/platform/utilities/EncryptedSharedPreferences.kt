/*
 * Wraps a private-mode SharedPreferences file so that string entries are stored with both key and
 * value passed through CryptoUtils.AESEncrypt, and read back through CryptoUtils.AESDecrypt.
 * Lookups encrypt the requested key and search the inner file with the result. Reads, contains and
 * removal therefore find an entry only if encrypting the same key yields the same text each time.
 * Writes go through the nested Editor, which forwards to the inner editor, and changes reach the
 * file only after commit or apply.
 */
package com.landaren.platform.utilities

import android.content.Context
import android.content.SharedPreferences
import com.torvinor.support.base.utils.CryptoUtils

/**
 * innerSP holds the encrypted entries; the private constructor means instances come from create.
 */
class EncryptedSharedPreferences private constructor(private val innerSP: SharedPreferences) :
    SharedPreferences {

    companion object {

        fun create(applicationContext: Context, fileName: String): SharedPreferences? {
            val sharedPreferences =
                applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                    ?: return null
            return EncryptedSharedPreferences(sharedPreferences)
        }
    }

    class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // The stored key is the encrypted form, not the key the caller passes, and a null
            // value is handed to AESEncrypt as it is.
            editor.putString(CryptoUtils.AESEncrypt(key), CryptoUtils.AESEncrypt(value))
            return this
        }

        override fun putStringSet(
            key: String,
            values: MutableSet<String>?
        ): SharedPreferences.Editor {
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            return this
        }


        override fun remove(key: String): SharedPreferences.Editor {
            // The key is encrypted the same way putString does it, so the call hits the stored
            // entry.
            editor.remove(CryptoUtils.AESEncrypt(key))
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            // Clearing empties the whole inner file, including entries that were not written
            // through this wrapper.
            editor.clear()
            return this
        }

        override fun commit(): Boolean {
            return editor.commit()
        }

        override fun apply() {
            editor.apply()
        }
    }

    override fun getAll(): MutableMap<String, *>? {
        return null
    }

    override fun getString(key: String, defValue: String?): String? {
        // A missing key returns defValue without decrypting anything. The inner default is null so
        // that absence can be told apart from a stored value.
        val value = innerSP.getString(CryptoUtils.AESEncrypt(key), null) ?: return defValue
        return CryptoUtils.AESDecrypt(value)
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun getInt(key: String, defValue: Int): Int {
        return 0
    }

    override fun getLong(key: String, defValue: Long): Long {
        return 0
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return 0f
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return false
    }

    override fun contains(key: String): Boolean {
        return innerSP.contains(CryptoUtils.AESEncrypt(key))
    }

    override fun edit(): SharedPreferences.Editor {
        return Editor(innerSP.edit())
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    }
}
