/*
 * Marks the splash screen as a base screen, adding no members.
 */
package hu.belnenia.ats_ble.presentation.splash

import hu.belnenia.ats_ble.presentation.base.IBaseScreen

interface ISplashActivity : IBaseScreen
