/*
 * How much of the purchase flow the SDK runs itself. Only full and transactionOnly let it validate
 * transactions.
 */
package io.fenteno.ext

enum class PLYRunningMode {
    full,
    transactionOnly,
    /** The app handles every transaction itself. */
    observer;

    /**
     * True when the SDK validates transactions; otherwise, with informInterceptor, logs that the
     * app must take purchases through its interceptor.
     */
    fun checkCanValidateTransaction(informInterceptor: Boolean = true): Boolean {
        // observer is the only mode for which this gives false.
        val canValidate = this == full || this == transactionOnly
        if (!canValidate && informInterceptor) {
            PLYLogger.i("Running mode $name: transactions must be handled through the purchase interceptor")
        }
        return canValidate
    }
}
