/*
 * Stand-in for the SDK's backend, a server that can't be had here: an in-memory store of what the
 * console publishes for an API key (products, presentations), of the users' subscriptions and of
 * the events sent. Only the example's or a test's own calls put anything in it.
 */
package io.fenteno.backend

import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription

object PLYBackend {
    private val products = mutableMapOf<String, List<PLYProduct>>()
    private val presentations = mutableMapOf<String, List<PLYInternalPresentation>>()
    private val subscriptions = mutableMapOf<String, MutableList<PLYSubscription>>()
    val events = mutableListOf<PLYEvent>()

    fun publish(apiKey: String, products: List<PLYProduct>, presentations: List<PLYInternalPresentation>) {
        this.products[apiKey] = products
        this.presentations[apiKey] = presentations
    }

    /** Unknown API keys are refused. */
    fun products(apiKey: String?): List<PLYProduct> =
        products[apiKey] ?: throw PLYError.CloudServicePermissionDenied

    fun presentation(apiKey: String?, presentationId: String?, placementId: String?): PLYInternalPresentation {
        val published = presentations[apiKey] ?: throw PLYError.CloudServicePermissionDenied
        return published.firstOrNull { presentationId != null && it.vendorId == presentationId }
            ?: published.firstOrNull { placementId != null && it.placementVendorId == placementId }
            ?: throw PLYError.Application("Presentation ${presentationId ?: placementId} not found")
    }

    fun subscriptions(userId: String): List<PLYSubscription> = subscriptions[userId].orEmpty().toList()

    fun addSubscription(userId: String, subscription: PLYSubscription) {
        subscriptions.getOrPut(userId) { mutableListOf() }.add(subscription)
    }

    fun sendEvent(event: PLYEvent) {
        events.add(event)
    }

    fun clear() {
        products.clear()
        presentations.clear()
        subscriptions.clear()
        events.clear()
    }
}
