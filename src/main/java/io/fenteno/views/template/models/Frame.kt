package io.fenteno.views.template.models

/**
 * Components shown on top of each other.
 */
class Frame(
    components: List<Component>,
    actions: List<Action> = emptyList(),
    style: Style = Style(),
    focusable: Boolean? = null
) : ParentComponent(components, actions, style, focusable)
