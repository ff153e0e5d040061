/*
 * Shows an image from the model's URI string; the base drawing runs first, and with no URI the
 * image is left empty.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.net.Uri
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.views.FentenoView

/** The image at the model's URI. */
class ImageView(context: Context, component: Image) : FentenoView<Image>(context, component) {
    override val view = android.widget.ImageView(context)

    override fun draw() {
        super.draw()
        component.uri?.let { view.setImageURI(Uri.parse(it)) }
    }
}
