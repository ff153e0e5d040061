/*
 * Requests a PLYTemplateViewModel makes of PLYPresentationView; LoadFailure, RestoreState and
 * DefaultPlanLoaded cause nothing there.
 */
package io.fenteno.views.template

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan

/**
 * What PLYTemplateViewModel asks the presentation view to do.
 */
sealed class TemplateViewState {
    /**
     * action runs once the alert's OK is pressed, or whenever the UI listener decides.
     */
    class DisplayAlert(val message: PLYAlertMessage, val action: (() -> Unit)? = null) : TemplateViewState()
    object LoadFailure : TemplateViewState()
    /**
     * onCancelled runs when the user declines; accepting buys the plan.
     */
    class ConfirmPurchase(val storeName: String, val plan: PLYPlan, val onCancelled: (() -> Unit)?) : TemplateViewState()
    object RestoreState : TemplateViewState()
    class OpenWebView(val title: String?, val url: String) : TemplateViewState()
    class OpenPDF(val title: String?, val url: String) : TemplateViewState()
    class OpenExternalDeepLink(val url: String) : TemplateViewState()
    /**
     * PLYPresentationView ignores a null id, both here and for OpenPlacement.
     */
    class OpenPresentation(val id: String?) : TemplateViewState()
    class OpenPlacement(val id: String?) : TemplateViewState()
    object SelfClose : TemplateViewState()
    object OpenPromoCode : TemplateViewState()
    object Loaded : TemplateViewState()
    object DefaultPlanLoaded : TemplateViewState()
    class Purchase(val plan: PLYPlan) : TemplateViewState()
    object RefreshPresentation : TemplateViewState()
}
