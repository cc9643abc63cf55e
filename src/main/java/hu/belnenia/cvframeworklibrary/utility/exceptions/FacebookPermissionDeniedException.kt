package hu.belnenia.cvframeworklibrary.utility.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

/**
 * Communication exception - Permission denied to use the facebook profile image
 */
class FacebookPermissionDeniedException : MobileAppException()
