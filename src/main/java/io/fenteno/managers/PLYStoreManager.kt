/*
 * Keeps the current purchase State in a StateFlow and passes purchases and restores on to
 * PLYBilling.
 */
package io.fenteno.managers

import android.app.Activity
import io.fenteno.billing.PLYBilling
import io.fenteno.ext.State
import io.fenteno.models.PLYStoreType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The purchase state and this device's store.
 */
object PLYStoreManager {
    /**
     * Private, so only updateState changes the state; state is its read-only view.
     */
    private val _state = MutableStateFlow<State>(State.Empty)
    val state: StateFlow<State> = _state.asStateFlow()
    val storeType = PLYStoreType.GOOGLE_PLAY
    var contentId: String? = null

    fun updateState(state: State) {
        // A value equal to the current one is not emitted again.
        _state.value = state
    }

    /** Puts the state back to Empty for the next purchase. */
    fun readyToPurchase() {
        updateState(State.Empty)
    }

    fun purchase(activity: Activity, storeProductId: String?): Boolean = PLYBilling.purchase(activity, storeProductId)

    /** The store product ids this user owns. */
    fun restore(): Set<String> = PLYBilling.ownedProducts()
}
