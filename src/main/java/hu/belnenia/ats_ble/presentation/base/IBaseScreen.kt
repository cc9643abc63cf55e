/*
 * Marker interface that lets app screens be typed apart from the framework's.
 */
package hu.belnenia.ats_ble.presentation.base

import hu.belnenia.cvframeworklibrary.presentation.base.ICvScreen

interface IBaseScreen : ICvScreen {
}
