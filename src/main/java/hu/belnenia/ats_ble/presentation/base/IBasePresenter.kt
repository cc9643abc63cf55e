/*
 * Marker interface that lets app presenters be typed apart from the framework's.
 */
package hu.belnenia.ats_ble.presentation.base

import hu.belnenia.cvframeworklibrary.presentation.base.ICvPresenter

interface IBasePresenter : ICvPresenter {

}
