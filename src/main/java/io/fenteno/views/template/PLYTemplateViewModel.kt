/*
 * Acts as the view model behind a paywall template. It registers itself as a PLYViewController
 * listener and turns that controller's callbacks into TemplateViewState values, which go out on a
 * shared flow that the view collects. When created, it resets the store state to Empty, waits one
 * second, then collects Fenteno.purchaseState. It maps each purchase or restoration outcome to an
 * alert, a close action or a progress reset, and skips any event whose current controller
 * presentation differs from its own viewProperties. Its work runs on the main dispatcher under one
 * supervisor job, and destroy cancels that job only while this instance is the current controller.
 */
package io.fenteno.views.template

import android.app.Activity
import android.content.Context

import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Serves both as the controller's listener and as its own coroutine scope, so each launch below is
 * tied to job.
 */
internal class PLYTemplateViewModel(private val context: Context): PLYViewController.Listener, CoroutineScope {

    /**
     * A supervisor job keeps one failed launched child from cancelling the others, such as the
     * long-running purchase-state collector. destroy cancels it.
     */
    private val job = SupervisorJob()
    /**
     * Has no replay and no buffer, so emit suspends until active collectors take the value, and a
     * value emitted while nothing collects is lost.
     */
    private val _state = MutableSharedFlow<TemplateViewState>()
    private val state = _state.asSharedFlow()

    /**
     * properties and presentation are set from outside and handed back to the controller through
     * the overrides below. viewProperties drives event filtering and presentation fetching.
     */
    var properties: PresentationProperties? = null
    var presentation: PLYInternalPresentation? = null
    var viewProperties: PLYPresentationViewProperties? = null

    init {
        // Registration happens at construction, and the only removal is in destroy.
        PLYViewController.addListener(this)

        launch {
            PLYStoreManager.updateState(State.Empty)
            // Purchase-state collection starts only after this delay, once the store state has
            // been set to Empty.
            delay(1000)

            // Listen to purchase state events
            Fenteno.purchaseState.collect { state ->
                onPurchaseStateChanged(state)
            }
        }
    }

    /**
     * Returns only the read-only view, so collectors cannot emit states themselves.
     */
    fun getState(): SharedFlow<TemplateViewState> {
        return state
    }

