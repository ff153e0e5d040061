/*
 * Gives a Lottie model a plain grey View; only view is overridden, so draw is the base class's and
 * nothing here reads the model's fields.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.graphics.Color
import android.view.View
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.views.FentenoView

/**
 * Stand-in for an animation: no animation library is served, so it shows a plain grey shape.
 */
class LottieView(context: Context, component: Lottie) : FentenoView<Lottie>(context, component) {
    override val view = View(context).apply { setBackgroundColor(Color.GRAY) }
}
