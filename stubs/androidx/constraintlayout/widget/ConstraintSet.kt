// Stand-in for androidx ConstraintLayout's ConstraintSet (not served by the reachable registries): only the members this library calls.
package androidx.constraintlayout.widget

/** Connections and sizes by view id, handed to a [ConstraintLayout] by [applyTo]. */
class ConstraintSet {
    internal class Link(val id: Int, val side: Int, val margin: Int)
    internal class Constraint(var w: Int? = null, var h: Int? = null, val links: HashMap<Int, Link> = HashMap()) {
        fun copy() = Constraint(w, h, HashMap(links))
    }

    private val map = HashMap<Int, Constraint>()
    private fun of(id: Int) = map.getOrPut(id) { Constraint() }
    /**
     * LEFT and RIGHT are folded into START and END here, which makes them the same sides in both
     * directions. In the library they stay separate sides.
     */
    private fun side(s: Int) = when (s) { LEFT -> START; RIGHT -> END; else -> s }

    /** Starts from the constraints [layout] has now. */
    fun clone(layout: ConstraintLayout) {
        map.clear()
        layout.constraints.forEach { (id, c) -> map[id] = c.copy() }
    }

    fun connect(startID: Int, startSide: Int, endID: Int, endSide: Int, margin: Int = 0) {
        of(startID).links[side(startSide)] = Link(endID, side(endSide), margin)
    }

    fun constrainWidth(viewId: Int, width: Int) { of(viewId).w = width }
    fun constrainHeight(viewId: Int, height: Int) { of(viewId).h = height }

    /** Gives [layout] a copy of these constraints and requests a layout. */
    fun applyTo(layout: ConstraintLayout) {
        layout.constraints = map.mapValues { it.value.copy() }
        layout.requestLayout()
    }

    companion object {
        const val PARENT_ID = 0
        const val MATCH_CONSTRAINT = 0
        const val WRAP_CONTENT = -2
        const val LEFT = 1
        const val RIGHT = 2
        const val TOP = 3
        const val BOTTOM = 4
        const val START = 6
        const val END = 7
    }
}
