// Stand-in for androidx RecyclerView's PagerSnapHelper (not served by the reachable registries):
// only the members this library calls.
package androidx.recyclerview.widget

import android.view.View
import kotlin.math.abs

/** Finds the page in view. The snapping itself is done by [RecyclerView] when a drag ends. */
class PagerSnapHelper {
    fun attachToRecyclerView(recyclerView: RecyclerView?) {}

    /**
     * The item whose center is nearest the RecyclerView's center; before a layout (no width or
     * one pending), the item at its current position; null without items.
     */
    fun findSnapView(layoutManager: LinearLayoutManager): View? {
        val rv = layoutManager.rv ?: return null
        if (rv.width == 0 || rv.isLayoutRequested) return rv.currentChild()
        val mid = (rv.paddingLeft + rv.width - rv.paddingRight) / 2
        return (0 until rv.childCount).map(rv::getChildAt).minByOrNull { abs((it.left + it.right) / 2 - mid) }
    }
}
