/*
 * Analytics events, each named by its backend event name. Every event copies the companion's
 * selected plan and carousel list when it is built, so changing those later does not alter events
 * already made.
 */
package io.fenteno.ext

import io.fenteno.models.PLYEventPropertyCarousel

/**
 * An analytics event. The selected plan and the carousels' pages are taken when it is made.
 */
sealed class PLYEvent(val name: String) {
    val selectedPlanVendorId: String? = selectedPlan
    /**
     * toList copies the shared mutable list, so an event keeps the carousels as they were when it
     * was created.
     */
    val carouselProperties: List<PLYEventPropertyCarousel> = carousels.toList()

    class ReceiptValidated(val planVendorId: String?) : PLYEvent("RECEIPT_VALIDATED")
    class PurchaseCancelled : PLYEvent("PURCHASE_CANCELLED")
    class StoreProductFetchFailed(val message: String?) : PLYEvent("STORE_PRODUCT_FETCH_FAILED")
    class PresentationClosed : PLYEvent("PRESENTATION_CLOSED")
    class RestoreStarted : PLYEvent("RESTORE_STARTED")
    class PurchaseTapped : PLYEvent("PURCHASE_TAPPED")
    class PurchaseCancelledByApp(val planVendorId: String?) : PLYEvent("PURCHASE_CANCELLED_BY_APP")
    class PlacementOpened(val id: String) : PLYEvent("PLACEMENT_OPENED")
    class PresentationOpened(val id: String) : PLYEvent("PRESENTATION_OPENED")
    class CarouselSlideSwiped(val slide: Int) : PLYEvent("CAROUSEL_SLIDE_SWIPED")

    companion object {
        private var selectedPlan: String? = null
        val carousels = mutableListOf<PLYEventPropertyCarousel>()

        // Only events made after this call see the new plan.
        fun setSelectedPlan(planVendorId: String?) {
            selectedPlan = planVendorId
        }
    }
}
