/*
 * Checks a Carousel inside a published Stack: tile sizes and indicator placement, swipes that
 * select and wrap, autoplay, tile clicks, TV focus and selections made outside the carousel.
 * show(vararg) keeps the first CarouselView in c, and page reads the indicator's current item.
 * swipe feeds raw touch events to the pager, and tick advances the main looper by one 200 ms
 * autoplay interval. Tiles built by abc carry their actions by index, so which tile selects which
 * plan or presentation is fixed by argument order.
 */
package io.fenteno.views.template.containers

import android.app.UiModeManager
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import io.fenteno.backend.PLYBackend
import io.fenteno.ext.ActionType.*
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.template.*
import io.fenteno.views.template.models.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** Jobs 17-21: pages and indicator, swipes, autoplay, tile clicks and selections made elsewhere. */
@RunWith(RobolectricTestRunner::class)
class CarouselViewTest : PresentationTestBase() {
    /**
     * Reset by every show(vararg), so it always points at the carousel of the newest presentation.
     */
    private lateinit var c: CarouselView
    private val page get() = c.pagerIndicator.currentItem
    private val cur get() = PLYViewController.current!!
    private fun tile(t: String, vararg a: Action, alpha: Float? = null) = Label(t, a.toList(), Style(alpha = alpha))
    private fun plan(p: String) = Action(select_plan, planVendorId = p)
    private fun pres(p: String) = Action(select_presentation, presentationVendorId = p)
    /**
     * Tile i gets only the i-th action, if one is given. For example, abc(plan("a"), pres("b"))
     * gives A selecting plan a, B selecting presentation b, and C with no action.
     */
    private fun abc(vararg a: Action) = listOf("A", "B", "C").mapIndexed { i, t -> tile(t, *a.drop(i).take(1).toTypedArray()) }

    private fun show(vararg cs: Component) {
        publish(Stack(cs.toList()))
        show()
        c = cur.containers.filterIsInstance<CarouselView>()[0]
    }

