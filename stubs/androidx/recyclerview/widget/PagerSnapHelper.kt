// Stand-in for androidx RecyclerView's PagerSnapHelper (not served by the reachable registries): only the members this library calls.
package androidx.recyclerview.widget

import android.view.View
import kotlin.math.abs

/** Finds the page in view; [RecyclerView] itself snaps when a drag ends. */
class PagerSnapHelper {
    /**
     * This does nothing here. The library's helper snaps the attached RecyclerView after scrolls
     * and flings.
     */
    fun attachToRecyclerView(recyclerView: RecyclerView?) {}

    /** The item centred nearest the middle; before a layout, the item at the current position; null without items. */
    fun findSnapView(layoutManager: LinearLayoutManager): View? {
        val rv = layoutManager.rv ?: return null
        if (rv.width == 0 || rv.isLayoutRequested) return rv.getChildAt(rv.current())
        val mid = (rv.paddingLeft + rv.width - rv.paddingRight) / 2
        return (0 until rv.childCount).map(rv::getChildAt).minByOrNull { abs((it.left + it.right) / 2 - mid) }
    }
}
