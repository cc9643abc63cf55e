/*
 * Stores and reads app settings in one private SharedPreferences file. The typed getters turn a
 * missing key into null, and the JSON methods serialize objects and lists to strings before
 * storing them under a key. Every write opens an editor and calls apply. The context and JSON
 * helper come from Koin lazily, but the context is resolved during construction because the file
 * is opened then.
 */
package hu.belnenia.cvframeworklibrary.repository

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import hu.belnenia.cvframeworklibrary.utility.JSONHelper
import java.io.IOException
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

open class Preferences : IPreferences, KoinComponent {
    private val objectMapper: ObjectMapper by inject()
    private val context: Context by inject()
    private val jsonHelper: JSONHelper by inject()

    /**
     * Opened once when the instance is created, so the injected context must already be available
     * at that point.
     */
    private var sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
    override fun saveJSONObject(key: String, obj: Any) {
        // Unlike saveJSONList, IOException is not caught here.
        saveString(key, jsonHelper.convertObjectToJSON(obj))
    }

    /**
     * Null means the key is absent. Otherwise the stored string is parsed into cls.
     */
    override fun <T> getJSONObject(key: String, cls: Class<T>): T? {
        return if (getString(key) == null) {
            null
        } else jsonHelper.convertJSONToObject(getString(key)!!, cls)
    }

    override fun <T> saveJSONList(key: String, list: ArrayList<T>) {
        try {
            saveString(key, jsonHelper.convertListToJSON(list))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null both when the key is absent and when parsing throws IOException, so callers
     * cannot tell the two apart.
     */
    override fun <T> getJSONList(key: String, cls: Class<T>): ArrayList<T>? {
        try {
            return if (getString(key) == null) null else jsonHelper.convertJSONToList(getString(key)!!, cls)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun saveString(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        // apply returns immediately, and a read right after it already sees the new value.
        editor.apply()
    }

    override fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    override fun deleteKey(key: String) {
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    override fun getDate(key: String): Date? {
        // -1 marks a missing key
        val dateLong = sharedPreferences.getLong(key, -1)
        // A Date saved with time -1, one millisecond before the epoch, therefore reads back as
        // null.
        return if (dateLong == -1L) null else Date(dateLong)
    }

    override fun saveDate(key: String, value: Date) {
        val editor = sharedPreferences.edit()
        editor.putLong(key, value.time)
        editor.apply()
    }

    override fun getInt(key: String): Int? {
        // Int.MAX_VALUE marks a missing key
        val value = sharedPreferences.getInt(key, Int.MAX_VALUE)
        // For example, saveInt(k, Int.MAX_VALUE) followed by getInt(k) yields null, because the
        // stored value equals the sentinel.
        return if (value == Int.MAX_VALUE) null else value
    }

    override fun saveInt(key: String, value: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    override fun getLong(key: String): Long? {
        // Long.MAX_VALUE marks a missing key
        val value = sharedPreferences.getLong(key, Long.MAX_VALUE)
        // Likewise, a stored Long.MAX_VALUE reads back as null.
        return if (value == Long.MAX_VALUE) null else value
    }

    override fun saveLong(key: String, value: Long) {
        val editor = sharedPreferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }


    override fun saveBool(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    override fun clear() {
        // Removes every key in the CVApp file, including keys written by other code.
        sharedPreferences.edit().clear().apply()
    }

    override fun getBoolDefaultTrue(key: String): Boolean? {
        // A missing key reads as true. Despite the nullable return type, this never returns null.
        return sharedPreferences.getBoolean(key, true)
    }

    override fun getBoolDefaultFalse(key: String): Boolean? {
        // A missing key reads as false.
        return sharedPreferences.getBoolean(key, false)
    }

    companion object {
        const val PREF_FILE = "CVApp"
    }

}
