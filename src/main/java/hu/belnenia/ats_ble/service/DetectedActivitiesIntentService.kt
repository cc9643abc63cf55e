/*
 * Handles activity-recognition results delivered by AppForegroundService's pending intent on the
 * IntentService worker thread. It logs the probable activities and then posts one
 * EventOnFootArrived carrying a single movement-type activity, or null if none matched.
 */
package hu.belnenia.ats_ble.service

import android.app.IntentService
import android.content.Intent

import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.event.EventOnFootArrived
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter

import org.koin.android.ext.android.inject

class DetectedActivitiesIntentService : IntentService(TAG) {

    private val eventBus: EventBus by inject()
    private val logwriter: ILogWriter by inject()

    companion object {

        // Passed to the IntentService constructor as the worker thread name.
        protected val TAG = DetectedActivitiesIntentService::class.java.simpleName
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        val result = ActivityRecognitionResult.extractResult(intent)
        val detectedActivities = result.probableActivities
        logwriter.addToLog(LogWriter.RECOGNITION_ACTIVITIES, detectedActivities.toString())
        // A later match overwrites an earlier one: for [STILL, WALKING, TILTING] the result is
        // TILTING.
        var activity: DetectedActivity?= null
        for (da in detectedActivities) {
            if (da.type == DetectedActivity.ON_FOOT || da.type == DetectedActivity.RUNNING || da.type == DetectedActivity.WALKING || da.type == DetectedActivity.TILTING ) {
                activity = da
            }
        }
        // Posted for every result, including null when no listed type appeared, so subscribers
        // must handle null.
        eventBus.post(EventOnFootArrived(activity))
    }
}
