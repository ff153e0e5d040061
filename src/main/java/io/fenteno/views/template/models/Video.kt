/*
 * Model for a video; with a null uri, VideoView sets no source.
 */
package io.fenteno.views.template.models

class Video(val uri: String?, actions: List<Action> = emptyList(), style: Style = Style()) : Component(actions, style)
