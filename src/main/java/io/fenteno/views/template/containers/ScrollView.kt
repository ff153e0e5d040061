/*
 * Puts a Scroll's single child component in a platform ScrollView, setting up that child only
 * after the base setup has attached this container.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.template.models.Scroll

/** Its one child in a vertical scroll. */
class ScrollView(context: Context, component: Scroll) : ContainerView<Scroll>(context, component) {
    override val view = android.widget.ScrollView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setupChildren(listOf(component.child))
    }
}
