/*
 * Declares one generic call that runs a body and returns its result.
 */
package hu.belnenia.cvframeworklibrary.repository

interface ICvRepository {

    fun <T> execute(body: () -> T): T

}
