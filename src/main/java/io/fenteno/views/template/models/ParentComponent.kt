/*
 * Base model for components with children; container views read those children through
 * components() when they set up their child views.
 */
package io.fenteno.views.template.models

/**
 * A component that holds other components.
 */
abstract class ParentComponent(
    private val components: List<Component>,
    actions: List<Action> = emptyList(),
    style: Style = Style(),
    focusable: Boolean? = null
) : Component(actions, style, focusable) {
    fun components(): List<Component> = components
}
