package hu.belnenia.cvframeworklibrary.utility.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

/**
 * Communication exception - Facebook login failed
 */
class FacebookLoginFailedException : MobileAppException()
