/*
 * Draws a row of page dots for a paged RecyclerView. The caller passes in the RecyclerView, the
 * PagerSnapHelper attached to it and the page count. After that, every scroll callback asks the
 * snap helper which item is snapped and moves currentItem, which repaints. The count and colour
 * setters also invalidate, so the dots repaint whenever any of them changes.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * One dot a page, [currentItem] in the selected colour. Follows the page snapped in its
 * RecyclerView; with one extra item at each end (pageCount + 2 items) the ends map to the last
 * and first pages and item p to page p - 1.
 */
class PagerIndicator(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var recyclerView: RecyclerView? = null
    private var snapHelper: PagerSnapHelper? = null
    private var pageCount = 0
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.LTGRAY

    /**
     * Setting this always invalidates, even to the same value; follow sets it only when the page
     * changes.
     */
    var currentItem = 0
        set(value) { field = value; invalidate() }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
        // Both scroll-state changes and each scroll step call follow, so the dot moves as soon as
        // a new item becomes the snap target.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) = follow()
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = follow()
        })
    }

    fun setSnapHelper(helper: PagerSnapHelper) { snapHelper = helper }
    fun setPageCount(n: Int) { pageCount = n; invalidate() }
    fun setSelectedColor(color: Int) { selectedColor = color; invalidate() }
    fun setUnselectedColor(color: Int) { unselectedColor = color; invalidate() }

    private fun follow() {
        val lm = recyclerView?.layoutManager ?: return
        // Nothing happens until a layout manager and a snap helper are both set and some view is
        // snapped.
        val p = snapHelper?.findSnapView(lm)?.let(lm::getPosition) ?: return
        val last = lm.itemCount - 1
        // Example: pageCount 3 and 5 items (last 4) means item 0 is page 2, item 4 is page 0 and
        // item 2 is page 1. With 3 items, no mapping applies and item 2 is page 2.
        val page = if (last == pageCount + 1) when (p) { 0 -> pageCount - 1; last -> 0; else -> p - 1 } else p
        // A page out of range is ignored, such as when the item count and pageCount disagree.
        if (page in 0 until pageCount && page != currentItem) currentItem = page
    }

    /**
     * Converts dp to pixels with the display density and returns a Float.
     */
    private fun dp(v: Int) = v * resources.displayMetrics.density

    /**
     * The height wraps to 16 dp unless the parent fixes it. The width takes the parent's size, or
     * the suggested minimum when the width is unspecified.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(
        getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
        resolveSize(dp(16).toInt(), heightMeasureSpec)
    )

    override fun onDraw(canvas: Canvas) {
        val step = dp(12)
        // Centres the row: with 3 dots and a 12 dp step the row spans 24 dp, so the first centre
        // sits at (width - 24 dp) / 2. A pageCount of 0 draws nothing.
        var x = (width - step * (pageCount - 1)) / 2
        for (i in 0 until pageCount) {
            paint.color = if (i == currentItem) selectedColor else unselectedColor
            canvas.drawCircle(x, height / 2f, dp(4), paint)
            x += step
        }
    }
}
