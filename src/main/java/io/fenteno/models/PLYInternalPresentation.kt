/*
 * A presentation's ids, which PLYPresentationManager's cache lookup matches, and the root
 * component its views are built from.
 */
package io.fenteno.models

import io.fenteno.views.template.models.Component

data class PLYInternalPresentation(
    val vendorId: String?,
    val placementVendorId: String? = null,
    val preview: Boolean? = null,
    val audienceVendorId: String? = null,
    val abTestVendorId: String? = null,
    val abTestVariantVendorId: String? = null,
    val root: Component
)
