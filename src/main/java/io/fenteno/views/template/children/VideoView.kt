/*
 * Plays a video component through the platform VideoView, each lifecycle step running after the
 * base class's step. draw sets the source, display starts playback, hiding pauses it and destroy
 * stops it.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.net.Uri
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.FentenoView

/** The video at the model's URI, playing while displayed. */
class VideoView(context: Context, component: Video) : FentenoView<Video>(context, component) {
    override val view = android.widget.VideoView(context)

    override fun draw() {
        super.draw()
        // A null uri sets no source, so any earlier source stays.
        component.uri?.let { view.setVideoURI(Uri.parse(it)) }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        view.start()
    }

    override fun onHidden() {
        super.onHidden()
        view.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        view.stopPlayback()
    }
}
