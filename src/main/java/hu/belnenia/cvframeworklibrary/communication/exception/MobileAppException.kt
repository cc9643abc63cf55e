package hu.belnenia.cvframeworklibrary.communication.exception

/**
 * Base of every typed error of the app and the framework: thrown by the builders and posted on the
 * EventBus, where the presenters show userMessage (inline when inputFieldInlineError is set).
 */
open class MobileAppException : RuntimeException() {
    var fault: String? = null
    var userMessage: String? = null
    var technicalMessage: String? = null
    /**
     * Defaults to false, so an error is shown inline only when the thrower sets this.
     */
    var inputFieldInlineError: Boolean = false
}
