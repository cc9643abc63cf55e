package hu.belnenia.cvframeworklibrary.presentation.component

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * Tells the user that this version is no longer supported; its button opens the store page of
 * packageName. Only a debug build may dismiss it without updating.
 */
class DeprecatedVersionDialog(
    context: Context,
    title: String,
    message: String,
    buttonText: String,
    private val packageName: String,
    isAppInDebugMode: Boolean
) : AlertDialog(context) {

    init {
        setTitle(title)
        setMessage(message)
        // Outside touches and the back key close the dialog only in a debug build.
        setCancelable(isAppInDebugMode)
        setButton(DialogInterface.BUTTON_POSITIVE, buttonText) { _, _ -> openStorePage() }
    }

    private fun openStorePage() {
        try {
            // The market scheme needs a store app; without one, ActivityNotFoundException falls
            // back to the web page.
            context.startActivity(storeIntent("market://details?id=$packageName"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(storeIntent("https://play.google.com/store/apps/details?id=$packageName"))
        }
    }

    /**
     * NEW_TASK lets startActivity work when the dialog's context is not an Activity.
     */
    private fun storeIntent(uri: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
