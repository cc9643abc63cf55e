package hu.belnenia.cvframeworklibrary.utility.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

/**
 * Communication exception - User has logged in via facebook, but there's no account associated
 * with the facebook credentials
 */
class FacebookAccountNotRegisteredException : MobileAppException()
