/*
 * Keeps the chosen language code in SharedPreferences and applies it to Android resources.
 * preferences must be assigned before any other call, because both the read and the write of the
 * saved code dereference it with !!. setLocale returns a new context whose configuration uses the
 * stored language. changeLanguageRuntime instead updates the application resources in place, saves
 * the code and can restart an activity.
 */
package hu.belnenia.cvframeworklibrary.utility

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity
import java.util.Locale

/**
 * This class handler the localization
 */
object LanguageHelper {
    private const val LANGUAGE_KEY = "LANGUAGE_KEY"

    var preferences: SharedPreferences? = null

    fun setLocale(context: Context): Context {
        return updateResources(context, getActualLanguage())
    }

    private fun updateResources(context: Context, countryCode: String): Context {
        // One code serves as both language and country, so "hu" gives language hu with region HU.
        val locale = Locale(countryCode.toLowerCase(), countryCode.toUpperCase())
        Locale.setDefault(locale)

        val res = context.resources
        val config = res.configuration
        val newConfig = Configuration(config)
        newConfig.setLocale(locale)
        return context.createConfigurationContext(newConfig)
    }

    fun changeLanguageRuntime(applicationContext: Context, countryCode: String, screenToRestart: CvActivity? = null) {
        val resources = applicationContext.resources
        val dm = resources.displayMetrics
        val conf = resources.configuration
        // Only the language is set here, while updateResources also sets the region.
        conf.locale = Locale(countryCode.toLowerCase())
        resources.updateConfiguration(conf, dm)
        saveLanguage(countryCode)
        screenToRestart?.restart()
    }

    private fun saveLanguage(countryCode: String) {
        val editor = preferences!!.edit()
        editor.putString(LANGUAGE_KEY, countryCode)
        editor.apply()
    }


    /**
     * @return current language like "hu", "en"
     */
    fun getActualLanguage(): String {
        val actualLanguage = preferences!!.getString(LANGUAGE_KEY, null)
        //default az system language settings
        return actualLanguage ?: Resources.getSystem().configuration.locale.language ?: "hu"
    }
}
