/*
 * Turns a fault code string into a MobileAppException subclass, then stamps it with that code, a
 * user message and an inline-error flag. The shorter overload delegates to the full one, and each
 * call returns a new exception that is not thrown here.
 */
package hu.belnenia.cvframeworklibrary.interactor

import hu.belnenia.cvframeworklibrary.communication.exception.BadRequestException
import hu.belnenia.cvframeworklibrary.communication.exception.DeprecatedVersionException
import hu.belnenia.cvframeworklibrary.communication.exception.ForbiddenException
import hu.belnenia.cvframeworklibrary.communication.exception.JsonParseException
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.communication.exception.NoInternetConnectionException
import hu.belnenia.cvframeworklibrary.communication.exception.NotFoundException
import hu.belnenia.cvframeworklibrary.communication.exception.UnauthorizedException

class BackendExceptionBuilder {

    /**
     * REQUEST_ERROR and BAD_BASE_URL have no branch in build, so they yield a plain
     * MobileAppException.
     */
    companion object {
        const val JSON_PARSE = "JSON_PARSE"
        const val UNAUTHORIZED = "UNAUTHORIZED"
        const val BAD_REQUEST = "BAD_REQUEST"
        const val FORBIDDEN = "FORBIDDEN"
        const val NO_INTERNET_CONNECTION = "NO_INTERNET_CONNECTION"
        const val NOT_FOUND = "NOT_FOUND"
        const val REQUEST_ERROR = "REQUEST_ERROR"
        const val BAD_BASE_URL = "BAD_BASE_URL"
        const val NO_INTERNET_CONNECTION_REQUEST = "NO_INTERNET_CONNECTION_REQUEST"
        const val NOT_SUPPORTED_VERSION = "NOT_SUPPORTED_VERSION"
    }

    fun build(fault: String, isInlineError: Boolean = false): MobileAppException {
        // Passes an empty message, so userMessage is set to "".
        return build(fault, "", isInlineError)
    }

    fun build(fault: String, message: String, isInlineError: Boolean = false): MobileAppException {
        var e: MobileAppException
        // Matching is exact and case-sensitive: "not_found" falls to the else branch.
        when (fault) {
            JSON_PARSE -> e = JsonParseException()
            UNAUTHORIZED -> e = UnauthorizedException()
            BAD_REQUEST -> e = BadRequestException()
            FORBIDDEN -> e = ForbiddenException()
            NO_INTERNET_CONNECTION -> e = NoInternetConnectionException()
            NOT_FOUND -> e = NotFoundException()
            // Shares a type with NO_INTERNET_CONNECTION; only the fault property set below tells
            // the two apart.
            NO_INTERNET_CONNECTION_REQUEST -> e = NoInternetConnectionException()
            NOT_SUPPORTED_VERSION -> e = DeprecatedVersionException()
            else -> e = MobileAppException()
        }
        e.apply {
            inputFieldInlineError = isInlineError
            // this. is needed because inside apply the fault parameter shadows the receiver's
            // property.
            this.fault = fault
            userMessage = message
        }
        return e
    }
}
