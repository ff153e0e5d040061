/*
 * Model for an image with an optional URI, actions and style.
 */
package io.fenteno.views.template.models

class Image(val uri: String?, actions: List<Action> = emptyList(), style: Style = Style()) : Component(actions, style)
