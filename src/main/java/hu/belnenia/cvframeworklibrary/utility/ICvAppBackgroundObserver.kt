/*
 * Callback that CvLifecycleObserver calls on each registered listener at ON_STOP.
 */
package hu.belnenia.cvframeworklibrary.utility

interface ICvAppBackgroundObserver {
    fun onMoveToBackground()
}
