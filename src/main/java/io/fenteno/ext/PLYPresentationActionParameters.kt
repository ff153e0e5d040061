/*
 * What a presentation action carries; every field is optional, and closeAll is false by default.
 */
package io.fenteno.ext

import android.net.Uri
import io.fenteno.models.PLYPlan

data class PLYPresentationActionParameters(
    val url: Uri? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val presentation: String? = null,
    val placement: String? = null,
    val closeAll: Boolean = false
)
