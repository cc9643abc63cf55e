package hu.belnenia.cvframeworklibrary.utility.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

/**
 * Communication exception - User canceled the facebook login
 */
class FacebookLoginCanceledException : MobileAppException()
