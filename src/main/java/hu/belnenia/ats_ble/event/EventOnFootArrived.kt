/*
 * Carries one DetectedActivity from Google Play services location, which may be null.
 */
package hu.belnenia.ats_ble.event

import com.google.android.gms.location.DetectedActivity

class EventOnFootArrived(val detectedActivity: DetectedActivity?)
