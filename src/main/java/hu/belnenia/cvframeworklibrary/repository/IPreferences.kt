/*
 * Declares typed key-value storage keyed by strings: each save method has a matching getter with a
 * nullable result, objects and lists are read back by passing their Class, and keys can be removed
 * one at a time or all cleared.
 */
package hu.belnenia.cvframeworklibrary.repository

import java.util.ArrayList
import java.util.Date

interface IPreferences {

    fun saveInt(key: String, value: Int)

    fun getInt(key: String): Int?

    fun saveLong(key: String, value: Long)

    fun getLong(key: String): Long?

    fun saveBool(key: String, value: Boolean)

    fun getBoolDefaultTrue(key: String): Boolean?

    fun getBoolDefaultFalse(key: String): Boolean?

    fun saveString(key: String, value: String)

    fun getString(key: String): String?

    fun saveDate(key: String, value: Date)

    fun getDate(key: String): Date?

    fun saveJSONObject(key: String, obj: Any)

    fun <T> getJSONObject(key: String, cls: Class<T>): T?

    fun <T> saveJSONList(key: String, list: ArrayList<T>)

    fun <T> getJSONList(key: String, cls: Class<T>): ArrayList<T>?

    fun deleteKey(key: String)

    fun clear()

}
