/*
 * Appends timestamped key/value lines to a dated text file on external storage. Every typed
 * addToLog overload formats its argument into a string and funnels into add(), which drops null or
 * empty values. When the WRITE_LOG build flag is set, add() starts one WriteLog task per entry.
 * That task appends the line to the current day's file and then deletes log files more than three
 * days old.
 */
package hu.belnenia.ats_ble.utility

import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import hu.belnenia.ats_ble.BuildConfig
import hu.belnenia.ats_ble.interactor.IdentifyType
import hu.belnenia.ats_ble.model.CalibrationModel
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.SettingsModel
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService

class LogWriter: KoinComponent, ILogWriter {

    val KEY_OS_VERSION = "OS VERSION"
    val MANUFACTURER = "MANUFACTURER"
    val MODEL = "MODEL"

    val IDENTIFY = "IDENTIFY"
    val IDENTIFY_CARD_MODE = "IDENTIFY --- CARD MODE --- RSSI"

    val AVG_LIST = "AVG_LIST"

    val NOTIFIED_DEVICE_LIST = "NOTIFIED_DEVICE_LIST"

    val CALIBRATION_SETTINGS = "CALIBRATION_SETTINGS"

    val SETTINGS = "SETTINGS"

    companion object {
        const val CREATE_FORGROUND_SERVICE = "CREATE_FORGROUND_SERVICE"
        const val START_FORGROUND_SERVICE = "START_FORGROUND_SERVICE"
        const val STOP_FORGROUND_SERVICE = "STOP_FORGROUND_SERVICE"
        const val START_SCAN = "START_SCAN"
        const val STOP_SCAN = "STOP_SCAN"
        const val SCANNED_DEVICE = "SCANNED_DEVICE"
        const val SEARCH = "SEARCH"
        const val FAULT_MESSAGE = "FAULT_MESSAGE"
        const val REMOVE_NOTIFIED_DEVICE = "REMOVE_NOTIFIED_DEVICE"
        const val GET_CONFIG = "GET_CONFIG"
        const val RECOGNITION_ACTIVITIES = "RECOGNITION_ACTIVITIES"
    }

    private val executor: ExecutorService by inject()

    override fun addToLog(loadSettingsModel: SettingsModel){
        addToLog(SETTINGS, loadSettingsModel.toString())
    }

    override fun addToLog(loadCalibrationModel: CalibrationModel) {
        addToLog(CALIBRATION_SETTINGS, loadCalibrationModel.toString())
    }

    /**
     * Entry reads like "<showableName> --- <identifyType>", so a null type prints as "null".
     */
    override fun addToLog(device: ScannedDevice, identifyType: IdentifyType?) {
        addToLog(IDENTIFY, "${device.showableName} --- $identifyType")
    }

    override fun addToLog(device: ScannedDevice, avgDb: Int?) {
        addToLog(IDENTIFY_CARD_MODE, "${device.showableName} --- ${device.rssi} --- a kalibralt ertek: $avgDb")
    }

    override fun addToLog(device: ScannedDevice) {
        addToLog(AVG_LIST, "${device.showableName} --- ${device.rssiAvgList}")
    }

    /**
     * Defaults to a separator, so every entry written through this overload is followed by the
     * dashed block.
     */
    override fun addToLog(key: String, value: String?) {
        addToLog(key, value, true)
    }

    /**
     * needDate is fixed to true here, so entries made through addToLog always carry a timestamp.
     */
    override fun addToLog(key: String, value: String?, addSeparator: Boolean?) {
        add(key, value, true, addSeparator)
    }

    /**
     * Only the map's keys are logged; the Int values are left out.
     */
    override fun addToLog(device: HashMap<String, Int>) {
        addToLog(NOTIFIED_DEVICE_LIST, device.keys.toString())
    }

    override fun addToLog(key: String, device: ScannedDevice) {
        addToLog(key, device.showableName)
    }

