/*
 * One action that a component runs on click; FentenoView.startAction chooses which optional fields
 * to read based on type.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ActionType

data class Action(
    val type: ActionType,
    val planVendorId: String? = null,
    val presentationVendorId: String? = null,
    val placementVendorId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val closeAll: Boolean? = null
)
