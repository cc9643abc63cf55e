package hu.belnenia.cvframeworklibrary.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.File
import java.io.FileOutputStream

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Utility class for database preinstallation using SQLiteOpenHelper
 * @constructor takes the Context to open the database; the name and version of the database
 * must be set beforehand through nameOfDatabase and versionOfDatabase.
 */
class PreInstallDbHelper(
    val context: Context
) : SQLiteOpenHelper(
    context,
    nameOfDatabase!!,
    null,
    versionOfDatabase!!
), KoinComponent {

    /**
     * Resolved through Koin on first use, so an IPreferences binding must exist before
     * installDatabaseFromAssets is called with keys.
     */
    private val preferences: IPreferences by inject()
    private var getReadAbleDatabaseListener: GetReadAbleDatabaseListener? = null
    private var onCreateListener: OnCreateListener? = null
    private var onUpGradeListener: OnUpGradeListener? = null

    companion object {
        /**
         * Sets the database version
         * @param versionOfDatabase databases version
         */
        var versionOfDatabase: Int? = null

        /**
         * Sets the databases name to create
         * @param nameOfDatabase name of the database; the asset file is expected as <name>.sqlite3
         */
        var nameOfDatabase: String? = null

        /**
         * Sets the assets path to load the databases (default value is databases).
         * @param assetsPath assets path to load databases from.
         */
        var assetsPath: String = "databases"
    }

    /**
     * Installs database from assets folder.
     * Has optional arguments to prevent reinstall of the database.
     * @param timeStamp timestamp saved under the given keys in preferences on first install.
     * @param timeStampKeys keys of the timeStamp values set in preferences; if the first key
     * already has a value, the installation is skipped.
     *
     * val timeStamp: Long = BuildConfig.TIMESTAMP.toLong()
     * val timeStampKey = "keyOfmyTimeStamp"
     * val db = PreInstallDbHelper(this)
     * db.installDatabaseFromAssets(timeStamp, timeStampKey)
     *
     */
    fun installDatabaseFromAssets(timeStamp: Long? = null, vararg timeStampKeys: String) {
        if (timeStampKeys.isNotEmpty()) {
            // Only the first key is checked; any stored value, whatever its number, counts as
            // installed and skips the copy.
            val isAlreadyInstalled = preferences.getLong(timeStampKeys[0]) != null
            if (isAlreadyInstalled) return
        }

        // Opened outside the try, so a missing asset surfaces as the original exception rather
        // than the wrapped RuntimeException.
        val inputStream = context.assets.open("$assetsPath/${nameOfDatabase}.sqlite3")
        try {
            // The asset overwrites the file at the app's database path for nameOfDatabase,
            // replacing any existing database there.
            val databasePath = File(context.getDatabasePath(nameOfDatabase).path)
            FileOutputStream(databasePath).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        } catch (ex: Throwable) {
            throw RuntimeException(
                "The $nameOfDatabase databases couldn't be installed.",
                ex
            )
        } finally {
            inputStream.close()
        }

        // Keys are saved only once the file is copied, so a failed copy is tried again on the
        // next call; with keys given, a null timeStamp throws here.
        timeStampKeys.forEach {
            preferences.saveLong(key = it, value = timeStamp!!)
        }
    }

    /**
     * this method is being called when the database is first open and reading it.
     * it has no implementation, only calls a listener and the parent class'es implementation.
     */
    override fun getReadableDatabase(): SQLiteDatabase {
        // The listener runs before the parent opens the database, so it can act before onCreate or
        // onUpgrade fire.
        getReadAbleDatabaseListener?.getReadAbleDatabaseListener()
        return super.getReadableDatabase()
    }

    /**
     * this onCreate method has no implementation, only has a listener in order to
     * preserve the expandability without overriding the parent classes methods.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // No tables are created here; the schema is expected to come from the copied asset.
        onCreateListener?.onCreate()
    }

    /**
     * this onUpgrade method has no implementation, only has a listener in order to
     * preserve the expandability without overriding the parent classes methods.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Versions are not passed on, so the listener cannot tell which upgrade is taking place.
        onUpGradeListener?.onUpGrade()
    }

    /**
     * Listener for calling onCreate method externally.
     */
    interface OnCreateListener {
        /**
         * this method will be called externally when the onCreate will be called.
         * it can use for initialising the databases at first database load on smart phone.
         */
        fun onCreate()
    }

    /**
     * Listener for calling onUpgrade method externally.
     */
    interface OnUpGradeListener {
        /**
         * this method will be called externally when the onUpgrade will be called.
         */
        fun onUpGrade()
    }

    /**
     * Listener for calling getReadAbleDatabase method externally.
     */
    interface GetReadAbleDatabaseListener {
        /**
         * this method will be called externally when the GetReadAbleDatabase will be called.
         */
        fun getReadAbleDatabaseListener()
    }
}
