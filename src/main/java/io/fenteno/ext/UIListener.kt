/*
 * A hook for apps that show the SDK's alerts in their own UI.
 */
package io.fenteno.ext

/**
 * Set on Fenteno by an app that shows the SDK's alerts itself; it runs action, when given, once
 * its alert is dismissed.
 */
interface UIListener {
    fun onAlert(alert: PLYAlertMessage, action: (() -> Unit)?)
}
