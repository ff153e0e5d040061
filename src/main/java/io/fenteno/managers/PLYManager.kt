/*
 * Holds the user and app data and carries out configuration, purchases and restores. configure
 * loads the products into storage, and purchase and restorePurchases look plans up in those
 * products, so both depend on configure having succeeded. Each purchase or restore ends by setting
 * a state on PLYStoreManager. Subscriptions are filed by user id, which is "anonymous" until
 * userLogin sets one.
 */
package io.fenteno.managers

import android.app.Activity
import android.content.Context
import io.fenteno.backend.PLYBackend
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData

object PLYManager {
    private const val ANONYMOUS_USER = "anonymous"

    var storage = PLYStorage()
    internal var context: Context? = null
    internal var configured = false

    private val userId: String
        get() = storage.vendorUserId ?: ANONYMOUS_USER

    fun setContext(context: Context) {
        this.context = context
    }

    /** Loads the app's products; the backend refuses an unknown API key. */
    fun configure() {
        // Only PLYError is caught; any other exception leaves configured as it was and propagates.
        configured = try {
            storage.products = PLYBackend.products(Fenteno.apiKey)
            true
        } catch (e: PLYError) {
            PLYLogger.e("Configuration failed: ${e.message}", e)
            false
        }
    }

    /** (true, null) once configured with a context, else false and the name of what is missing. */
    fun isConfigured(): Pair<Boolean, String?> = when {
        // The context is checked first, so when neither is set the missing part is reported as
        // "Context".
        context == null -> Pair(false, "Context")
        !configured -> Pair(false, "API key")
        else -> Pair(true, null)
    }

    suspend fun getInternalUserSubscriptions(): List<PLYSubscription> {
        storage.subscriptions = PLYBackend.subscriptions(userId)
        return storage.subscriptions
    }

    /**
     * Matches by plan id, not vendorId, and returns the first product that lists the plan.
     */
    fun productForPlan(plan: PLYPlan): PLYProduct? =
        storage.products.find { product -> product.plans.any { it.id == plan.id } }

    /** Unpaid ends in a cancelled payment; paid is recorded by the backend as a subscription. */
    fun purchase(activity: Activity, plan: PLYPlan) {
        val product = productForPlan(plan)
        if (product == null) {
            PLYStoreManager.updateState(State.Error(PLYError.ProductNotFound))
        } else if (!PLYStoreManager.purchase(activity, plan.store_product_id)) {
            PLYStoreManager.updateState(State.Error(PLYError.PaymentCancelled))
        } else {
            PLYBackend.addSubscription(userId, PLYSubscription(PLYSubscriptionData(PLYStoreManager.storeType), plan, product))
            PLYStoreManager.updateState(State.PurchaseComplete(plan))
        }
    }

    fun restorePurchases(isSilent: Boolean) {
        val owned = PLYStoreManager.restore()
        // Takes the first plan, in product order and then plan order, that the store reports as
        // owned; a plan without a store id never matches. For example, owned {"premium.yearly"}
        // picks the yearly plan.
        val plan = storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id in owned }
        PLYStoreManager.updateState(
            if (plan != null) State.RestorationComplete(plan, isSilent) else State.RestorationNoProducts(isSilent)
        )
    }
}
