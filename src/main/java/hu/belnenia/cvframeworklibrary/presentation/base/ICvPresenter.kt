/*
 * Contract for presenters that attach to a screen, detach from it, and keep a pending message.
 */
package hu.belnenia.cvframeworklibrary.presentation.base

interface ICvPresenter {

    var messageToShow: String?

    fun attachScreen(cvScreen: ICvScreen, isAppCameFromBackground: Boolean = false)
    fun detachScreen()
}
