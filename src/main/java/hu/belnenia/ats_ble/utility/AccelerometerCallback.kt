/*
 * Watches accelerometer samples for a quick series of taps while the phone is held upright, and
 * posts an EventTroubleTap on the injected EventBus when it finds one. Each accepted sample goes
 * into a rolling three-second list. Once the list holds more than 250 samples and `interval` has
 * passed since the last check, the z axis goes through smoothedZScore. Rising edges of that signal
 * become peaks, and peaks more than 0.1 s apart count as separate taps. Three taps or more post
 * the event, clear the list and start a `delay` cooldown, and all of this runs while synchronized
 * on the list.
 */
package hu.belnenia.ats_ble.utility

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.util.Log

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.event.EventTroubleTap

import kotlin.Triple
import kotlin.math.abs
import kotlin.math.sqrt

import org.apache.commons.math3.stat.descriptive.SummaryStatistics
import org.koin.core.KoinComponent
import org.koin.core.inject

class AccelerometerCallback : SensorEventListener, KoinComponent {

    private val eventBus by inject<EventBus>()

    var list: MutableList<SensorData> = mutableListOf()

    /**
     * Nanosecond values: INTERVAL is the 3 s window kept in list, and PARTITION_INTERVAL is the
     * 0.1 s gap that splits two taps.
     */
    private val INTERVAL = 3000000000L
    private val ACC_TRIGGER = 10
    private val startStopZeroValue = 40
    private val PARTITION_INTERVAL = 100000000L

    /**
     * isPhoneVertical requires the y reading to be at least 10.0 - 3.0 = 7.0 in magnitude.
     */
    private val maxVertical = 3.0
    var lasttime = System.nanoTime()

    private var prevcount = 0
    private var increase = false
    private var detect = 0

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * calculatePeak maps this onto the z-score multiplier; a higher value gives a smaller
     * multiplier, so detection gets more sensitive.
     */
    var peakThreshold = 10.0

    override fun onSensorChanged(event: SensorEvent?) {
        if (event!!.sensor.type != Sensor.TYPE_ACCELEROMETER || !listenToSensors(event)) {
            return
        }

        synchronized(list) {
            val time = System.nanoTime()

            // Cooldown: for `delay` ns after a detection, samples are dropped without being
            // stored.
            if (time - lastTaptap < delay) {
                return
            }

            // drop the samples that have fallen out of the observation window
            list.removeAll { it.t < time - INTERVAL }
            val sensorData = SensorData(event.values[0], event.values[1], event.values[2], time)

            if (list.isEmpty()) {
                list.add(sensorData)
            } else {
                list.add(sensorData)
            }

            // Analysis runs only on a well-filled window, and at most once per `interval` (0.1 s).
            if (list.size > 250 && time - lasttime > interval) {
                lasttime = time
                // Lag 30 with influence 1.0 means flagged samples enter the moving statistics
                // unchanged.
                val smoothed = smoothedZScore(list.map { it.z.toDouble() }, 30, peakThreshold, 1.0)
                val peaks = mutableListOf<SensorData>()

                // Only a step from 0 to nonzero counts, so a run of flagged samples yields one
                // peak, and its index lines up with list because the signal was built from list in
                // order.
                smoothed.first.forEachIndexed { index, s ->
                    if (index > 0 && smoothed.first[index - 1] == 0 && s != 0) {
                        peaks.add(list[index])
                    }

                }

                Log.e("peak.size", "${peaks.size}")

                if (peaks.size >= 3) {
                    var partitionCount = 1
                    var previousTime = peaks[0].t
                    peaks.forEach {
                        // Every peak is compared with the previous one, so close peaks count as
                        // one partition.
                        if (abs(it.t - previousTime) > PARTITION_INTERVAL) {
                            partitionCount++
                        }
                        previousTime = it.t
                    }

                    if (partitionCount >= 3) {
                        Log.e("detect", "detect")
                        eventBus.post(EventTroubleTap())
                        list.clear()
                        peaks.clear()
                        lastTaptap = System.nanoTime()
                    }
                }
            }
        }
    }

    var lastTaptap = 0L

    private fun listenToSensors(event: SensorEvent): Boolean {
        if (!isPhoneVertical(event)) {
            return false
        }

        return true
    }

    // Assuming everything is vertical when only filter in the portrait orientation
    private fun isPhoneVertical(event: SensorEvent?): Boolean {
        // Only the y axis is checked, so the phone counts as vertical when gravity lies mostly
        // along it.
        return abs(event!!.values[1].toDouble()) >= 10.0 - maxVertical
    }

    private var TAG = AccelerometerCallback::class.java.simpleName


    fun smoothedZScore(
        y: List<Double>, lag: Int, threshold: Double, influence: Double
    ): Triple<List<Int>, List<Double>, List<Double>> {
        // The value used in the comparison is this mapped multiplier, not threshold itself.
        val v = calculatePeak(threshold)
        val statistics = SummaryStatistics()
        val peaks = MutableList(y.size) { 0 }
        val filteredY = ArrayList(y)
        val avgFilter = MutableList(y.size) { 0.0 }
        val stdFilter = MutableList(y.size) { 0.0 }

        // y must hold at least lag values, and lag must be at least 1, or the seed index lag - 1
        // falls outside the lists.
        y.take(lag).forEach { statistics.addValue(it) }
        avgFilter[lag - 1] = statistics.mean
        stdFilter[lag - 1] = sqrt(statistics.populationVariance)
        statistics.clear()

        for (i in lag until y.size) {
            if (abs(y[i] - avgFilter[i - 1]) > v * stdFilter[i - 1]) {
                if (y[i] > avgFilter[i - 1]) {
                    peaks[i] = 1 //  Positive signal
                } else {
                    peaks[i] = -1 //  Negative signal
                }
                filteredY[i] = influence * y[i] + (1 - influence) * filteredY[i - 1]
            } else {
                peaks[i] = 0
                filteredY[i] = y[i]
            }

            // The statistics use the lag filtered values before i, not i itself.
            for (j in i - lag..i - 1) {
                statistics.addValue(filteredY[j])
            }

            avgFilter[i] = statistics.mean
            stdFilter[i] = sqrt(statistics.populationVariance)

            statistics.clear()

        }

        return Triple(peaks, avgFilter, stdFilter)
    }

    private fun calculatePeak(threshold: Double): Double {
        val minPeakValue = 8.5
        val maxPeakValue = 25.0
        val minThreshold = Globals.minTreshold
        val maxThreshold = Globals.maxThreshold
        val correctThreshold = calculateThreshold(threshold, minThreshold, maxThreshold)
        // This maps the value linearly, so correctThreshold equal to minThreshold gives 8.5 and
        // equal to maxThreshold gives 25.0. For example, with limits 0 and 20, a threshold of 10
        // gives 8.5 + 16.5 × 0.5 = 16.75.
        return minPeakValue + (maxPeakValue - minPeakValue) * ((correctThreshold - minThreshold) / (maxThreshold - minThreshold))
    }

    private fun calculateThreshold(threshold: Double, minThs: Int, maxThs: Int): Double {
        // Mirrors threshold within the range, so threshold = min gives max and the reverse.
        return (minThs + maxThs) - threshold
    }

    /**
     * Both values are in nanoseconds: a 5 s cooldown after a detection and 0.1 s between analyses.
     */
    var delay = 5000000000
    var interval = 100000000L
}
