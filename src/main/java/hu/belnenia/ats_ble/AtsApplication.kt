/*
 * Supplies the framework base application with app-specific values: its diagnostics secret, a
 * device and build description, and the dependency module.
 */
package hu.belnenia.ats_ble

import android.os.Build

import hu.belnenia.cvframeworklibrary.CvApplication

class AtsApplication: CvApplication() {
    override val appSecretForAppCenter: String get() {
        return "<APP_CENTER_SECRET>"
    }

    override val systemInfo: SystemInfo get() {
        return SystemInfo(
            buildTypeIsDebug = BuildConfig.DEBUG,
            deviceModel = ("${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"),
            osVersion = Build.VERSION.RELEASE,
            packageName = packageName
        )
    }

    override val applicationModules: AppModule get() {
        return AppModule
    }
}
