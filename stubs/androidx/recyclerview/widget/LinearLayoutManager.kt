// Stand-in for androidx RecyclerView's LinearLayoutManager (not served by the reachable registries): only the members this library calls.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View

/** Answers for the [RecyclerView] it is set on, which lays out one horizontal row. */
class LinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) {
    /**
     * The constructor ignores orientation and reverseLayout. The library's manager lays out by
     * both.
     */
    internal var rv: RecyclerView? = null
    val itemCount get() = rv?.adapter?.getItemCount() ?: 0

    /** Adapter position of an item view, else -1. */
    fun getPosition(view: View) = rv?.positionOf(view) ?: -1

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
