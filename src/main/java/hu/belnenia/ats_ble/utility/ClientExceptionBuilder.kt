/*
 * Turns string fault codes into exceptions that carry a localized user message. The one-argument
 * build looks up a string resource for the code and logs it through the injected ILogWriter. It
 * then hands off to the two-argument build, which picks the exception subclass and sets the fault,
 * message and inline-error flag on it. Codes are matched by string equality against the companion
 * constants. Any code that matches no branch falls back to the general message and a plain
 * MobileAppException.
 */
package hu.belnenia.ats_ble.utility

import android.content.Context
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.exception.CMDLengthException
import hu.belnenia.ats_ble.exception.CharacteristicNotFoundException
import hu.belnenia.ats_ble.exception.CharacteristicReadFailedException
import hu.belnenia.ats_ble.exception.CharacteristicWriteFailedException
import hu.belnenia.ats_ble.exception.DeviceNotRespondingException
import hu.belnenia.ats_ble.exception.EmptyNameException
import hu.belnenia.ats_ble.exception.EmptyPasswordException
import hu.belnenia.ats_ble.exception.EncryptingException
import hu.belnenia.ats_ble.exception.NameTooLongException
import hu.belnenia.ats_ble.exception.NotConnectedException
import hu.belnenia.ats_ble.exception.NotEncryptedException
import hu.belnenia.ats_ble.exception.PasswordContainsZeroException
import hu.belnenia.ats_ble.exception.PasswordTooLongException
import hu.belnenia.ats_ble.exception.ServiceNotFoundException
import hu.belnenia.ats_ble.exception.UnknownCMDException
import hu.belnenia.ats_ble.exception.UnknownPowerException
import hu.belnenia.ats_ble.exception.UnknownTagException
import hu.belnenia.ats_ble.exception.UnknownWiegandTypeException
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Client side exception builder
 */
class ClientExceptionBuilder(val context: Context): KoinComponent {
    /**
     * Injected lazily by Koin on first access, so an ILogWriter definition must be registered
     * before the message-less build is called.
     */
    private val logWriter: ILogWriter by inject()
    /**
     * Builds exceptions, translates the supplied message by the given type (messages from the string.xml resources)
     * @param fault exception type, comes from the [ClientExceptionBuilder] exception type constants
     * @param isInlineError if it is true, the mobile application shows an inline error message in the UI
     * @return created exception
     */
    fun build(fault: String, isInlineError: Boolean = false): MobileAppException {
        // TOO_LONG, TOO_SHORT, NOT_LOGGEDIN, BAD_PARAM and MTU_CHANGED_FAILED get a specific
        // message here but hit the else branch of the second build. For example, build(TOO_SHORT)
        // yields a plain MobileAppException with fault "TOO_SHORT" and the error_too_short text.
        val message = when(fault){
            NAME_TOO_LONG -> context.getString(R.string.error_name_too_long)
            EMPTY_NAME -> context.getString(R.string.error_empty_name)
            PASSWORD_CONTAINS_ZERO -> context.getString(R.string.error_invalid_password)
            EMPTY_PASSWORD -> context.getString(R.string.error_empty_password)
            PASSWORD_TOO_LONG -> context.getString(R.string.error_password_too_long)
            TOO_LONG -> context.getString(R.string.error_too_long)
            TOO_SHORT -> context.getString(R.string.error_too_short)
            NOT_LOGGEDIN -> context.getString(R.string.error_not_loggedin)
            BAD_PARAM -> context.getString(R.string.error_bad_parameter)
            UNKNOWN_WIEGAND_TYPE -> context.getString(R.string.error_unknown_wiegand)
            UNKNOWN_POWER -> context.getString(R.string.error_unknown_power)
            SERVICE_NOT_FOUND -> context.getString(R.string.error_service_not_found)
            CHARACTERISTIC_NOT_FOUND -> context.getString(R.string.error_char_not_found)
            NOT_CONNECTED -> context.getString(R.string.error_not_connected)
            CHARACTERISTIC_WRITE_FAILED -> context.getString(R.string.error_char_write)
            CHARACTERISTIC_READ_FAILED -> context.getString(R.string.error_char_read)
            MTU_CHANGED_FAILED -> context.getString(R.string.error_mtu_changed)
            CMD_ENCRYPT -> context.getString(R.string.error_cmd_encrypt)
            CMD_UNKNOWN -> context.getString(R.string.error_cmd_unknown)
            CMD_DEVICE_NOT_RESPONDING -> context.getString(R.string.error_device_not_responding)
            CMD_LENGTH -> context.getString(R.string.error_cmd_length)
            NOT_ENCRYPTED -> context.getString(R.string.error_not_encrypted)
            UNKNOWN_TAG -> context.getString(R.string.error_unknown_tag)
            else -> context.getString(R.string.error_general)
        }
        // Only this overload writes to the log; calling the two-argument build directly creates
        // the exception without a log entry.
        logWriter.addToLog(LogWriter.FAULT_MESSAGE,message)

        // Since message is a String, this resolves to the overload with an explicit message, and
        // the inline flag is passed through unchanged.
        return build(fault,message, isInlineError)
    }

