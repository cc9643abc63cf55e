/*
 * Adds no fields to MobileAppException; handlers can match only on this type.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class NotEncryptedException : MobileAppException()
