/*
 * Base for views that hold child component views. A subclass calls setup first, which draws,
 * attaches and registers the container with PLYViewController, and then calls setupChildren to
 * build a child view for each component in its own ViewGroup. Display, hide and destroy then flow
 * down to every child it built. The style's min and max sizes are read through px() each time and
 * applied only when applyDimensionsConstraints is called.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.getComponentView
import io.fenteno.views.px
import io.fenteno.views.setupChild
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import io.fenteno.views.template.views.PLYFrameLayout

/**
 * A view that holds children. Once set up it is counted by the current presentation.
 */
abstract class ContainerView<T : Component>(context: Context, component: T) : FentenoView<T>(context, component) {
    /**
     * Direct child views only, in component order, and filled only by setupChildren.
     */
    val children = mutableListOf<FentenoView<*>>()
    /**
     * Set by setup and never reset, not even by onDestroy.
     */
    private var setupDone = false

    val componentMinWidth: Int?
        get() = component.style().minWidth?.px()
    val componentMaxWidth: Int?
        get() = component.style().maxWidth?.px()
    val componentMinHeight: Int?
        get() = component.style().minHeight?.px()
    val componentMaxHeight: Int?
        get() = component.style().maxHeight?.px()

    fun isSetup(): Boolean = setupDone

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setupDone = true
        // Registration comes after the base setup and before the subclass adds children, so the
        // container has no children when it is registered.
        PLYViewController.addContainer(this)
    }

    /** Creates and sets up a child view for each component, in this container's view. */
    protected fun setupChildren(components: List<Component>) {
        // Precondition: the subclass's view must be a ViewGroup, or this cast throws.
        val group = view as ViewGroup
        // A component for which getComponentView returns null is skipped, so children can be
        // shorter than components and their indices need not match.
        components.forEach { component ->
            group.getComponentView(component)?.let { child ->
                children.add(child)
                group.setupChild(child)
            }
        }
    }

    fun updateLabels() {
        // Only direct LabelView children are redrawn here; labels inside nested containers are
        // reached only through those containers.
        children.filterIsInstance<LabelView>().forEach { it.draw() }
    }

    /** A PLYFrameLayout takes all four bounds; other views take the minimums. */
    fun applyDimensionsConstraints() {
        // Other views get no maximum bounds, so maxWidth and maxHeight are ignored for them.
        val frame = view as? PLYFrameLayout
        if (frame != null) {
            frame.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
        } else {
            // A null minimum leaves the view's current minimum as it is, while setParams resets a
            // null minimum to 0.
            componentMinWidth?.let { view.minimumWidth = it }
            componentMinHeight?.let { view.minimumHeight = it }
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // The container's flag is set before its children's, and this repeats down through nested
        // containers.
        children.forEach { it.onDisplayed() }
    }

    override fun onHidden() {
        super.onHidden()
        children.forEach { it.onHidden() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // super cancels this container's coroutines first, then each child cancels its own.
        children.forEach { it.onDestroy() }
    }
}
