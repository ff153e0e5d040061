package io.fenteno.ext

/**
 * The presentation to show, by its id or by the id of a placement.
 */
data class PLYPresentationViewProperties(
    val presentationId: String? = null,
    val placementId: String? = null
)
