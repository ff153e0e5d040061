/*
 * Base of every template view. It binds a component model to a platform View, applies its style,
 * tracks a component state and a display flag, and turns clicks into the component's actions.
 * setup is called once with the parent: it draws, attaches the view and wires the click listener.
 * updateState and applyBackground keep the selected and enabled flags and the background colour in
 * step with the state. Actions go to PLYViewController, directly or through process, on coroutines
 * that are all bound to this view's job.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Shows one component, keeps its state and runs its actions. Its coroutines run on Main until
 * onDestroy.
 */
abstract class FentenoView<T : Component>(open val context: Context, open val component: T) : CoroutineScope {
    /**
     * A SupervisorJob, so one failing action coroutine does not cancel the others; it is cancelled
     * only in onDestroy.
     */
    private val job = SupervisorJob()
    /**
     * A new context is built on each read, but it always holds the same job, so cancelling that
     * job stops every coroutine launched here.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    abstract val view: View
    val componentView: View
        get() = view
    /**
     * Changed only through updateState.
     */
    var state = ComponentState.normal
        private set
    var isDisplayed = false
        private set

    /** Draws the view and adds it to parent unless it has one; a click runs the actions. */
    open fun setup(parent: ViewGroup) {
        draw()
        // A view that already has a parent is not added again, since addView would throw for it.
        if (view.parent == null) parent.addView(view)
        // A component with no actions gets no click listener.
        if (component.actions().isNotEmpty()) {
            view.setOnClickListener {
                // The actions run in list order inside one coroutine, so a suspending action holds
                // back the ones after it. Each click launches its own coroutine, so quick repeated
                // clicks can overlap.
                launch { component.actions().forEach { startAction(it) } }
            }
        }
    }

    open fun draw() {
        val style = component.style()
        style.alpha?.let { view.alpha = it }
        // Layout params are created only when they are missing, so params set elsewhere or by an
        // earlier draw survive a redraw.
        if (view.layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(view.computeWidth(style.width), view.computeHeight(style.height))
        }
        applyBackground()
    }

    /**
     * selected marks the view selected, progress disables it, and every other state enables it and
     * clears the selection.
     */
    open fun updateState(state: ComponentState, actionType: ActionType? = null) {
        this.state = state
        view.isSelected = state == ComponentState.selected
        view.isEnabled = state != ComponentState.progress
        applyBackground()
    }

    /** The selected colour while selected, else the background colour. */
    private fun applyBackground() {
        val style = component.style()
        // Example: with selectedColor set and backgroundColor unset, a selected view gets
        // selectedColor; going back to normal gives null, which parseColor turns into transparent.
        val color = style.selectedColor.takeIf { state == ComponentState.selected } ?: style.backgroundColor
        // The background is changed only if some colour is styled. With a selectedColor alone it
        // still has to be reset to transparent when the view is unselected.
        if (color != null || style.selectedColor != null) view.setBackgroundColor(color.parseColor(Color.TRANSPARENT))
    }

    suspend fun startAction(action: Action) {
        when (action.type) {
            ActionType.select_plan -> PLYViewController.applySelectedForPlan(component, action.planVendorId)
            ActionType.select_presentation -> PLYViewController.applySelectedForPresentation(component, action.presentationVendorId)
            ActionType.purchase -> {
                // If getPlanToPurchase returns no plan, the purchase ends quietly, with no state
                // change and nothing processed.
                val plan = PLYViewController.getPlanToPurchase(action.planVendorId) ?: return
                // Saves this view with its state from before progress, so the state can be put
                // back once the purchase ends.
                PLYViewController.viewWithAction = Pair(this, state)
                updateState(ComponentState.progress)
                process(PLYPresentationAction.PURCHASE, PLYPresentationActionParameters(plan = plan))
            }
            ActionType.restore -> process(PLYPresentationAction.RESTORE)
            // closeAll is true only when the action explicitly holds true; null counts as false.
            ActionType.close -> process(PLYPresentationAction.CLOSE, PLYPresentationActionParameters(closeAll = action.closeAll == true))
            ActionType.login -> process(PLYPresentationAction.LOGIN)
            ActionType.navigate -> process(
                PLYPresentationAction.NAVIGATE,
                PLYPresentationActionParameters(url = action.url?.let { Uri.parse(it) }, title = action.title)
            )
            ActionType.open_presentation ->
                process(PLYPresentationAction.OPEN_PRESENTATION, PLYPresentationActionParameters(presentation = action.presentationVendorId))
            ActionType.open_placement ->
                process(PLYPresentationAction.OPEN_PLACEMENT, PLYPresentationActionParameters(placement = action.placementVendorId))
            ActionType.promo_code -> process(PLYPresentationAction.PROMO_CODE)
        }
    }

    private fun process(action: PLYPresentationAction, parameters: PLYPresentationActionParameters = PLYPresentationActionParameters()) {
        PLYViewController.processAction(action, parameters)
    }

    open fun onDisplayed() {
        isDisplayed = true
    }

    open fun onHidden() {
        isDisplayed = false
    }

    open fun onDestroy() {
        // Stops only this view's coroutines; the view stays attached and keeps its click listener,
        // whose new launches then do nothing.
        job.cancel()
    }
}