    /**
     * Sends DOWN at x 200, MOVEs to 200 + dx/2 and 200 + dx, then UP, all at y 9. A negative dx
     * drags left, towards the next page, and the UP lets the pager snap.
     */
    private fun swipe(dx: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(0 to 0f, 2 to dx / 2, 2 to dx, 1 to dx).forEach { (a, d) -> c.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 200 + d, 9f, 0)) }
        idle()
    }

    /** One autoplay interval of the main looper's clock. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Test
    fun tilesAndIndicator() {
        // The tile width of -20 and the spacing of 10 must give three 300-wide children, each with
        // a start margin of 10. Only the last child has an end margin of 10.
        show(Carousel(listOf(tile("A"), Component(), tile("C")), Component(), tileWidth = -20, spaceBetweenTiles = 10))
        val rv = c.viewPager
        assertEquals("300 10 0,300 10 0,300 10 10", (0..2).joinToString(",") {
            rv.getChildAt(it).let { v -> (v.layoutParams as ViewGroup.MarginLayoutParams).let { l -> "${v.width} ${l.marginStart} ${l.marginEnd}" } }
        })
        assertTrue((rv.getChildAt(1) as ViewGroup).getChildAt(0) is TextView)
        // With the default position, the indicator sits inside the carousel, 10 above its bottom,
        // while the pager reaches the bottom.
        assertEquals(c.view.height, rv.bottom)
        assertEquals(c.view.height - 10, c.pagerIndicator.bottom)
        show(Carousel(abc(), Component(), "outside"))
        // Placed "outside", the indicator starts 10 below the pager.
        assertEquals(c.viewPager.bottom + 10, c.pagerIndicator.top)
        // An RTL locale, with RTL support on, makes the carousel lay out right to left. Without an
        // indicator component, the indicator view is never attached.
        Locale.setDefault(Locale("ar"))
        activity.applicationInfo.run { flags = flags or ApplicationInfo.FLAG_SUPPORTS_RTL }
        show(Carousel(abc()))
        assertNull(c.pagerIndicator.parent)
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.view.layoutDirection)
    }

    @Test
    fun swipesSelectAndWrap() {
        show(Carousel(abc(plan("a"), pres("b"), plan("c"))))
        assertEquals("a", cur.selectedPlanId)
        swipe(-200f)
        // Swiping left from A lands on page 1, and tile B's action selects presentation b.
        assertEquals(1, page)
        assertEquals("b", cur.selectedPresentationId)
        val e = PLYBackend.events.filterIsInstance<PLYEvent.CarouselSlideSwiped>().single()
        // The slide is the 1-based number of the page left.
        assertEquals(1, e.slide)
        assertEquals(listOf(PLYEventPropertyCarousel(2, 3, false, 1)), e.carouselProperties)
        // Adapter items [C, A, B, C, A]: landing on an extra item jumps to its real one.
        show(Carousel(abc(plan("a"), pres("b"), plan("c")), infinite = true))
        swipe(200f)
        // Swiping right from A (item 1) lands on the extra C (item 0). That jumps to item 3, the
        // real C, now at the left edge, and gives page 2.
        assertEquals(2, page)
        assertEquals("c", cur.selectedPlanId)
        assertEquals(0, c.viewPager.getChildAt(3).left)
        // Swiping left from the real C lands on the extra A (item 4). That jumps back to item 1,
        // and gives page 0.
        swipe(-200f)
        assertEquals(0, page)
        assertEquals("a", cur.selectedPlanId)
        assertEquals(0, c.viewPager.getChildAt(1).left)
        // One child a page, in page order: the real C, on page 2, is the one told it is shown.
        assertEquals(listOf("A", "B", "C"), c.children.map { (it.componentView as TextView).text })
        swipe(200f)
        assertTrue(c.children.single { it.componentView.parent === c.viewPager.getChildAt(3) }.isDisplayed)
    }

    @Test
    fun autoplay() {
        // Autoplay ticks on the main looper: the 2 s that show() idles take it to the last page,
        // where it stops.
        show(Carousel(abc(), interval = 200, autoplay = true))
        assertEquals(2, page)
        assertFalse(events().contains("CAROUSEL_SLIDE_SWIPED"))
        // The touch, back to page 1 (display order 2), restarts it, and it moves on to 2.
        swipe(200f)
        assertEquals(2, PLYBackend.events.filterIsInstance<PLYEvent.CarouselSlideSwiped>().single().carouselProperties.single().display_order)
        assertEquals(2, page)

        show(Carousel(abc(), interval = 200, autoplay = true, infinite = true))
        val start = page
        // An infinite autoplay wraps from one tick to the next, so each tick moves to (start + k)
        // % 3.
        assertEquals((1..3).map { (start + it) % 3 }, (1..3).map { tick(); page })
        // Once hidden, and again once destroyed, idling must not move the page, so autoplay has
        // stopped.
        cur.onHidden()
        val hidden = page
        idle()
        assertEquals(hidden, page)
        swipe(-200f)
        cur.onDestroy()
        val destroyed = page
        idle()
        assertEquals(destroyed, page)
    }

    @Test
    fun tileClicks() {
        show(Carousel(listOf(tile("T", plan("t"), alpha = 0f), tile("N", Action(navigate, url = "https://a")))))
        // T, on the first page, was selected at start.
        assertTrue(text("T").isSelected)
        // Clicking the navigating tile on the second page opens a web view and brings that page
        // into view.
        click("N")
        assertTrue(states.any { it is TemplateViewState.OpenWebView })
        assertEquals(1, page)
        click("T")
        assertFalse(text("T").isSelected)
        assertEquals(1, page)
        // An infinite carousel's pages start after its extra first item.
        show(Carousel(listOf("A", "B", "C").map { tile(it, Action(navigate, url = "https://a")) }, infinite = true))
        click("B")
        assertEquals(1, page)
    }

    @Test
    fun tvFocusRunsActionsAndSelectionsDoNotScroll() {
        // Robolectric's UiModeManager does not follow the "television" qualifier: set it.
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // The pick tile outside the carousel selects plan c, which tile C carries.
        show(Carousel(abc(plan("a"), pres("b"), plan("c"))), tile("pick", plan("c")))
        text("B").requestFocus()
        idle()
        // Focus scales the tile to 1.05 and runs its action as a selection would.
        assertEquals(1.05f, text("B").scaleX)
        assertEquals("b", cur.selectedPresentationId)
        // On TV, a selection made elsewhere leaves the carousel on page 0, although C on page 2
        // matches it.
        click("pick")
        assertEquals(0, page)
    }

    @Test
    fun selectionElsewhereScrollsToTheLastMatch() {
        // Plan a is on A and on C, so the scroll target depends on which page is shown.
        show(Carousel(abc(plan("a"), pres("b"), plan("a"))), tile("to a", plan("a")), tile("to b", pres("b")))
        // The page shown already has plan a: nothing moves.
        click("to a")
        assertEquals(0, page)
        click("to b")
        assertEquals(1, page)
        assertTrue(text("B").isSelected)
        // From page 1, selecting plan a moves to C on page 2, the last match, rather than back to
        // A.
        click("to a")
        assertEquals(2, page)
        // In an infinite carousel, page numbers ignore the extra first item, so B is still page 1.
        show(Carousel(abc(plan("a"), pres("b"), plan("c")), infinite = true), tile("to b", pres("b")))
        click("to b")
        assertEquals(1, page)
    }
}
