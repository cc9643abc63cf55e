/*
 * Marks the splash presenter as a framework presenter, adding no members.
 */
package hu.belnenia.ats_ble.presentation.splash

import hu.belnenia.cvframeworklibrary.presentation.base.ICvPresenter

interface ISplashPresenter : ICvPresenter
