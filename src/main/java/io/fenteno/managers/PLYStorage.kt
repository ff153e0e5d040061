/*
 * One instance lives in PLYManager.storage; userLogin, configure and getInternalUserSubscriptions
 * fill its fields.
 */
package io.fenteno.managers

import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription

/**
 * What the SDK keeps of the user and the app.
 */
class PLYStorage {
    var vendorUserId: String? = null
    var products: List<PLYProduct> = emptyList()
    var subscriptions: List<PLYSubscription> = emptyList()
}
