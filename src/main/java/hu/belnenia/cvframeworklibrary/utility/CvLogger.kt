/*
 * Sends error-level Android logs only after initLogger(true); the flag starts false, so both
 * overloads stay silent until then.
 */
package hu.belnenia.cvframeworklibrary.utility

import android.util.Log

class CvLogger {

    companion object {

        private const val logTag = "CODEVISIONFRAMEWORK"

        private var isNeedToLog: Boolean = false

        fun initLogger(isLogsNeeded: Boolean) {
            this.isNeedToLog = isLogsNeeded
        }

        fun log(message: String, tag: String = logTag) {
            if (this.isNeedToLog) {
                Log.e(tag, message)
            }
        }

        fun log(message: String? = null, exp: Exception, tag: String = logTag) {
            if (this.isNeedToLog) {
                // The stack trace is always attached, and the exception's own message is used when
                // none is passed.
                Log.e(tag, message ?: exp.message, exp)
            }
        }
    }

}