    /**
     * Writes the given entry to the log file when logging is enabled.
     *
     * @param key           the key
     * @param value         the value
     * @param needDate      if the entry should be prefixed with a timestamp
     * @param needSeparator if a separator should follow the entry
     * @return the value, or an empty string if it is null or empty
     */
    private fun add(key: String, value: String?, needDate: Boolean, needSeparator: Boolean?): String {
        // Null and empty values produce no file write at all, so callers can pass optional fields
        // without checking them first.
        if (value == null || value == ""){
            return ""
        }
        if (BuildConfig.WRITE_LOG) {
            // AsyncTask.execute() uses the serial executor by default, so entries are appended in
            // the order they were submitted.
            WriteLog(key, value, needDate, needSeparator).execute()
        }

        return value
    }

    override fun addDeviceParams() {
        // The three device lines get no separator between them; only the MODEL line closes the
        // group with one.
        add(KEY_OS_VERSION, Build.VERSION.SDK_INT.toString(), true, false)
        add(MANUFACTURER, Build.MANUFACTURER, true, false)
        add(MODEL, Build.MODEL, true, true)
    }

    /**
     * Each log entry is written in a separate AsyncTask.
     */
    private class WriteLog constructor(private var key: String?, private var value: String?, private var needDate: Boolean, private var needSeparator: Boolean?) :
        AsyncTask<Void, Void, Void>() {

        val newLine = "\r\n"
        var fileWithinMyDir: File? = null

        /**
         * Written after an entry as CRLF, ten dashes, then two CRLFs, leaving a blank line before
         * the next entry.
         */
        private val SEPARATOR = newLine + "----------" + newLine + newLine
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        private val LOGFOLDER = "MaxReader"
        /**
         * Computed when the task is constructed, giving a name like
         * "MaxReader_log_yyyy.MM.dd.txt", one file per calendar day.
         */
        val fileName = "${LOGFOLDER}_log_${getYearMonthDay()}.txt"
        private val path = "${Environment.getExternalStorageDirectory().absolutePath}/$LOGFOLDER/"

        private fun getYearMonthDay(): String {
            val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
            return sdf.format(Date())
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // Creates the folder and file on first use; an IOException here is only printed, and
            // the write below is still attempted.
            fileWithinMyDir = File(path + fileName)

            if (!fileWithinMyDir!!.exists()) {
                try {
                    fileWithinMyDir!!.parentFile.mkdirs()
                    fileWithinMyDir!!.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            var current: FileWriter? = null

            try {

                if (fileWithinMyDir != null) {

                    // Opens in append mode, so earlier entries of the day are kept.
                    current = FileWriter(fileWithinMyDir!!, true)
                    // Produces a prefix such as "[yyyy-MM-dd HH:mm:ss.SSS] KEY: "; a null or empty
                    // key leaves only the timestamp.
                    current.write((if (needDate) "[${dateFormat.format(Date())}] " else "") + (if (key != null && key != "") "$key: " else ""))
                    current.write(value + newLine)
                    if (needSeparator!!) {
                        current.write(SEPARATOR)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Flush and close run even when a write failed, so the file handle is released.
                if (current != null) {
                    try {
                        current.flush()
                        current.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            // Deletes log files older than three days
            val files = File("$path").listFiles()
            if (files != null) {

                val fileList = Arrays.asList(*files)
                // Sorting by name puts matching files in date order, since the date part is
                // year.month.day.
                fileList.sortWith(Comparator<File> { f1: File, f2: File -> f1.name.compareTo(f2.name) })
                for (file in fileList) {
                    // Splitting "MaxReader_log_yyyy.MM.dd" on underscores leaves the date at index
                    // 2; names that do not split this way or do not parse throw and are skipped by
                    // the catch.
                    val nameSplit = file.name.replace(".txt", "").split("_".toRegex()).toTypedArray()

                    val formatter = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                    try {
                        val date = formatter.parse(nameSplit[2])
                        val dateNow = Date()
                        // The parsed date is midnight of its day and the limit is 259,200,000 ms
                        // (72 hours), so a file stamped day D is deleted by any task that runs
                        // after midnight starting day D+3.
                        if (date != null && (dateNow.time - date.time) > 3 * 24 * 60 * 60 * 1000){
                            file.delete()
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            return null
        }

    }
}
