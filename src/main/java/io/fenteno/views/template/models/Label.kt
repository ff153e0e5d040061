/*
 * Model for a text label with optional text; its actions run on click.
 */
package io.fenteno.views.template.models

class Label(
    val text: String? = null,
    actions: List<Action> = emptyList(),
    style: Style = Style(),
    focusable: Boolean? = null
) : Component(actions, style, focusable)
