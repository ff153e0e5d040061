/*
 * Shows the label model's text in a TextView, setting it after the base class has drawn the view.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.widget.TextView
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.FentenoView

class LabelView(context: Context, component: Label) : FentenoView<Label>(context, component) {
    override val view = TextView(context)

    override fun draw() {
        super.draw()
        view.text = component.text
    }
}
