/*
 * A ConstraintLayout with optional minimum and maximum sizes in pixels. setParams stores the
 * bounds and requests a layout. onMeasure narrows the incoming specs to the maximums before
 * ConstraintLayout measures, then clamps the measured result.
 */
package io.fenteno.views.template.views

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

/** A ConstraintLayout kept within optional pixel bounds. */
class PLYFrameLayout(context: Context) : ConstraintLayout(context) {
    private var maxWidth: Int? = null
    private var maxHeight: Int? = null

    /** Bounds in pixels, null for none: minimums as minimumWidth/minimumHeight, maximums cap measuring. */
    fun setParams(minWidth: Int?, maxWidth: Int?, minHeight: Int?, maxHeight: Int?) {
        // A null minimum resets to 0, which clears any earlier bound.
        minimumWidth = minWidth ?: 0
        minimumHeight = minHeight ?: 0
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Capping the specs first lets children be laid out within the maximum rather than cut off
        // afterwards.
        super.onMeasure(cap(widthMeasureSpec, maxWidth), cap(heightMeasureSpec, maxHeight))
        // Clamping after measuring ensures the stored size never exceeds a maximum, whatever the
        // content asked for.
        setMeasuredDimension(
            measuredWidth.coerceAtMost(maxWidth ?: Int.MAX_VALUE),
            measuredHeight.coerceAtMost(maxHeight ?: Int.MAX_VALUE)
        )
    }

    private fun cap(spec: Int, max: Int?): Int {
        val mode = MeasureSpec.getMode(spec)
        // Example with max 300 px: an UNSPECIFIED spec becomes AT_MOST 300, EXACTLY 500 becomes
        // EXACTLY 300, and AT_MOST 200 stays AT_MOST 200.
        return when {
            max == null -> spec
            mode == MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(minOf(max, MeasureSpec.getSize(spec)), mode)
        }
    }
}
