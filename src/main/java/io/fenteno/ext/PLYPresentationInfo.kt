package io.fenteno.ext

import android.app.Activity

/**
 * What an action interceptor is told of the presentation the action comes from.
 */
data class PLYPresentationInfo(
    val activity: Activity?,
    val contentId: String?,
    val presentationId: String?,
    val placementId: String?,
    val audienceId: String?,
    val abTestId: String?,
    val abTestVariantId: String?
)