    private suspend fun onPurchaseStateChanged(state: State) {
        // The comparison is on nullable values, so when both sides are null the ids count as equal
        // and the event is handled. For example, with no current controller and no viewProperties,
        // null equals null and processing continues.
        if (PLYViewController.current?.presentation?.vendorId != viewProperties?.presentationId) {
            // Event not triggered by me
            return
        }
        when (state) {
            is State.PurchaseComplete -> {
                // The result and plan are stored on the controller before the alert, so they are
                // in place whatever the user does with the dialog.
                PLYViewController.purchaseResult = PLYProductViewResult.PURCHASED
                PLYViewController.planToBuy = state.plan
                // A known vendor user id picks the plain success message, and an anonymous user
                // gets the unauthenticated variant.
                val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppSuccess
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified
                }
                _state.emit(TemplateViewState.DisplayAlert(alertMessage) {
                    PLYViewController.close(true)
                })

            }
            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId))
                // Finds the product that owns planToBuy, then the stored subscription on any plan
                // of that product. If purchase never set planToBuy, or nothing matches,
                // subscription and date are null.
                val product = PLYManager.storage.products.find { it.plans.find { plan -> plan.id == PLYViewController.planToBuy?.id } != null }
                val subscription = product?.let { p ->
                    PLYManager.storage.subscriptions.find { s -> p.plans.map { plan -> plan.id }.contains(s.plan.id) }
                }

                // The renewal date is formatted with this view model's context and may be null,
                // and the alert is still shown in that case.
                val date = subscription?.data?.getFormattedRenewalDate(context)
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppOptionChangedSuccess(date = date)) {
                    PLYViewController.close(true)
                })
                // Progress is reset here only when Fenteno.uiListener is null; otherwise it is
                // left untouched.
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.RestorationComplete -> {
                // The result is recorded before the silent check, so a silent restoration still
                // updates purchaseResult and planToBuy while showing no alert.
                PLYViewController.purchaseResult = PLYProductViewResult.RESTORED
                PLYViewController.planToBuy = state.plan

                if (state.isSilent == true)
                    return
                val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppRestorationSuccess
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified
                }
                _state.emit(TemplateViewState.DisplayAlert(alertMessage) {
                    PLYViewController.close(true)
                })
            }
            is State.Error -> {
                // An alert is shown for any non-null error except a cancelled payment and the
                // three cloud service failures, which stay silent. A product not found has its
                // own alert below.
                if (state.error != null
                    && state.error != PLYError.PaymentCancelled
                    && state.error != PLYError.ProductNotFound
                    && !(state.error == PLYError.CloudServiceNetworkConnectionFailed ||
                            state.error == PLYError.CloudServicePermissionDenied ||
                            state.error == PLYError.CloudServiceRevoked)) {
                    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                }
                // A cancelled payment shows no alert and only sends the cancellation event.
                if (state.error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }
                if (state.error == PLYError.ProductNotFound) {
                    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                }
                // Unlike the other branches, this one resets progress whether or not a uiListener
                // is set.
                hideProgress()
            }
            is State.ConsumedError -> {
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(
                    PLYError.ValidationFailed().apply {
                        message = state.message
                    }
                )))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.AlreadyPurchased -> {
                hideProgress()
            }
            is State.RestorationFailed -> {
                if (state.isSilent == true)
                    return
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppRestorationError(state.error)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.RestorationNoProducts -> {
                if (state.isSilent == true) {
                    return
                }
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.PurchaseFailed -> {
                // Only a product the store reports as unavailable sends the fetch-failed event,
                // and every PurchaseFailed shows an alert.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            else -> {}
        }
    }


    /**
     * Returns false after emitting LoadFailure and then a closing alert when no API key is set, or
     * when configuration fails after one attempt. It returns true if the SDK was already
     * configured or the attempt succeeded.
     */
    suspend fun verifyConfiguration(): Boolean {
        // Ensure that SDK is configured
        if (Fenteno.apiKey.isNullOrBlank()) {
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set")), {
                PLYViewController.close()
            }))
            return false
        } else if (!PLYManager.isConfigured().first) {
            // The application context is passed so the manager does not hold the hosting activity.
            PLYManager.setContext(context.applicationContext)
            PLYManager.configure()

            if (!PLYManager.isConfigured().first) {
                _state.emit(TemplateViewState.LoadFailure)
                // The second value of isConfigured names what is missing and is placed into both
                // the log and the alert text.
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured().second} not found")
                _state.emit(TemplateViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured().second} not found")),
                    { PLYViewController.close() })
                )
                return false
            }
        }

        return true
    }

    /**
     * Only PLYError is caught. In that case it emits LoadFailure and a closing alert, then returns
     * null. Other exceptions reach the caller.
     */
    suspend fun getPresentation(developerId: String?, type: PLYPresentationDisplayMode): PLYInternalPresentation? {
        try {
            return PLYPresentationManager.getPresentation(viewProperties, type, developerId)
        } catch (e: PLYError) {
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("Error fetching presentation ${e.message}", e)
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(e), {
                PLYViewController.close()
            }))
        }
        return null
    }

    override fun properties(): PresentationProperties? {
        return properties
    }

    override fun presentation(): PLYInternalPresentation? {
        return presentation
    }

    /**
     * Resolved from the context on each read, so it is null when the context is not backed by an
     * activity.
     */
    override val activity: Activity?
        get() = context.getActivity()

    /**
     * Every launch runs on the main thread, which keeps controller state changes on one thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Checks run in this order: a subscription to the same store product, then a subscription to
     * the same product from another store, then a real purchase. Only the last path needs a
     * non-null activity.
     */
    internal fun purchase(activity: Activity?, plan: PLYPlan, onCancelled: (() -> Unit)? = null): Job {
        return launch {
            val subscriptions = try {
                // If the fresh fetch throws, the stored subscriptions are used so the duplicate
                // checks can still run.
                PLYManager.getInternalUserSubscriptions()
            } catch (e: Exception) {
                PLYManager.storage.subscriptions
            }
            val product = PLYManager.productForPlan(plan)
            val subscription =
                subscriptions.find { it.product.id == product?.id }
            val isSamePlanSubscription =
                subscriptions.find { it.plan.store_product_id == plan.store_product_id }

            // The match is on store_product_id. The product-level subscription found just above is
            // used only for the store comparison.
            if (isSamePlanSubscription != null) {
                PLYLogger.d("Plan already purchased ${isSamePlanSubscription.plan.vendorId}")
                _state.emit(TemplateViewState.DisplayAlert(
                    message = PLYAlertMessage.InAppError(PLYError.AlreadyPremium),
                    action = {
                        hideProgress()
                    }))
            } else if (subscription?.data?.storeType != null && subscription.data.storeType != PLYStoreManager.storeType) {
                // Not same store, display alert
                _state.emit(TemplateViewState.ConfirmPurchase(subscription.data.storeType.displayName, plan, onCancelled))
            } else if (activity != null) {
                // planToBuy is set before buying so the later PurchaseDeferred handling can find
                // the product and its renewal date.
                PLYViewController.planToBuy = plan
                PLYManager.purchase(activity, plan)
            } else {
                PLYLogger.e("No activity found as host of Fenteno paywall view")
            }
        }
    }

    /**
     * Listener callbacks are not suspending, so each one launches a coroutine to emit its state.
     */
    override fun restoreState() {
        launch {
            _state.emit(TemplateViewState.RestoreState)
        }
    }

    override fun hideProgress() {
        // Progress reset is delegated to the controller. This method changes no state of this view
        // model.
        PLYViewController.resetToNormalState()
    }

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenWebView(title, url))
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenPDF(title, url))
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(TemplateViewState.OpenExternalDeepLink(url))
        }
    }

    override fun onOpenPresentation(presentationVendorId: String?) {
        launch {
            _state.emit(TemplateViewState.OpenPresentation(presentationVendorId))
        }
    }

    override fun onOpenPlacement(placementVendorId: String?) {
        launch {
            _state.emit(TemplateViewState.OpenPlacement(placementVendorId))
        }
    }

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(TemplateViewState.DisplayAlert(alertMessage))
        }
    }

    override fun selfClose() {
        launch {
            // The store is marked ready to purchase before the view is told to close.
            PLYStoreManager.readyToPurchase()
            _state.emit(TemplateViewState.SelfClose)
        }
    }

    override fun onRestore() {
        // In preview mode no restoration runs, and only progress is reset.
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
        } else {
            PLYEventManager.newEvent(PLYEvent.RestoreStarted())
            PLYManager.restorePurchases(false)
        }
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(TemplateViewState.OpenPromoCode)
        }
    }

    override fun onContainersLoaded() {
        launch {
            _state.emit(TemplateViewState.Loaded)
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(TemplateViewState.DefaultPlanLoaded)
        }
    }

    /**
     * No purchase is made here. Outside preview it only emits Purchase for the collector to act
     * on.
     */
    override fun onPurchase(plan: PLYPlan) {
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
        } else {
            launch {
                _state.emit(TemplateViewState.Purchase(plan))
            }
        }
    }

    override fun onRefresh() {
        launch {
            _state.emit(TemplateViewState.RefreshPresentation)
        }
    }

    fun destroy() {
        // Clean-up runs only for the current controller, so a stale instance leaves the current
        // one's job and listener untouched.
        if (PLYViewController.isCurrent(this)) {
            // Removes cached presentations that match both the vendor id and the placement vendor
            // id. When properties is null, it matches entries where both ids are null.
            PLYPresentationManager.cachedPresentations.removeAll { it.vendorId == properties?.presentation?.vendorId && it.placementVendorId == properties?.presentation?.placementVendorId}
            PLYEventManager.newEvent(PLYEvent.PresentationClosed())
            PLYViewController.current?.onDestroy()
            // Cancelling the job also stops the purchase-state collection started in init.
            job.cancel()
            PLYViewController.removeListener(this)
        }
    }

}
