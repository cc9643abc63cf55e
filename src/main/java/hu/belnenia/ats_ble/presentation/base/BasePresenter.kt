package hu.belnenia.ats_ble.presentation.base

import hu.belnenia.ats_ble.R
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.presentation.base.CvPresenter

open class BasePresenter : CvPresenter(), IBasePresenter {


    /**
     * EN:
     * if an error occures, the presenter recieves this exception and the screen hides the loader
     * and shows up an info message to the user
     *
     * @param exp the occured exception
     *
     * HU:
     * ha hibát kap, ezt az exceptiont kapja meg a prezenter, a screenen pedig elrejti a loadert és
     * felugrik egy info üzenet a usernek
     *
     * @param exp paraméterként kapott exception
     */
    override fun onEventMainThread(exp: MobileAppException) {
        super.onEventMainThread(exp)

        screen?.apply {
            // The loader is hidden for every exception before any message is chosen.
            hideLoader()

            // A null or empty user message falls back to the generic error text.
            if (exp.userMessage.isNullOrEmpty()) {
                screen?.apply {
                    showMessage(context.getString(R.string.error_general))
                }
            } else {
                // Inline input-field errors get no snackbar, because the screen shows them next to
                // the field.
                if (!exp.inputFieldInlineError) {
                    exp.userMessage?.let {
                        screen?.apply {
                            showMessage(it)
                        }
                    }
                }
            }
        }
    }

}
