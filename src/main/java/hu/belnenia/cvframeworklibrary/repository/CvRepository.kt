/*
 * Runs caller-supplied database work only off the main thread, and passes every body through one
 * class-wide lock that all instances share.
 */
package hu.belnenia.cvframeworklibrary.repository

import android.content.Context
import android.os.Looper

import hu.belnenia.cvframeworklibrary.repository.exceptions.DatabaseOperationOnMainThreadException

import org.koin.core.KoinComponent
import org.koin.core.inject

open class CvRepository : ICvRepository, KoinComponent {

    companion object {
        const val lock = ""
    }

    val context: Context by inject()

    override fun <T> execute(body: () -> T): T {
        // Calls from the main thread throw before the lock is taken, so the body never runs there.
        if (Looper.myLooper() == Looper.getMainLooper()) throw DatabaseOperationOnMainThreadException()
        return synchronized(lock) {
            body()
        }
    }
}
