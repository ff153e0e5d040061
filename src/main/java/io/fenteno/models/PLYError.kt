/*
 * The errors are Throwables, so they can be thrown and caught as well as carried in states and
 * alerts. Most are single objects that callers can compare by identity. ValidationFailed and
 * Application make a new instance each time, and Application carries any message.
 */
package io.fenteno.models

/**
 * The errors the SDK reports, each with a readable message.
 */
sealed class PLYError(override var message: String?) : Throwable(message) {
    object PaymentCancelled : PLYError("The payment was cancelled.")
    object CloudServiceNetworkConnectionFailed : PLYError("The store could not be reached.")
    object CloudServicePermissionDenied : PLYError("The store refused access to its service.")
    object CloudServiceRevoked : PLYError("Access to the store's service was revoked.")
    object ProductNotFound : PLYError("This product could not be found.")
    object NoProductsToRestore : PLYError("There are no purchases to restore.")
    object StoreProductNotAvailable : PLYError("This product is not available in the store.")
    object AlreadyPremium : PLYError("You already own this plan.")
    class ValidationFailed : PLYError("The purchase could not be validated.")
    class Application(message: String?) : PLYError(message)
}
