/*
 * Stand-in for the device's billing service, which can't be had here. It answers unpaid: a product
 * is bought, and owned for a restore, only once a test's own call to markPaid has paid for it.
 */
package io.fenteno.billing

import android.app.Activity

object PLYBilling {
    private val paid = mutableSetOf<String>()

    fun markPaid(storeProductId: String) {
        paid.add(storeProductId)
    }

    /** True when the purchase went through. */
    fun purchase(activity: Activity, storeProductId: String?): Boolean = storeProductId in paid

    fun ownedProducts(): Set<String> = paid.toSet()

    fun reset() {
        paid.clear()
    }
}
