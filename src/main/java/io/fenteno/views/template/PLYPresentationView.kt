/*
 * Shows one presentation at a time inside a FrameLayout and switches or closes it on request. load
 * makes a fresh PLYTemplateViewModel and follows its states. Once configuration is verified, load
 * fetches the presentation and adds its root view. Opening another presentation or placement, or
 * refreshing, calls load again, which first stops the old view model.
 */
package io.fenteno.views.template

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.common.getActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYManager
import io.fenteno.views.getComponentView
import io.fenteno.views.setupChild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Shows a presentation: loads it through PLYTemplateViewModel, builds its views and acts on the
 * view model's states. Closing reports the result to PLYViewController.defaultCallbackResultHandler.
 */
class PLYPresentationView(
    context: Context,
    private var viewProperties: PLYPresentationViewProperties = PLYPresentationViewProperties()
) : FrameLayout(context), CoroutineScope {
    /**
     * A SupervisorJob lets one coroutine fail without cancelling the others; cancelling it in
     * close ends every coroutine this view started.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    private var viewModel: PLYTemplateViewModel? = null
    private var stateJob: Job? = null

    init {
        load(viewProperties)
    }

    /** Replaces what this view shows by the presentation of properties. */
    private fun load(properties: PLYPresentationViewProperties) {
        // The old view model is stopped and its state collector cancelled first, so the old model
        // cannot act on this view after the switch.
        viewModel?.let { stop(it) }
        stateJob?.cancel()
        removeAllViews()
        viewProperties = properties
        val viewModel = PLYTemplateViewModel(context).also { it.viewProperties = properties }
        this.viewModel = viewModel
        // Launched before the loading coroutine, so it is already collecting when loading runs on
        // the main thread.
        stateJob = launch { viewModel.getState().collect { onState(viewModel, it) } }
        launch {
            // A failed check or a null presentation leaves the view empty, while the state
            // collector keeps running.
            if (!viewModel.verifyConfiguration()) return@launch
            val presentation = viewModel.getPresentation(null, PLYPresentationDisplayMode.fullScreen) ?: return@launch
            // Purchase states reach the view model whose presentation id is the shown one's.
            viewModel.viewProperties = properties.copy(presentationId = presentation.vendorId)
            viewModel.presentation = presentation
            viewModel.properties = PresentationProperties(presentation)
            // A root model with no view type yields null, and nothing is added.
            getComponentView(presentation.root)?.let { setupChild(it) }
        }
    }

    private fun onState(viewModel: PLYTemplateViewModel, state: TemplateViewState) {
        when (state) {
            is TemplateViewState.DisplayAlert -> showAlert(state.message, state.action)
            is TemplateViewState.ConfirmPurchase -> AlertDialog.Builder(context)
                .setMessage("You already have a subscription on ${state.storeName}. Buy this plan anyway?")
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    PLYViewController.planToBuy = state.plan
                    // Goes to PLYManager directly, with the plan saved first so that close can
                    // report it; without an activity nothing is bought.
                    viewModel.activity?.let { PLYManager.purchase(it, state.plan) }
                }
                .setNegativeButton(android.R.string.no) { _, _ -> state.onCancelled?.invoke() }
                .show()
            is TemplateViewState.Purchase -> viewModel.purchase(viewModel.activity, state.plan) { viewModel.hideProgress() }
            is TemplateViewState.OpenWebView -> open(state.url)
            is TemplateViewState.OpenPDF -> open(state.url)
            is TemplateViewState.OpenExternalDeepLink -> open(state.url)
            is TemplateViewState.OpenPresentation -> state.id?.let { load(PLYPresentationViewProperties(presentationId = it)) }
            is TemplateViewState.OpenPlacement -> state.id?.let { load(PLYPresentationViewProperties(placementId = it)) }
            // Reloads the properties last passed to load, such as a placement id, not the copy
            // that names the shown presentation.
            TemplateViewState.RefreshPresentation -> load(viewProperties)
            TemplateViewState.OpenPromoCode -> open(PROMO_CODE_URL)
            TemplateViewState.SelfClose -> close(viewModel)
            TemplateViewState.Loaded -> PLYViewController.setupFocus()
            else -> {}
        }
    }

    /** Fenteno.uiListener, when set, shows the alert instead of this view. */
    private fun showAlert(alert: PLYAlertMessage, action: (() -> Unit)?) {
        Fenteno.uiListener?.let {
            it.onAlert(alert, action)
            // Returning here means no dialog is built, and the listener is in charge of running
            // action.
            return
        }
        // Not cancelable, so Back cannot dismiss the dialog; it ends only through OK, which runs
        // action.
        AlertDialog.Builder(context)
            .setMessage(alert.text)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> action?.invoke() }
            .show()
    }

    private fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context.getActivity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When nothing can handle the URL, the failure is logged and the view stays as it is.
            PLYLogger.e("Nothing can open $url", e)
        }
    }

    /** Reports the result, then removes this view, finishing the activity when it is its content. */
    private fun close(viewModel: PLYTemplateViewModel) {
        PLYViewController.defaultCallbackResultHandler?.invoke(
            PLYViewController.purchaseResult ?: PLYProductViewResult.CANCELLED,
            PLYViewController.planToBuy
        )
        // Cleared after reporting, so the next presentation does not report this one's result.
        PLYViewController.purchaseResult = null
        PLYViewController.planToBuy = null
        stop(viewModel)
        // Cancels every coroutine of this view; any later load in this view starts coroutines that
        // are cancelled at once.
        job.cancel()
        val activity = context.getActivity()
        // Worked out before removal, because removeView clears parent. For example, a view set
        // with setContentView sits in the content frame, so its activity is finished.
        val isContent = activity != null && activity.findViewById<View>(android.R.id.content) === parent
        (parent as? ViewGroup)?.removeView(this)
        if (isContent) activity?.finish()
    }

    /** destroy() cleans up only for the current one; any other stops following states too. */
    private fun stop(viewModel: PLYTemplateViewModel) {
        // cancel ends the view model's own coroutine scope after destroy has run.
        viewModel.destroy()
        viewModel.cancel()
        PLYViewController.removeListener(viewModel)
    }

    private companion object {
        const val PROMO_CODE_URL = "https://play.google.com/redeem"
    }
}
