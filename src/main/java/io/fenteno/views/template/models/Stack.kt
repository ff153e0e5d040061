package io.fenteno.views.template.models

/**
 * Components shown one below the other.
 */
class Stack(
    components: List<Component>,
    actions: List<Action> = emptyList(),
    style: Style = Style(),
    focusable: Boolean? = null
) : ParentComponent(components, actions, style, focusable)
