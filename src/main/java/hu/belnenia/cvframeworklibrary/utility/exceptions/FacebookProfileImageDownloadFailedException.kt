package hu.belnenia.cvframeworklibrary.utility.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

/**
 * Communication exception - Downloading the facebook profile image failed
 */
class FacebookProfileImageDownloadFailedException : MobileAppException()
