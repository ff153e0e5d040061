/*
 * Builds a FrameLayout container and then fills it with a child view for each of the Frame's
 * components, after the base setup has attached and registered it.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.views.template.models.Frame

/** Its children on top of each other. */
class FrameView(context: Context, component: Frame) : ContainerView<Frame>(context, component) {
    override val view = FrameLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setupChildren(component.components())
    }
}
