/*
 * Checks three parts of the library's local storage under Robolectric: the typed preferences read
 * through IPreferences, the repository's refusal to run database work on the main thread, and the
 * pre-installed database copied from assets. Each test takes its objects from the global Koin
 * context, and tearDown stops that context after every test so the next one does not find it still
 * running. The asset test writes its own SQLite file and adds it to the app's AssetManager by
 * reflection before the install can succeed.
 */
package hu.belnenia.cvframeworklibrary

import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import hu.belnenia.cvframeworklibrary.repository.CvRepository
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.cvframeworklibrary.repository.PreInstallDbHelper
import hu.belnenia.cvframeworklibrary.repository.exceptions.DatabaseOperationOnMainThreadException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {

    /**
     * All parameters have defaults, so Item has a no-argument constructor, and data-class equality
     * lets the assertions compare objects read back from preferences with freshly built ones.
     */
    data class Item(var name: String = "", var count: Int = 0)

    /**
     * A getter, not a stored value, so each access reads the context current at that moment rather
     * than one captured when the test instance was built.
     */
    private val koin get() = GlobalContext.get().koin

    @After
    fun tearDown() = stopKoin()

    @Test
    fun preferencesStoreEachTypeAndMarkMissingKeys() {
        val preferences = koin.get<IPreferences>()
        // On an empty store the nullable getters give null, while the two boolean getters fall
        // back to the default their names state, true and false.
        assertEquals(listOf(null, null, null, null, true, false, null, null), listOf(
            preferences.getInt("k"), preferences.getLong("k"), preferences.getString("k"), preferences.getDate("k"),
            preferences.getBoolDefaultTrue("k"), preferences.getBoolDefaultFalse("k"),
            preferences.getJSONObject("k", Item::class.java), preferences.getJSONList("k", Item::class.java)))

        preferences.saveInt("int", 7)
        preferences.saveLong("long", 8L)
        preferences.saveString("string", "s")
        preferences.saveDate("date", Date(1234L))
        preferences.saveBool("bool", false)
        preferences.saveJSONObject("object", Item("a", 1))
        preferences.saveJSONList("list", arrayListOf(Item("b", 2), Item("c", 3)))
        // getBoolDefaultTrue reads false here, so a saved value wins over the default; Date(1234L)
        // compares equal because Date equality is by millisecond time.
        assertEquals(listOf(7, 8L, "s", Date(1234L), false, Item("a", 1), listOf(Item("b", 2), Item("c", 3))), listOf(
            preferences.getInt("int"), preferences.getLong("long"), preferences.getString("string"), preferences.getDate("date"),
            preferences.getBoolDefaultTrue("bool"), preferences.getJSONObject("object", Item::class.java),
            preferences.getJSONList("list", Item::class.java)))

        preferences.deleteKey("int")
        assertNull(preferences.getInt("int"))
        // clear empties every key, so the string saved above reads null as well.
        preferences.clear()
        assertNull(preferences.getString("string"))
    }

    @Test
    fun repositoryRefusesTheMainThreadAndRunsOnAWorker() {
        val repository = CvRepository()
        // The test thread is the main thread here, so execute throws before running the block.
        assertThrows(DatabaseOperationOnMainThreadException::class.java) { repository.execute { "ran" } }

        val executor = koin.get<ExecutorService>()
        val mainThread = Thread.currentThread().name
        // get() waits for the worker and returns the thread name the block saw, which must differ
        // from the test thread's name.
        val thread = executor.submit(Callable { repository.execute { Thread.currentThread().name } }).get()
        assertNotEquals(mainThread, thread)
    }

    @Test
    fun preInstalledDatabaseIsCopiedFromAssetsUnlessItsTimestampKeyIsSet() {
        val app = RuntimeEnvironment.getApplication() as CvApplication
        // a copy that fails leaves the key unset, so the next call installs
        assertThrows(Exception::class.java) { app.configurePreInstallDatabase("preinstalled", 1, 41L, "DB_TIMESTAMP") }
        assertNull(koin.get<IPreferences>().getLong("DB_TIMESTAMP"))
        addAssetDatabase(app, "preinstalled")

        // With the asset present the copy succeeds: the query reads the row addAssetDatabase
        // wrote, and the key then holds 42, the timestamp passed in.
        app.configurePreInstallDatabase("preinstalled", 1, 42L, "DB_TIMESTAMP")
        val helper = koin.get<PreInstallDbHelper>()
        helper.readableDatabase.rawQuery("SELECT name FROM reader", null).use {
            it.moveToFirst()
            assertEquals("front door", it.getString(0))
        }
        helper.close()
        assertEquals(42L, koin.get<IPreferences>().getLong("DB_TIMESTAMP"))

        // The copy is deleted and the call repeated with a new timestamp, 43; since the key is
        // already set nothing is copied and the file stays absent.
        val copy = app.getDatabasePath("preinstalled")
        copy.delete()
        app.configurePreInstallDatabase("preinstalled", 1, 43L, "DB_TIMESTAMP")
        assertFalse(copy.exists())
    }

    /** Builds a small SQLite file and adds it to the app's assets as databases/<name>.sqlite3. */
    private fun addAssetDatabase(app: CvApplication, name: String) {
        // Built in the cache directory; only its bytes go into the zip below.
        val dbFile = File(app.cacheDir, "$name.sqlite3")
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).apply {
            execSQL("CREATE TABLE reader (name TEXT)")
            execSQL("INSERT INTO reader VALUES ('front door')")
            // User version 1, the same version the test passes to configurePreInstallDatabase.
            version = 1
            close()
        }
        val apk = File(app.cacheDir, "assets.apk")
        // use closes the zip, which writes its central directory, before the file is loaded as an
        // apk.
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/databases/$name.sqlite3"))
            it.write(dbFile.readBytes())
        }
        // an asset-only apk next to the app's own (hidden platform API, as a resource loader uses)
        val apkAssetsClass = Class.forName("android.content.res.ApkAssets")
        val current = AssetManager::class.java.getMethod("getApkAssets").invoke(app.assets) as Array<*>
        // An array of the real ApkAssets type, one longer than the current list, keeps every
        // existing package and appends the new one last; setApkAssets takes ApkAssets[], so a
        // plain Object array would not match its parameter.
        val all = java.lang.reflect.Array.newInstance(apkAssetsClass, current.size + 1) as Array<Any?>
        current.forEachIndexed { i, assets -> all[i] = assets }
        all[current.size] = apkAssetsClass.getMethod("loadFromPath", String::class.java).invoke(null, apk.path)
        // The second argument, true, asks the asset manager to invalidate its caches so the added
        // package is seen.
        AssetManager::class.java.getMethod("setApkAssets", all.javaClass, Boolean::class.javaPrimitiveType)
            .invoke(app.assets, all, true)
    }
}
