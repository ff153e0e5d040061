/*
 * A purchase record: the plan bought, its product and the store details.
 */
package io.fenteno.models

data class PLYSubscription(val data: PLYSubscriptionData, val plan: PLYPlan, val product: PLYProduct)
