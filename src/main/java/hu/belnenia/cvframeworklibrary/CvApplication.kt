/*
 * Sets up an Android application on Koin dependency injection. onCreate starts Koin with the
 * library's modules plus the subclass's, attaches a process lifecycle observer, optionally starts
 * App Center, and copies the subclass's SystemInfo into process-wide companion fields. Locale is
 * applied from shared preferences in attachBaseContext, before onCreate, and again on each
 * configuration change. Network observing and pre-installed database setup are opt-in calls that
 * resolve injected helpers, so they work only after onCreate has started Koin.
 */
package hu.belnenia.cvframeworklibrary

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.util.Base64
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.cvframeworklibrary.repository.PreInstallDbHelper
import hu.belnenia.cvframeworklibrary.repository.Preferences
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

abstract class CvApplication: MultiDexApplication() {
    /**
     * Process-wide values read through the companion. Until onCreate fills them they keep these
     * defaults, so buildTypeIsDebug reads true and the strings are empty.
     */
    companion object {
        var appVersion: String = ""
        var osVersion: String = ""
        var deviceModel: String = ""
        var buildTypeIsDebug: Boolean = true
        var analyticsEventLogName: String = ""
        var appId: String = ""
        var defaultDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    }

    protected abstract val applicationModules: IApplicationModule
    protected abstract val systemInfo: SystemInfo
    /**
     * A blank value skips App Center start entirely, which leaves analytics and crash reporting
     * off.
     */
    protected abstract val appSecretForAppCenter: String

    private val networkHelper : CvNetworkHelper by inject()
    private val cvLifecycleObserver : CvLifecycleObserver by inject()
    private val sharedPreferences : IPreferences by inject()

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@CvApplication)
            modules(listOf(CvAppModule.modules, applicationModules.modules))
        }
        // This must run after startKoin, since the lazy inject resolves here.
        ProcessLifecycleOwner.get().lifecycle.addObserver(cvLifecycleObserver)
        if(!appSecretForAppCenter.isBlank()) {
            AppCenter.start(this, appSecretForAppCenter, Analytics::class.java, Crashes::class.java)
        }
        // Inside with, packageName, osVersion, deviceModel and buildTypeIsDebug resolve to
        // systemInfo's properties, because the with receiver is the innermost implicit receiver.
        // They do not resolve to the Application's own package name or the companion fields.
        with(systemInfo) {
            CvLogger.initLogger(buildTypeIsDebug)
            CvApplication.appId = packageName
            CvApplication.appVersion = getAppVersion(packageName)
            CvApplication.osVersion = osVersion
            CvApplication.deviceModel = deviceModel
            CvApplication.buildTypeIsDebug = buildTypeIsDebug
            // Built after the assignments above, so it uses the values just copied from
            // systemInfo.
            CvApplication.analyticsEventLogName = "DEVICE: ${CvApplication.deviceModel}, OS: ${CvApplication.osVersion}"
        }
    }

    /**
     * Subclasses call this after onCreate. The receiver is resolved from Koin on first access and
     * then receives connectivity change broadcasts.
     */
    protected fun startNetworkObserving(){
        registerReceiver(networkHelper, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun configurePreInstallDatabase(databaseName: String, databaseVersion: Int, preInstalledDbTimeStamp: Long? = null, vararg preInstallTimeStampKeys: String) {
        PreInstallDbHelper.nameOfDatabase = databaseName
        PreInstallDbHelper.versionOfDatabase = databaseVersion
        // The static name and version are set first, so they are already in place when the lazily
        // injected helper is resolved on the next line.
        val preInstallDbHelper: PreInstallDbHelper by inject()
        preInstallDbHelper.installDatabaseFromAssets(preInstalledDbTimeStamp, *preInstallTimeStampKeys)
    }

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, while Koin is not yet started, so the preferences file is opened
        // directly from the base context.
        LanguageHelper.preferences = base.getSharedPreferences(Preferences.PREF_FILE, Context.MODE_PRIVATE)
        super.attachBaseContext(LanguageHelper.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LanguageHelper.setLocale(this)
    }
    /**
     * Returns fixed fallback text instead of throwing when the package is not found.
     */
    private fun getAppVersion(packageName: String): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "Version not found"
        }
    }

    /**
     * Logs one Base64 SHA-1 digest per signing certificate of the package. Lookup and digest
     * failures are logged rather than thrown.
     */
    fun printKeyHash(packageName: String) {
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                CvLogger.log("KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            CvLogger.log("KeyHash: $e")
        } catch (e: NoSuchAlgorithmException) {
            CvLogger.log("KeyHash: $e")
        }
    }

    /**
     * Device and build details supplied by the subclass, copied into the companion fields during
     * onCreate.
     */
    data class SystemInfo(
        val buildTypeIsDebug: Boolean,
        val deviceModel: String,
        val osVersion: String,
        val packageName: String
    )

}
