// Stand-in for androidx RecyclerView (not served by the reachable registries): only the members this library calls.
package androidx.recyclerview.widget

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Binds all items (no recycling) in one row, the current item starting at the left padding. A
 * drag snaps to the nearest item. IDLE after a drag or smooth scroll is posted.
 */
class RecyclerView(context: Context) : ViewGroup(context) {
    var layoutManager: LinearLayoutManager? = null
        set(value) { field = value; value?.rv = this }
    var adapter: Adapter<*>? = null
        set(value) {
            field?.rv = null
            field = value
            value?.rv = this
            holders.clear()
            removeAllViews()
            bindAll()
        }
    private val holders = ArrayList<ViewHolder>()
    private val listeners = ArrayList<OnScrollListener>()
    private var position = 0
    private var drag: Int? = null
    private var state = SCROLL_STATE_IDLE
    private var lastX = 0f
    private var settles = 0

    /** No-op: every item stays bound. */
    fun setItemViewCacheSize(size: Int) {}

    fun addOnScrollListener(listener: OnScrollListener) { listeners += listener }

    /** Jumps (a position past the items is kept for later), then onScrolled(this, 0, 0). */
    fun scrollToPosition(position: Int) {
        jump(position)
        scrolled(0)
    }

    /** SETTLING, the jump with onScrolled, then IDLE posted. */
    fun smoothScrollToPosition(position: Int) {
        setState(SCROLL_STATE_SETTLING)
        // The jump is instant, reported as one onScrolled carrying the whole distance. The library
        // animates the scroll over many onScrolled calls.
        scrolled(jump(position))
        idleLater()
    }

    @Suppress("UNCHECKED_CAST")
    internal fun bindAll() {
        val a = adapter as? Adapter<ViewHolder> ?: return
        val n = a.getItemCount()
        while (holders.size > n) removeView(holders.removeAt(n).itemView)
        for (i in 0 until n) {
            val h = holders.getOrNull(i) ?: a.onCreateViewHolder(this, 0)
            h.pos = i
            a.onBindViewHolder(h, i)
            if (i == holders.size) { holders += h; addView(h.itemView) }
        }
        requestLayout()
    }

    internal fun positionOf(view: View) = holders.firstOrNull { it.itemView === view }?.pos ?: -1
    internal fun current() = position.coerceIn(0, maxOf(0, childCount - 1))
    private fun ms(v: View) = (v.layoutParams as? MarginLayoutParams)?.marginStart ?: 0
    private fun me(v: View) = (v.layoutParams as? MarginLayoutParams)?.marginEnd ?: 0
    private fun slot(p: Int) = (0 until p).sumOf { getChildAt(it).let { v -> ms(v) + v.measuredWidth + me(v) } }
    private fun offset() = drag ?: slot(current())

    private fun jump(p: Int): Int {
        val old = offset()
        position = p
        drag = null
        place()
        return offset() - old
    }

    private fun setState(s: Int) {
        if (s == state) return
        state = s
        listeners.toList().forEach { it.onScrollStateChanged(this, s) }
    }

    private fun scrolled(dx: Int) = listeners.toList().forEach { it.onScrolled(this, dx, 0) }

    private fun idleLater() {
        val token = ++settles
        post { if (token == settles && state == SCROLL_STATE_SETTLING) setState(SCROLL_STATE_IDLE) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var tallest = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            v.measure(
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), paddingLeft + paddingRight + ms(v) + me(v), v.layoutParams.width),
                getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, v.layoutParams.height)
            )
            tallest = maxOf(tallest, v.measuredHeight)
        }
        setMeasuredDimension(w, resolveSize(tallest + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = place()

    private fun place() {
        var x = paddingLeft - offset()
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            x += ms(v)
            v.layout(x, paddingTop, x + v.measuredWidth, paddingTop + v.measuredHeight)
            x += v.measuredWidth + me(v)
        }
    }

    /** Takes a drag from a child that took the press. */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) lastX = e.x
        return e.actionMasked == MotionEvent.ACTION_MOVE && abs(e.x - lastX) > ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastX = e.x
            MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                setState(SCROLL_STATE_DRAGGING)
                val old = offset()
                val d = (lastX - e.x).toInt()
                lastX -= d
                // The drag is clamped between the first and the last item's slot, so this stub
                // never overscrolls.
                drag = (old + d).coerceIn(0, slot(childCount - 1))
                place()
                scrolled(offset() - old)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (state == SCROLL_STATE_DRAGGING) {
                val o = offset()
                setState(SCROLL_STATE_SETTLING)
                // Always snaps to the item whose slot is nearest the offset, with no fling
                // velocity. With a PagerSnapHelper, the library can also move one page on a fast,
                // short fling.
                scrolled(jump((0 until childCount).minByOrNull { abs(slot(it) - o) } ?: 0))
                idleLater()
            }
        }
        // Every touch is consumed, even when the pager does not scroll.
        return true
    }

    abstract class OnScrollListener {
        open fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        open fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
    }

    abstract class ViewHolder(val itemView: View) {
        internal var pos = -1
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var rv: RecyclerView? = null
        abstract fun getItemCount(): Int
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)

        /** Rebinds every item, reusing holders by position. */
        fun notifyDataSetChanged() { rv?.bindAll() }
    }

    class LayoutParams(width: Int, height: Int) : MarginLayoutParams(width, height)

    companion object {
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SETTLING = 2
    }
}
