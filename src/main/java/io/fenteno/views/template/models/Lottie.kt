package io.fenteno.views.template.models

/**
 * An animation; shown as a plain shape, as no animation library is served.
 */
class Lottie(actions: List<Action> = emptyList(), style: Style = Style()) : Component(actions, style)
