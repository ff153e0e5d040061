// Stand-in for androidx ConstraintLayout (not served by the reachable registries): only the members this library calls.
package androidx.constraintlayout.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.constraintlayout.widget.ConstraintSet.Companion.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.Companion.END
import androidx.constraintlayout.widget.ConstraintSet.Companion.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.Companion.START
import androidx.constraintlayout.widget.ConstraintSet.Companion.TOP

/**
 * Places children by the applied [ConstraintSet], no solver. Horizontally: start, end or centred
 * on the parent; width 0 fills. Vertically: below the parent top or a view, or on the parent
 * bottom; height 0 or MATCH_PARENT fills to its bottom link (wraps when this height wraps).
 */
open class ConstraintLayout(context: Context) : ViewGroup(context) {
    internal var constraints: Map<Int, ConstraintSet.Constraint> = emptyMap()
    private var tops = IntArray(0)
    private var exact = false
    private var h0 = 0

    private fun link(v: View, side: Int) = constraints[v.id]?.links?.get(side)
    private fun h(v: View) = constraints[v.id]?.h ?: v.layoutParams.height
    private fun fill(v: View) = h(v) == MATCH_PARENT || h(v) == 0 && v.id in constraints
    private fun index(id: Int) = (0 until childCount).firstOrNull { getChildAt(it).id == id }
    private fun onBottom(v: View) = link(v, TOP).let { t ->
        link(v, BOTTOM)?.id == PARENT_ID && t?.id != PARENT_ID && !fill(v) && (t == null || exact)
    }
    private fun edge(j: Int, side: Int) = top(j) + if (side == BOTTOM) getChildAt(j).measuredHeight else 0

    private fun wSpec(v: View, ws: Int): Int {
        val w = constraints[v.id]?.w ?: v.layoutParams.width
        val m = (link(v, START)?.margin ?: 0) + (link(v, END)?.margin ?: 0)
        return getChildMeasureSpec(ws, m, if (w == 0) MATCH_PARENT else w)
    }

    private fun top(i: Int): Int {
        if (tops[i] != UNSET) return tops[i]
        tops[i] = 0
        val v = getChildAt(i)
        val t = link(v, TOP)
        tops[i] = when {
            t?.id == PARENT_ID -> t.margin
            onBottom(v) -> h0 - link(v, BOTTOM)!!.margin - v.measuredHeight
            t != null -> t.margin + (index(t.id)?.let { edge(it, t.side) } ?: 0)
            else -> 0
        }
        return tops[i]
    }

    /** Bottom of a filling child: its link, less the margin of a link back. */
    private fun bottom(v: View): Int {
        val b = link(v, BOTTOM) ?: return h0
        val j = index(b.id) ?: return h0 - b.margin
        return edge(j, b.side) - b.margin - (link(getChildAt(j), TOP)?.takeIf { it.id == v.id }?.margin ?: 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is always the full size of the spec, as EXACTLY. The library's
        // ConstraintLayout instead wraps its content when its width is WRAP_CONTENT.
        val ws = MeasureSpec.makeMeasureSpec(maxOf(MeasureSpec.getSize(widthMeasureSpec), suggestedMinimumWidth), MeasureSpec.EXACTLY)
        exact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        val kids = List(childCount, ::getChildAt)
        for (v in kids) if (!exact || !fill(v)) {
            v.measure(wSpec(v, ws), getChildMeasureSpec(heightMeasureSpec, 0, if (fill(v)) MATCH_PARENT else h(v)))
        }
        h0 = MeasureSpec.getSize(heightMeasureSpec)
        if (!exact) {
            tops = IntArray(kids.size) { UNSET }
            val content = kids.indices.maxOfOrNull { i ->
                val v = kids[i]
                (if (onBottom(v)) 0 else top(i)) + v.measuredHeight + (link(v, BOTTOM)?.takeIf { it.id == PARENT_ID }?.margin ?: 0)
            }
            h0 = resolveSize(maxOf(content ?: 0, suggestedMinimumHeight), heightMeasureSpec)
        }
        tops = IntArray(kids.size) { UNSET }
        if (exact) kids.forEachIndexed { i, v ->
            if (fill(v)) v.measure(wSpec(v, ws), MeasureSpec.makeMeasureSpec(maxOf(0, bottom(v) - top(i)), MeasureSpec.EXACTLY))
        }
        kids.indices.forEach(::top)
        setMeasuredDimension(MeasureSpec.getSize(ws), h0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            val s = link(v, START)?.margin
            val e = link(v, END)?.margin
            // x is always measured from the left edge, whatever the layout direction. The
            // library's ConstraintLayout places START and END on the right and left in RTL
            // layouts.
            val x = when {
                s != null && e != null -> s + (r - l - s - e - v.measuredWidth) / 2
                e != null -> r - l - e - v.measuredWidth
                else -> s ?: 0
            }
            val y = tops.getOrElse(i) { 0 }
            v.layout(x, y, x + v.measuredWidth, y + v.measuredHeight)
        }
    }

    private companion object {
        const val UNSET = Int.MIN_VALUE
    }
}
