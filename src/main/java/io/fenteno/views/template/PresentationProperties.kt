/*
 * Tracks the container views of one presentation and drives their selection states. At
 * construction it counts how many containers the component tree should produce. Containers
 * register through addContainer, and when roughly 95% of that count has arrived, PLYViewController
 * is notified. The selection methods mark children and containers whose first action matches a
 * plan or presentation id as selected, reset earlier matches to normal, and pass the id to
 * carousels. Only containers reporting isSetup() take part, and view updates run on
 * Dispatchers.Main.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * selectedPlanId and selectedPresentationId hold the current selection; restoreState reads and
 * clears them to replay it.
 */
data class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    var selectedPlanId: String? = null,
    var selectedPresentationId: String? = null
) {

    /**
     * toList copies the list before filtering, so containers appended by addContainer during a
     * loop do not change a list already being iterated.
     */
    private fun containersSetup() = containers.toList().filter {
        it.isSetup()
    }

    /**
     * This must stay declared above the init block. Initializers run in order, so a later `= 0`
     * would wipe the count.
     */
    private var numberOfContainers = 0

    init {
        countNumberOfContainers(presentation.root)
    }

    /**
     * Counts ParentComponent and Scroll nodes only. A Carousel counts once and its children are
     * not visited. For example, a Scroll wrapping a parent that holds two leaves and a Carousel
     * gives 1 + 1 + 1 = 3.
     */
    private fun countNumberOfContainers(component: Component) {
        when(component) {
            is ParentComponent -> {
                numberOfContainers += 1
                if (component is Carousel) return
                component.components().forEach { child ->
                    countNumberOfContainers(child)
                }
            }
            is Scroll -> {
                numberOfContainers += 1
                countNumberOfContainers(component.child)
            }
            else -> {}
        }
    }

    /**
     * Resets to normal every child and container whose first action targets planId. It also resets
     * purchase actions with no plan id, since those match any plan selection.
     */
    private fun removeSelectedForPlan(planId: String) {
        val lChildren = containersSetup().flatMap {
            it.children.filter { child ->
                child.component.actions().firstOrNull()?.planVendorId == planId || (child.component.actions().firstOrNull()?.type == ActionType.purchase && child.component.actions().firstOrNull()?.planVendorId == null)
            }
        }

        val lContainers = containersSetup().filter { container ->
            container.component.actions().firstOrNull()?.planVendorId == planId || (container.component.actions().firstOrNull()?.type == ActionType.purchase && container.component.actions().firstOrNull()?.planVendorId == null)
        }

        lChildren.forEach {
            it.updateState(ComponentState.normal)
        }
        lContainers.forEach { container ->
            container.updateState(ComponentState.normal)
        }
    }

    /**
     * Mirrors removeSelectedForPlan, matching on presentationVendorId, with open_presentation
     * actions that have no id matching any presentation.
     */
    private fun removeSelectedForPresentation(presentationId: String) {
        val lChildren = containersSetup().flatMap {
            it.children.filter { child ->
                child.component.actions().firstOrNull()?.presentationVendorId == presentationId
                        || (
                        child.component.actions().firstOrNull()?.type == ActionType.open_presentation
                                && child.component.actions().firstOrNull()?.presentationVendorId == null
                        )
            }
        }

        val lContainers = containersSetup().filter { container ->
            container.component.actions().firstOrNull()?.presentationVendorId == presentationId
                    || (
                    container.component.actions().firstOrNull()?.type == ActionType.open_presentation
                            && container.component.actions().firstOrNull()?.presentationVendorId == null
                    )
        }

        lChildren.forEach {
            it.updateState(ComponentState.normal)
        }
        lContainers.forEach { container ->
            container.updateState(ComponentState.normal)
        }
    }

    /**
     * Duplicates are ignored. The callback fires only when the size equals the rounded 95%
     * exactly. With 20 expected, it fires on the 19th add and never again. With 0 counted, the
     * target is 0, so it never fires.
     */
    fun addContainer(containerView: ContainerView<*>) {
        if (!containers.contains(containerView)) {
            containers.add(containerView)
            if (containers.size == (numberOfContainers * 0.95).roundToInt()) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            containersSetup().forEach {
                it.applyDimensionsConstraints()
            }
        }
    }

    /**
     * The new id is stored and published before any view changes. All lists are built once, before
     * the switch to Main.
     */
    suspend fun applySelectedForPlan(component: Component?, planId: String, reset: Boolean) {
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = planId
        PLYEvent.setSelectedPlan(planId)

        // With reset false, previous matches are cleared through removeSelectedForPlan instead.
        // With reset true, every container with a different non-null plan id is set to normal.
        val lContainers = if (!reset)
            emptyList()
        else
            containersSetup().filter { container ->
                container.component.actions().firstOrNull()?.planVendorId != null
                    && container.component.actions().firstOrNull()?.planVendorId != planId
            }

        val lCarousels = containersSetup().filterIsInstance<CarouselView>()

        val lChildren = containersSetup().flatMap {
            it.children.filter { child ->
                child.component.actions().firstOrNull()?.planVendorId == planId
                        || (
                    child.component.actions().firstOrNull()?.type == ActionType.purchase
                    && child.component.actions().firstOrNull()?.planVendorId == null
                )
            }
        }

        val lContainersSelected = containersSetup().filter { container ->
            container.component.actions().firstOrNull()?.planVendorId == planId
                || (
                    container.component.actions().firstOrNull()?.type == ActionType.purchase
                    && container.component.actions().firstOrNull()?.planVendorId == null
                )
        }

        // Clearing runs before the selection pass. Removal also resets purchase actions without a
        // plan id, which the next block selects again.
        withContext(Dispatchers.Main) {
            if (!reset) {
                previousSelectedPlanId?.let {
                    removeSelectedForPlan(it)
                }
            }
        }

        withContext(Dispatchers.Main) {

            lContainers.forEach { container ->
                container.updateState(ComponentState.normal)
            }

            lChildren.forEach { child ->
                child.updateState(ComponentState.selected, ActionType.select_plan)
            }

            lContainersSelected.forEach { container ->
                container.updateState(ComponentState.selected, ActionType.select_plan)
            }

            // Every set-up carousel receives the plan id, whether or not it matched above.
            lCarousels.forEach { container ->
                container.selectedPlan(planId)
            }
        }
    }

    /**
     * Unlike the plan variant, this returns early when the id is already selected, so repeating a
     * selection does nothing.
     */
    suspend fun applySelectedForPresentation(component: Component?, presentationId: String, reset: Boolean) {
        if (selectedPresentationId == presentationId) return
        val previousSelectedPresentationId = selectedPresentationId
        selectedPresentationId = presentationId

        fun lContainers() = if (!reset)
            emptyList()
        else
            containersSetup().filter { container ->
                container.component.actions().firstOrNull()?.presentationVendorId != null
                        && container.component.actions().firstOrNull()?.presentationVendorId != presentationId
            }

        fun lCarousels() = containersSetup().filterIsInstance<CarouselView>()

        fun lChildren() = containersSetup().flatMap {
            it.children.filter { child ->
                child.component.actions().firstOrNull()?.presentationVendorId == presentationId
                        || (
                        child.component.actions().firstOrNull()?.type == ActionType.open_presentation
                                && child.component.actions().firstOrNull()?.presentationVendorId == null
                        )
            }
        }

        fun lContainersSelected() = containersSetup().filter { container ->
            container.component.actions().firstOrNull()?.presentationVendorId == presentationId
                    || (
                    container.component.actions().firstOrNull()?.type == ActionType.open_presentation
                            && container.component.actions().firstOrNull()?.presentationVendorId == null
                    )
        }

        // When no view matches, waits 500 ms for containers still setting up before clearing and
        // selecting. Each list is built where it is used, so it holds what was set up meanwhile.
        if (lChildren().isEmpty() && lContainersSelected().isEmpty()) {
            delay(500)
        }

        // Previous matches are cleared before the new selection is applied, for the same reason as
        // in applySelectedForPlan.
        withContext(Dispatchers.Main) {
            if (!reset) {
                previousSelectedPresentationId?.let {
                    removeSelectedForPresentation(it)
                }
            }
        }

        withContext(Dispatchers.Main) {

            lContainers().forEach { container ->
                container.updateState(ComponentState.normal)
            }

            lChildren().forEach { child ->
                child.updateState(ComponentState.selected, ActionType.select_presentation)
            }

            lContainersSelected().forEach { container ->
                container.updateState(ComponentState.selected, ActionType.select_presentation)
            }

            lCarousels().forEach { container ->
                container.selectedPresentation(presentationId)
            }
        }
    }

    /**
     * Lifecycle calls reach only containers already set up. Containers that are registered but not
     * set up are skipped.
     */
    fun onDestroy() {
        containersSetup().forEach {
            it.onDestroy()
        }
    }

    fun onDisplayed() {
        containersSetup().forEach {
            it.onDisplayed()
        }
    }

    fun onHidden() {
        containersSetup().forEach {
            it.onHidden()
        }
    }

    /**
     * Both stored ids are taken and nulled before being handed to PLYViewController with reset
     * true. Nulling them means the equality check in applySelectedForPresentation no longer
     * matches the old id.
     */
    suspend fun restoreState() = withContext(Dispatchers.Main) {
        val planId = selectedPlanId
        selectedPlanId = null
        PLYViewController.applySelectedForPlan(null, planId, true)

        val presentationId = selectedPresentationId
        selectedPresentationId = null
        PLYViewController.applySelectedForPresentation(null, presentationId, true)

        // Only the most recently added listener is asked to restore its state.
        PLYViewController.listeners.lastOrNull()?.restoreState()
    }

    /**
     * First requests focus on a container whose first action is select_presentation, then on a
     * matching child. When both exist, the child's request is made second.
     */
    fun setupFocus() {
        containersSetup().filter { it.component.actions().isNotEmpty() }.firstOrNull {
            it.component.actions().firstOrNull()?.type == ActionType.select_presentation
        }?.componentView?.requestFocus()

        containersSetup().flatMap {
            it.children.filter { child ->
                child.component.actions().isNotEmpty()
            }
        }.firstOrNull {
            it.component.actions().firstOrNull()?.type == ActionType.select_presentation
        }?.componentView?.requestFocus()
    }
}
