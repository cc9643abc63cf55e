/*
 * Splash presenter with no behaviour of its own beyond the framework base.
 */
package hu.belnenia.ats_ble.presentation.splash

import hu.belnenia.cvframeworklibrary.presentation.base.CvPresenter

class SplashPresenter : CvPresenter(), ISplashPresenter
