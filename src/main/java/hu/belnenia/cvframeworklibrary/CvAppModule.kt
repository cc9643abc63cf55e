/*
 * Builds the Koin module of shared singletons, bound to their concrete types except for the
 * preferences and the thread pool. Every definition passes override = true, so it can replace an
 * existing definition for the same type. Koin creates each single on first request and hands the
 * same instance to later requests.
 */
package hu.belnenia.cvframeworklibrary

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import de.greenrobot.event.EventBus
import hu.belnenia.cvframeworklibrary.communication.CvBackendService
import hu.belnenia.cvframeworklibrary.interactor.BackendExceptionBuilder
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.cvframeworklibrary.repository.PreInstallDbHelper
import hu.belnenia.cvframeworklibrary.repository.Preferences
import hu.belnenia.cvframeworklibrary.utility.BitmapHelper
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.cvframeworklibrary.utility.JSONHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CvAppModule : IApplicationModule {

    /**
     * The getter builds a new Module object on every access.
     */
    override val modules: Module
        get() = module {

            single(override = true) {
                val mapper = ObjectMapper()
                // JSON fields with no matching property are skipped instead of failing
                // deserialization.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

                // This changes the shared CvApplication.defaultDateFormat, so every other user of
                // that format also sees UTC once the mapper is first resolved.
                CvApplication.defaultDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                mapper.dateFormat = CvApplication.defaultDateFormat

                return@single mapper
            }

            single<IPreferences>(override = true) {
                Preferences()
            }

            single(override = true) {
                BackendExceptionBuilder()
            }

            single(override = true) {
                CvBackendService()
            }

            single(override = true) {
                CvNetworkHelper()
            }

            single<ExecutorService>(override = true) {
                // At most five tasks run at once, and extra submissions wait in the queue.
                Executors.newFixedThreadPool(5)
            }

            single(override = true) {
                // Reuses the process-wide default bus, so events also reach subscribers registered
                // outside Koin.
                EventBus.getDefault()
            }

            single(override = true) {
                CvLifecycleObserver()
            }

            single(override = true) {
                BitmapHelper()
            }

            single(override = true) {
                // androidContext() throws unless Koin was started with an Android context.
                PreInstallDbHelper(context = androidContext())
            }

            single(override = true) {
                JSONHelper()
            }
        }
}