    /**
     * Builds exceptions
     * @param fault exception type, comes from the [ClientExceptionBuilder] exception type constants
     * @param message user message
     * @param isInlineError if it is true, the mobile application shows an inline error message in the UI
     * @return created exception
     */
    fun build(fault: String, message: String, isInlineError: Boolean = false): MobileAppException{
        // Every branch uses a no-argument constructor, so nothing about the fault reaches the
        // exception except through the assignments below.
        val exception = when(fault){
            NAME_TOO_LONG -> NameTooLongException()
            EMPTY_NAME -> EmptyNameException()
            PASSWORD_CONTAINS_ZERO -> PasswordContainsZeroException()
            EMPTY_PASSWORD -> EmptyPasswordException()
            PASSWORD_TOO_LONG -> PasswordTooLongException()
            UNKNOWN_WIEGAND_TYPE -> UnknownWiegandTypeException()
            UNKNOWN_POWER -> UnknownPowerException()
        // Bluetooth specific exceptions
            SERVICE_NOT_FOUND -> ServiceNotFoundException()
            CHARACTERISTIC_NOT_FOUND -> CharacteristicNotFoundException()
            NOT_CONNECTED -> NotConnectedException()
            CHARACTERISTIC_WRITE_FAILED -> CharacteristicWriteFailedException()
            CHARACTERISTIC_READ_FAILED -> CharacteristicReadFailedException()
            CMD_ENCRYPT -> EncryptingException()
            CMD_UNKNOWN -> UnknownCMDException()
            CMD_DEVICE_NOT_RESPONDING -> DeviceNotRespondingException()
            CMD_LENGTH -> CMDLengthException()
            NOT_ENCRYPTED -> NotEncryptedException()
            UNKNOWN_TAG -> UnknownTagException()
            else -> MobileAppException()
        }

        // These three assignments run for every code, including the fallback, so any values a
        // subclass sets itself are replaced by the caller's.
        exception.inputFieldInlineError = isInlineError
        // The raw code string is kept, so callers can tell apart codes that share the base
        // MobileAppException class, such as TOO_LONG and BAD_PARAM.
        exception.fault = fault
        exception.userMessage = message

        return exception
    }


    // exception type constants

    companion object {
        /**
         * Each constant's value equals its name, so the fault stored on an exception reads the
         * same as the constant that produced it, and two constants must never share a value or the
         * first matching when branch would win.
         */
        const val NAME_TOO_LONG = "NAME_TOO_LONG"
        const val TOO_LONG = "TOO_LONG"
        const val EMPTY_NAME = "EMPTY_NAME"
        const val PASSWORD_CONTAINS_ZERO = "PASSWORD_CONTAINS_ZERO"
        const val EMPTY_PASSWORD = "EMPTY_PASSWORD"
        const val PASSWORD_TOO_LONG = "PASSWORD_TOO_LONG"
        const val TOO_SHORT = "TOO_SHORT"
        const val NOT_LOGGEDIN = "NOT_LOGGEDIN"
        const val BAD_PARAM = "BAD_PARAM"
        const val UNKNOWN_WIEGAND_TYPE = "UNKNOWN_WIEGAND_TYPE"
        const val UNKNOWN_POWER = "UNKNOWN_POWER"
        const val UNKNOWN_TAG = "UNKNOWN_TAG"
        const val SERVICE_NOT_FOUND = "SERVICE_NOT_FOUND"
        const val CHARACTERISTIC_NOT_FOUND = "CHARACTERISTIC_NOT_FOUND"
        const val NOT_CONNECTED= "NOT_CONNECTED"
        const val CHARACTERISTIC_WRITE_FAILED = "CHARACTERISTIC_WRITE_FAILED"
        const val CHARACTERISTIC_READ_FAILED = "CHARACTERISTIC_READ_FAILED"
        const val MTU_CHANGED_FAILED = "MTU_CHANGED_FAILED"
        const val CMD_ENCRYPT = "CMD_ENCRYPT"
        const val CMD_UNKNOWN = "CMD_UNKNOWN"
        const val CMD_DEVICE_NOT_RESPONDING = "CMD_DEVICE_NOT_RESPONDING"
        const val CMD_LENGTH = "CMD_LENGTH"
        const val NOT_ENCRYPTED = "NOT_ENCRYPTED"
    }

}
