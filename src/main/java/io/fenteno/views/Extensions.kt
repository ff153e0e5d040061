/*
 * View helpers for the template: unit and colour conversion, size defaults, and the mapping from a
 * component model to the FentenoView that draws it. PLYPresentationView builds its root this way:
 * getComponentView for the model, then setupChild to attach the result.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.FrameView
import io.fenteno.views.template.containers.ScrollView
import io.fenteno.views.template.containers.StackView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.FentenoView
import java.util.Locale
import kotlin.math.roundToInt

/** dp to px. */
fun Int.px(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** A bad or null colour gives default. */
fun String?.parseColor(default: Int): Int = try {
    // Color.parseColor throws IllegalArgumentException for a string it cannot read, which is
    // caught below. For example, "blue-ish" gives default.
    if (this == null) default else Color.parseColor(this)
} catch (e: IllegalArgumentException) {
    default
}

/** A dp value in px; null gives default. */
fun View.computeWidth(value: Int?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int = value?.px() ?: default

/**
 * Works like computeWidth: a dp value becomes px and null gives WRAP_CONTENT. For example, 120 at
 * density 2.0 gives 240.
 */
fun View.computeHeight(value: Int?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int = value?.px() ?: default

/** Whether the default locale is laid out right to left. */
fun isRightToLeft(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

/** The view for a model, or null for a model that has none. */
fun ViewGroup.getComponentView(component: Component): FentenoView<*>? = when (component) {
    is Label -> LabelView(context, component)
    is Image -> ImageView(context, component)
    is Video -> VideoView(context, component)
    is Lottie -> LottieView(context, component)
    is Stack -> StackView(context, component)
    is Frame -> FrameView(context, component)
    is Scroll -> ScrollView(context, component)
    is Carousel -> CarouselView(context, component)
    else -> null
}

/**
 * Sets child up in this group. A view that set plain LayoutParams after it was added (as
 * CarouselView does) is added again, so that they become this group's kind.
 */
internal fun ViewGroup.setupChild(child: FentenoView<*>) {
    // setup runs first, so that whatever it does to the view's LayoutParams is in place before the
    // re-add.
    child.setup(this)
    // Removing a view that is not a child of this group does nothing, so this line is harmless
    // when setup did not add the view.
    removeView(child.componentView)
    // addView replaces LayoutParams this group does not accept with ones it generates from them.
    addView(child.componentView, child.componentView.layoutParams)
}

/** The View that shows this component. */
fun FentenoView<*>.getComponentView(): View = componentView
