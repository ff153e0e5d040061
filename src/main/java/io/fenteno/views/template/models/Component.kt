/*
 * Base model for template nodes; actions and style are private and reached only through the
 * actions() and style() getters.
 */
package io.fenteno.views.template.models

/**
 * A node of a presentation's template: its actions, its style, and whether it takes focus on TV.
 */
open class Component(
    private val actions: List<Action> = emptyList(),
    private val style: Style = Style(),
    val focusable: Boolean? = null
) {
    fun actions(): List<Action> = actions

    fun style(): Style = style
}
