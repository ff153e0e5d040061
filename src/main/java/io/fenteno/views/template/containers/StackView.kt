/*
 * Lays out a Stack's components top to bottom in a LinearLayout, adding the child views after the
 * base setup has attached and registered the container.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import io.fenteno.views.template.models.Stack

/** Its children one below the other. */
class StackView(context: Context, component: Stack) : ContainerView<Stack>(context, component) {
    /**
     * The orientation is set at creation because LinearLayout lays children out horizontally by
     * default.
     */
    override val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setupChildren(component.components())
    }
}
