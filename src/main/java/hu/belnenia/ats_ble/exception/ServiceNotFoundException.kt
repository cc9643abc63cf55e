/*
 * Declares an empty MobileAppException subclass, recognised only by its type.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class ServiceNotFoundException : MobileAppException()
