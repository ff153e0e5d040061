/*
 * The app-facing entry point: it holds the API key, the alert listener and the running mode, and
 * it reaches into PLYManager's storage for login.
 */
package io.fenteno.ext

import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import kotlinx.coroutines.flow.Flow

object Fenteno {
    var apiKey: String? = null
    var uiListener: UIListener? = null
    var runningMode: PLYRunningMode = PLYRunningMode.full

    val purchaseState: Flow<State>
        get() = PLYStoreManager.state

    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    fun userLogin(vendorUserId: String) {
        PLYManager.storage.vendorUserId = vendorUserId
    }
}
