package hu.belnenia.ats_ble

import android.os.Build

import hu.belnenia.cvframeworklibrary.CvApplication

/**
 * Supplies app-level settings to CvApplication: the App Center secret, the system info and the
 * module set.
 */
class AtsApplication: CvApplication() {
    override fun getAppSecretForAppCenter(): String {
        return "<APP_CENTER_SECRET>"
    }

    override fun getSystemInfo(): SystemInfo {
        return SystemInfo(
            isFoldable = false,
            deviceModel = ("${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"),
            osVersion = Build.VERSION.RELEASE,
            appName = packageName
        )
    }

    override fun getApplicationModules(): AppModule {
        return AppModule
    }
}
