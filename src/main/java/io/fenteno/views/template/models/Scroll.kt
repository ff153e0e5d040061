package io.fenteno.views.template.models

/**
 * One component in a vertical scroll.
 */
class Scroll(val child: Component, style: Style = Style()) : Component(style = style)
