/*
 * Adds no members; BackendExceptionBuilder creates it for the UNAUTHORIZED fault code.
 */
package hu.belnenia.cvframeworklibrary.communication.exception

class UnauthorizedException : MobileAppException()
