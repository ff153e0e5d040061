/*
 * The purchase states that PLYStoreManager holds and Fenteno.purchaseState exposes.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * Purchase states. Plain classes, so that two equal states in a row both reach collectors.
 */
sealed class State {
    /**
     * Empty and AlreadyPurchased are single objects, so setting one of them again while it is
     * already the state is not passed on to collectors.
     */
    object Empty : State()
    object AlreadyPurchased : State()
    class PurchaseComplete(val plan: PLYPlan?) : State()
    class PurchaseDeferred(val planVendorId: String?) : State()
    class RestorationComplete(val plan: PLYPlan?, val isSilent: Boolean?) : State()
    class Error(val error: PLYError?) : State()
    class ConsumedError(val message: String?) : State()
    class RestorationFailed(val error: PLYError?, val isSilent: Boolean?) : State()
    class RestorationNoProducts(val isSilent: Boolean?) : State()
    class PurchaseFailed(val error: PLYError?) : State()
}
