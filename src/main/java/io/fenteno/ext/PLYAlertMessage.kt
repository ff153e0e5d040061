/*
 * The alerts the SDK can raise, each fixing its dialog text when it is made. Those that hold an
 * error fall back to a set text when the error or its message is null. InAppOptionChangedSuccess
 * names the change date when one is given.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError

/**
 * An alert and the text its dialog shows.
 */
sealed class PLYAlertMessage(val text: String) {
    object InAppSuccess : PLYAlertMessage("Thank you, your purchase is complete.")
    object InAppSuccessUnauthentified : PLYAlertMessage("Your purchase is complete. Log in to use it on your other devices.")
    object InAppRestorationSuccess : PLYAlertMessage("Your purchases have been restored.")
    class InAppOptionChangedSuccess(date: String?) :
        PLYAlertMessage(date?.let { "Your plan will change on $it." } ?: "Your plan change is confirmed.")
    class InAppError(val error: PLYError?) : PLYAlertMessage(error?.message ?: "An error occurred.")
    class InAppRestorationError(val error: PLYError?) :
        PLYAlertMessage(error?.message ?: "Your purchases could not be restored.")
}
