/*
 * Callback that CvLifecycleObserver calls on each registered listener at ON_START.
 */
package hu.belnenia.cvframeworklibrary.utility

interface ICvAppForegroundObserver{
    fun onMoveToForeground()
}
