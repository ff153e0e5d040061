/*
 * A singleton that coordinates the presentation screens. It keeps a list of registered listeners
 * and treats the first one as the current screen. It sends each presentation action either to an
 * app-supplied interceptor or to its own handlers. processAction is the entry point;
 * continueAction then dispatches each action kind, mostly to the first listener. The suspend
 * helpers that change views switch to the main thread and share one mutex. Between calls it holds
 * planToBuy, purchaseResult and viewWithAction.
 */
package io.fenteno.views.template

import android.app.Activity
import android.net.Uri
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PLYViewController {
    /**
     * Callbacks each screen implements. Most calls reach only the first registered listener.
     * hideProgress and selfClose with closeAll reach every listener.
     */
    interface Listener {
        val activity: Activity?
        fun onOpenWebView(title: String?, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPdfFile(title: String?, url: String)
        fun onRefresh()
        fun onDisplayError(alert: PLYAlertMessage)
        fun onPurchase(plan: PLYPlan)
        fun onRestore()
        fun onOpenPresentation(presentation: String?)
        fun onOpenPlacement(placement: String?)
        fun onOpenPromoCode()
        fun hideProgress()
        fun properties(): PresentationProperties?
        fun presentation(): PLYInternalPresentation?
        fun selfClose()
        fun restoreState()
        fun onDefaultPlanLabelDisplayed()
        fun onContainersLoaded()
    }

    /**
     * Shared by the three apply suspend functions so their changes to the current properties don't
     * interleave. Kotlin's Mutex is not reentrant, so taking it again inside one of these blocks
     * would suspend forever.
     */
    val mutex = Mutex()
    /**
     * Re-evaluated on every read. It is null when no listener is registered or the first one
     * returns null, and then every current?. call in this object does nothing.
     */
    val current: PresentationProperties?
        get() = listeners.firstOrNull()?.properties()
    /**
     * Insertion order matters: index 0 is what current, currentActivity and the single-target
     * callbacks use.
     */
    internal val listeners = mutableListOf<Listener>()
    var planToBuy: PLYPlan? = null
    var purchaseResult: PLYProductViewResult? = null
    /**
     * A view with a pending action, paired with the state to restore on it. resetToNormalState
     * consumes it and clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    internal val currentActivity: Activity?
        get() = listeners.firstOrNull()?.activity

    /**
     * When set, every processAction call goes through it instead of running the action directly.
     * The SDK acts only once the handler calls onProcessAction with true.
     */
    var paywallActionHandler: (
        (
        info: PLYPresentationInfo,
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        onProcessAction: (Boolean) -> Unit,
    ) -> Unit
    )? = null
    var defaultCallbackResultHandler: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? =
        null

    /**
     * Hops to the main thread before locking, so the properties are touched from the UI thread
     * only.
     */
    suspend fun applyDimensionsConstraints() = withContext(Dispatchers.Main) {
        mutex.withLock {
            current?.applyDimensionsConstraints()
        }
    }

    suspend fun applySelectedForPlan(
        stateComponent: Component?,
        planVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Main) {
        // A null id returns before taking the lock, so nothing is selected or reset.
        if (planVendorId == null) return@withContext

        mutex.withLock {
            current?.applySelectedForPlan(stateComponent, planVendorId, reset)
        }
    }

    suspend fun applySelectedForPresentation(
        stateComponent: Component?,
        presentationVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Main) {
        if (presentationVendorId == null) return@withContext

        mutex.withLock {
            current?.applySelectedForPresentation(stateComponent, presentationVendorId, reset)
        }

    }

    fun addContainer(
        container: ContainerView<*>
    ) {
        current?.addContainer(container)
    }

    /**
     * Duplicates are rejected by equals, so one removeListener call undoes a registration.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Routed through processAction rather than calling selfClose, so an interceptor can veto or
     * take over the close.
     */
    internal fun close(closeAll: Boolean = false) {
        processAction(
            PLYPresentationAction.CLOSE,
            PLYPresentationActionParameters(closeAll = closeAll)
        )
    }

    internal fun continueAction(
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters
    ) {
        when (action) {
            PLYPresentationAction.CLOSE -> selfClose(parameters.closeAll)
            PLYPresentationAction.LOGIN -> {
                // The app reported a login. The screen refreshes only if the SDK is no longer
                // anonymous; otherwise it only logs.
                if (Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                } else {
                    listeners.firstOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.NAVIGATE -> navigate(parameters.title, parameters.url)
            PLYPresentationAction.PURCHASE -> {
                val plan = parameters.plan
                // Purchasing needs a plan and a running mode that validates transactions.
                // Otherwise the views return to normal state so the tapped control doesn't stay in
                // its action state.
                if (plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onPurchase(plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                if (Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onRestore()
                } else {
                    resetToNormalState()
                }
            }
            PLYPresentationAction.OPEN_PLACEMENT -> {
                openPlacement(parameters.placement)
            }
            PLYPresentationAction.OPEN_PRESENTATION -> {
                openPresentation(parameters.presentation)
            }
            PLYPresentationAction.PROMO_CODE -> {
                listeners.firstOrNull()?.onOpenPromoCode()
            }
            else -> { /* Unhandled action*/
            }
        }
    }

    /**
     * Searches the plans of all stored products for a vendor id, using the selected plan when none
     * is given. Example: vendorId null, selectedPlanId "monthly": the first plan with vendorId
     * "monthly" is tagged on events, PurchaseTapped is sent, and the plan is returned. If none
     * matches, the first listener shows ProductNotFound and the result is null.
     */
    internal fun getPlanToPurchase(vendorId: String?): PLYPlan? {
        // Falls back to the currently selected plan
        val planVendorId = vendorId ?: current?.selectedPlanId

        val products = PLYManager.storage.products
        val availablePlans = mutableListOf<PLYPlan>()
        products.forEach { product ->
            availablePlans.addAll(product.plans)
        }

        val planToPurchase = availablePlans.find { it.vendorId == planVendorId }

        return if (planToPurchase != null) {
            // Record selected plan in event
            PLYEvent.setSelectedPlan(planToPurchase.vendorId)
            PLYEventManager.newEvent(
                PLYEvent.PurchaseTapped()
            )
            planToPurchase
        } else {
            listeners.firstOrNull()?.onDisplayError(
                PLYAlertMessage.InAppError(
                    PLYError.ProductNotFound
                )
            )
            null
        }

    }

    internal fun hideProgress() {
        // Unlike most callbacks, this reaches every listener, so no stacked screen keeps a
        // spinner.
        listeners.forEach { it.hideProgress()}
    }

    fun isCurrent(listener: Listener): Boolean {
        // Compares by equals with the first listener only; it returns false when the list is
        // empty.
        return listeners.firstOrNull() == listener
    }

    fun onContainersLoaded() {
        listeners.firstOrNull()?.onContainersLoaded()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.firstOrNull()?.onDefaultPlanLabelDisplayed()
    }

    /**
     * Routes an action through paywallActionHandler when one is set. The callback's flag tells
     * whether the SDK proceeds: true hands the action back to the SDK, false means the app handled
     * it. With required = true the SDK never runs the action itself and only logs it.
     */
    fun processAction(
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        required: Boolean = false
    ) {
        // Copying the mutable property into a local lets Kotlin smart-cast it to non-null for the
        // call.
        val interceptor = paywallActionHandler
        if (interceptor != null) {
            // handle callback in developer hands
            interceptor(
                PLYPresentationInfo(
                    currentActivity,
                    PLYStoreManager.contentId,
                    current?.presentation?.vendorId,
                    current?.presentation?.placementVendorId,
                    current?.presentation?.audienceVendorId,
                    current?.presentation?.abTestVendorId,
                    current?.presentation?.abTestVariantVendorId
                ),
                action,
                parameters
            ) { proceed ->
                if (proceed) {
                    if (required) {
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    } else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }
                } else {
                    // When the app handles a purchase itself in a mode that validates
                    // transactions, a PurchaseCancelledByApp event is recorded with the plan's
                    // vendor id, which may be null.
                    if (action == PLYPresentationAction.PURCHASE && Fenteno.runningMode.checkCanValidateTransaction(
                            informInterceptor = false
                        )
                    ) {
                        PLYEventManager.newEvent(
                            PLYEvent.PurchaseCancelledByApp(
                                parameters.plan?.vendorId
                            )
                        )
                    }
                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    // Clears the loading state on all screens, since the SDK will not finish this
                    // action.
                    hideProgress()
                }
            }
            // Logged right after the handoff. It can come before the callback's own logs if the
            // handler answers later.
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } else {
            // No interceptor: a required action is only logged, and any other action runs at once.
            if (required) {
                PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
            } else {
                PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
                continueAction(action, parameters)
            }
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun resetToNormalState() {
        // With a tracked view, it first forces normal state and then applies the saved state, so
        // the saved state is set last. Without one, every container of the current presentation
        // goes back to normal.
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            viewWithAction = null
        } ?: run {
            current?.containers?.forEach { container ->
                container.updateState(ComponentState.normal)
            }
        }
    }

    suspend fun restoreState() {
        current?.restoreState()
    }

    internal fun selfClose(closeAll: Boolean) {
        if (closeAll) {
            // Iterates a reversed copy, so the last-added screen closes first. Listeners that call
            // removeListener during selfClose don't disturb the loop.
            listeners.toList().reversed().forEach { it.selfClose() } // Close from last to first
        } else {
            listeners.firstOrNull()?.selfClose()
        }
    }

    fun setupFocus() {
        current?.setupFocus()
    }

    fun updateAllLabels() {
        current?.containers?.forEach { container ->
            container.updateLabels()
        }
    }

    private fun navigate(title: String?, uri: Uri?) {
        // Checks run in order. A URI that starts with http and ends in PDF (any case) opens in the
        // PDF viewer, not the web view. Any other http or https URI opens the web view. Any other
        // non-null URI opens as a deep link, and null is ignored.
        if (uri?.toString()?.endsWith("pdf", true) == true) {
            listeners.firstOrNull()?.onOpenPdfFile(title, uri.toString())
        } else if( uri?.toString()?.startsWith("http") == true) {
            listeners.firstOrNull()?.onOpenWebView(title, uri.toString())
        } else if (uri != null) {
            listeners.firstOrNull()?.onOpenExternalDeepLink(uri.toString())
        }
    }

    private fun openPlacement(placementId: String?) {
        // A null placement returns before any event is logged or listener called.
        placementId ?: return
        PLYEventManager.newEvent(PLYEvent.PlacementOpened(placementId))
        listeners.firstOrNull()?.onOpenPlacement(placementId)
    }

    private fun openPresentation(presentationId: String?) {
        // Falls back to the selected presentation. If both are null, it returns with no event and
        // no callback.
        val presentationIdToOpen = presentationId ?: current?.selectedPresentationId ?: return
        PLYEventManager.newEvent(PLYEvent.PresentationOpened(presentationIdToOpen))
        listeners.firstOrNull()?.onOpenPresentation(presentationIdToOpen)
    }
}
