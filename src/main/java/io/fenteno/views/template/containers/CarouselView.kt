/*
 * Shows a carousel component as a horizontal RecyclerView that snaps one page at a time, with an
 * optional page indicator, optional wrap-around scrolling and optional timed rotation. setup
 * builds the pager and adapter, then, in a posted block, fills the adapter list once the container
 * width is known and lays out the pager and indicator. The adapter's holders build one child view
 * per tile and report it through onChildCreated, which keeps children ordered by page. When a
 * scroll settles, the scroll listener works out the page, moves the indicator, hides and shows
 * children, applies plan and presentation selection again and rewrites the shared carousel event
 * properties. Autoplay runs as a coroutine job that restarts after each touch release and is
 * cancelled when the view is hidden or destroyed.
 */
package io.fenteno.views.template.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.PagerIndicator
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CarouselView(override val context: Context, override val component: Carousel) : ContainerView<Carousel>(context, component) {

    override val view = PLYFrameLayout(context)
    /**
     * Adapter position of the last settled page. Starting at -1 lets the first settled position,
     * including 0, pass the duplicate check in the scroll listener.
     */
    private var lastPosition = -1
    /**
     * Component whose plan and presentation were last applied. The scroll listener hides its
     * child, and selectedPlan and selectedPresentation skip scrolling when it already carries the
     * requested id.
     */
    private var selectedChild: Component? = null
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private lateinit var adapter: Adapter
    lateinit var viewPager: RecyclerView
    /**
     * Set just before an autoplay scroll so that the next settled scroll does not report a swipe;
     * the scroll listener sets it back to false.
     */
    var isAutomaticRotation = false
    private var rotationJob: Job? = null
    lateinit var pagerIndicator: PagerIndicator

    /**
     * Reads the page from the indicator rather than the adapter position, so it indexes the real
     * components, and an index past the end gives a null child. It hands the controller the first
     * non-null presentation and plan vendor ids among the child's actions, or null when there are
     * none. It needs pagerIndicator, which drawViewPager creates.
     */
    private suspend fun applySelectionOfChild(carousel: Carousel) {
        val index = pagerIndicator.currentItem
        val child = carousel.components().getOrNull(index)
        selectedChild = child
        PLYViewController.applySelectedForPresentation(child, child?.actions()?.firstOrNull { it.presentationVendorId != null }?.presentationVendorId)
        PLYViewController.applySelectedForPlan(child, child?.actions()?.firstOrNull { it.planVendorId != null }?.planVendorId)
    }

    /**
     * With position outside, the indicator sits 10px under the pager and the pager's bottom is
     * tied to the indicator's top, so the pager gives up room for it. Otherwise the pager runs to
     * the parent bottom and the indicator overlays it. In both cases the indicator spans the full
     * width and sits 10px above the parent bottom.
     */
    private fun displayPagerIndicator(constraintSet: ConstraintSet) {
        if (component.pageControlPosition == "outside") {
            constraintSet.connect(pagerIndicator.id, ConstraintSet.TOP, viewPager.id, ConstraintSet.BOTTOM, 10.px())
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM , pagerIndicator.id, ConstraintSet.TOP)
        } else {
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.connect(pagerIndicator.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(pagerIndicator.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(pagerIndicator.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 10.px())
        constraintSet.constrainWidth(pagerIndicator.id, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintSet.constrainHeight(pagerIndicator.id, ConstraintSet.WRAP_CONTENT)
        view.addView(pagerIndicator)
    }

    private fun drawViewPager(viewPager: RecyclerView, carousel: Carousel) {
        // Starts from the current constraints of view, so only the pager and indicator are
        // changed, and everything is applied once at the end.
        val constraintSet = ConstraintSet()
        constraintSet.clone(view)

        constraintSet.connect(viewPager.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(viewPager.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(viewPager.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.constrainWidth(viewPager.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(viewPager.id, ViewGroup.LayoutParams.MATCH_PARENT)

        // The indicator is built even without a pageControl because selection and the scroll
        // listener read and write currentItem. It is added to view only when a pageControl exists.
        pagerIndicator = PagerIndicator(context)
        pagerIndicator.id = View.generateViewId()
        pagerIndicator.setRecyclerView(viewPager)
        pagerIndicator.setPageCount(carousel.components().size)
        pagerIndicator.setSnapHelper(snapHelper)

        carousel.pageControl?.let {
            pagerIndicator.setSelectedColor(it.style().selectedColor.parseColor(Color.WHITE))
            pagerIndicator.setUnselectedColor(it.style().unSelectedColor.parseColor(Color.LTGRAY))
            displayPagerIndicator(constraintSet)
        } ?: run {
            // Without a page control, the pager is stretched down to the parent bottom.
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }

        constraintSet.applyTo(view)
    }

    private fun onChildCreated(child: FentenoView<*>, carousel: Carousel) {
        // A tile bound again, or an infinite carousel's extra item, replaces the child of the same
        // component, so the list keeps one child a page. A new child goes before the first child
        // of a later page. Selection is read by index from this list.
        val index = children.indexOfFirst { it.component === child.component }
        if (index >= 0) {
            children[index] = child
            return
        }
        // Example: children holds pages 0 and 2 and a child for page 1 arrives. later is 1, the
        // index of page 2's child, so the new child goes between them. A component not found among
        // the pages, or with no later page present, is appended.
        val page = carousel.components().indexOfFirst { it === child.component }
        val later = children.indexOfFirst { added -> carousel.components().indexOfFirst { it === added.component } > page }
        children.add(if (page < 0 || later < 0) children.size else later, child)

        // Only the first child ever added starts the initial selection; after that, selection
        // changes come from the scroll listener.
        if (children.size == 1) {
            // Trigger the applySelectionOfChild coroutine if we have one child
            launch {
                delay(200)
                applySelectionOfChild(carousel)
            }
        }
    }

    /**
     * Called when a tile is clicked. It jumps without animation to that page, shifted by one when
     * infinite extras come before it. indexOf uses equality, so the first equal component wins.
     */
    private fun selectComponent(component: Component) {
        val components = this.component.components()
        val index = components.indexOf(component)
        if (index >= 0) {
            viewPager.scrollToPosition(index + firstPagePosition())
        }
    }

    /** The adapter position of the first page: 1 when an infinite carousel adds its extra items. */
    private fun firstPagePosition() = if (component.infinite == true && component.components().size > 1) 1 else 0

    /**
     * Each loop waits interval ms (5000 by default), finds the snapped position and moves one item
     * forward, and it stops when nothing is snapped. Example with three pages, not infinite: at
     * position 2 the next position is 0, so the job cancels itself and rotation stops on the last
     * page. When infinite, wrapping to 0 is a jump rather than a smooth scroll, and the indicator
     * is reset to 0.
     */
    private fun startRotation() = launch {
        val delay = component.interval ?: 5000
        val infiniteScroll = component.infinite ?: false
        while (isActive) {
            delay(delay.toLong())
            val currentPosition = snapHelper.findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?:
                                    break

            val nextPosition = if (currentPosition < layoutManager.itemCount - 1) {
                currentPosition + 1
            } else {
                0
            }
            if (isActive && (nextPosition != 0 || infiniteScroll)) {
                // Marked as automatic before scrolling, so the idle callback does not send a swipe
                // event.
                isAutomaticRotation = true
                if (nextPosition == 0) {
                    viewPager.scrollToPosition(nextPosition)
                    pagerIndicator.currentItem = 0
                } else {
                    viewPager.smoothScrollToPosition(nextPosition)
                }
            } else {
                cancel()
            }
        }
    }

    /**
     * Replaces the shared carousel event list with a single entry for this carousel. display_order
     * is 1-based, so page 0 reports 1.
     */
    private fun updateEvents(index: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                display_order = index + 1,
                total_pages = component.components().size,
                is_autoplay = component.autoplay == true,
                rotation_speed = 1,
            )
        )
    }

    override fun draw() {
        super.draw()
        // After the base draw, passes the component's minimum and maximum width and height to the
        // frame layout.
        view.setParams(componentMinWidth, componentMaxWidth ,componentMinHeight, componentMaxHeight)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels autoplay and drops the job.
        rotationJob?.cancel()
        rotationJob = null
    }

    override fun onHidden() {
        super.onHidden()
        // Stops autoplay while hidden; the job reference is kept, and a touch release starts a new
        // one.
        rotationJob?.cancel()
    }

    @SuppressLint("ClickableViewAccessibility", "NotifyDataSetChanged")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()

        adapter = Adapter(component, this,
            childCreated = {
                onChildCreated(it, component)
            },
            childClicked = {
                selectComponent(it)
            }
        )
        snapHelper.attachToRecyclerView(viewPager)
        viewPager.adapter = adapter
        // Caches as many item views as there are pages, so tiles scrolled away can come back
        // without being bound again.
        viewPager.setItemViewCacheSize(component.components().size)

        view.addView(viewPager)
        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        val infiniteScroll = component.infinite ?: false

        // Deferred until after layout so that view.width is known for tile widths. The adapter is
        // filled and notified, and the pager and indicator are constrained, only here.
        view.post {
            if (isRightToLeft()) {
                // we need to inverse layout to display rtl carousel
                view.layoutDirection = ViewGroup.LAYOUT_DIRECTION_RTL
            }

            // set padding on recycler view
            component.spaceBetweenTiles?.let { space ->
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                // Each tile receives this value as its margin; see Holder.bind.
                adapter.space = space
            }
            adapter.apply {
                containerWidth = this@CarouselView.view.width
                list.clear()
                list.addAll(component.components())
            }

            // Add fake items for infinite scrolling:
            // the last element at the beginning and the first element at the end of the list,
            // then start on the first real element.
            if (infiniteScroll && component.components().size > 1) {
                // Example with pages A, B and C: the list becomes C, A, B, C, A, and the view
                // starts at position 1, the real A.
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())
                viewPager.scrollToPosition(1)
            }
            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, component)
        }
        // Publishes page 0 right away, before the posted block runs.
        updateEvents(0)

        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Settled adapter position. If nothing is snapped, there is nothing to handle.
                    val currentPosition = snapHelper.findSnapView(layoutManager)
                        ?.let { layoutManager.getPosition(it) } ?:
                        return
                    // We need to ensure that we handle only the new position and not the previous
                    // one that can happen automatically on carousel changes
                    if (currentPosition == lastPosition) return
                    // Read before the new selection is applied, so it holds the index in children
                    // of the child selected before this scroll.
                    val selectedChildPosition = children.indexOfFirst { it.component == selectedChild }

                    // Example with three pages, a list of five: settling on position 0, the copy
                    // of the last page, jumps to position 3 and sets the indicator to page 2.
                    // Settling on 4, the copy of the first page, jumps to 1 and page 0. Any other
                    // position p maps to page p - 1. Without infinite scrolling, the indicator is
                    // not set here.
                    if (infiniteScroll && currentPosition == 0) {
                        viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                        pagerIndicator.currentItem = component.components().lastIndex
                    } else if (infiniteScroll && currentPosition == adapter.list.lastIndex) {
                        viewPager.scrollToPosition(1)
                        pagerIndicator.currentItem = 0
                    } else if (infiniteScroll) {
                        pagerIndicator.currentItem = currentPosition - 1
                    }

                    children.firstOrNull {it.component == selectedChild}?.onHidden()
                    // children is ordered by page, so the indicator's page indexes it directly.
                    children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()
                    launch {
                        // selectedChild changes only inside applySelectionOfChild, which runs here
                        // in this view's scope without a delay.
                        applySelectionOfChild(component)
                    }
                    updateEvents(pagerIndicator.currentItem)

                    if (!isAutomaticRotation) {
                        // send the event only when the user changed the slide manually
                        PLYEventManager.newEvent(PLYEvent.CarouselSlideSwiped(selectedChildPosition + 1))
                    }
                    isAutomaticRotation = false
                    // Recorded for the duplicate check at the next idle state.
                    lastPosition = currentPosition
                }
            }
        })
        // On finger release with autoplay on, rotation restarts so that a full interval runs from
        // the last touch. Returning false leaves the event to the RecyclerView's own scrolling.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (component.autoplay == true) {
                    rotationJob?.cancel()
                    rotationJob = startRotation()
                }
            }
            false
        }
        if (component.autoplay == true) {
            // Autoplay starts at once; its first move comes after one interval.
            rotationJob = startRotation()
        }
    }

    fun selectedPlan(planId: String) {
        // Does nothing on TV. If the current selection already carries the plan, the pager stays
        // where it is. Otherwise every page with an action for that plan gets a smooth scroll
        // call, in page order, shifted by one for infinite extras.
        if (context.getDeviceType() == "TV") { return }
        if (selectedChild?.actions()?.any { it.planVendorId == planId } == true) {
            return
        }
        component.components().forEachIndexed { index, child ->
            if (child.actions().any { it.planVendorId == planId }) {
                viewPager.smoothScrollToPosition(index + firstPagePosition())
            }
        }
    }

    fun selectedPresentation(presentationId: String) {
        // Follows the same rule as selectedPlan, matched on the presentation vendor id.
        if (context.getDeviceType() == "TV") { return }
        if (selectedChild?.actions()?.any { it.presentationVendorId == presentationId } == true) {
            return
        }
        component.components().forEachIndexed { index, child ->
            if (child.actions().any { it.presentationVendorId == presentationId }) {
                viewPager.smoothScrollToPosition(index + firstPagePosition())
            }
        }
    }

    /**
     * Holds one reusable FrameLayout per tile; bind fills it with the view for the given
     * component.
     */
    class Holder(private val frameLayout: FrameLayout, private val carousel: Carousel): RecyclerView.ViewHolder(frameLayout) {
        @SuppressLint("ClickableViewAccessibility")
        fun bind(
            component: Component,
            isLast: Boolean,
            containerWidth: Int,
            space: Int,
            scope: CoroutineScope,
            childCreated: (FentenoView<*>) -> Unit,
            childClicked: (Component) -> Unit
        ) {
            val context = frameLayout.context
            // A component with no matching view gets an empty LabelView, so the tile still binds.
            val childView = frameLayout.getComponentView(component) ?: LabelView(context, Label())
            val view = childView.getComponentView()
            // A tileWidth that computes to zero or less is taken relative to the container. With
            // containerWidth 1000, a value of -100 gives a 900-pixel tile and 0 gives the full
            // width. Without tileWidth, the component's own width applies, with MATCH_PARENT as
            // the default.
            val width = carousel.tileWidth?.let {
                val width = view.computeWidth(it)
                if (width <= 0) {
                    containerWidth + width
                } else {
                    width
                }
            } ?: view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)
            val height = view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            val layoutParams = RecyclerView.LayoutParams(width, height)
            // Every tile has the spacing at its start and only the last one adds it at its end, so
            // each gap holds the spacing once.
            layoutParams.marginStart = space.px()
            layoutParams.marginEnd = if (isLast) space.px() else 0

            frameLayout.layoutParams = layoutParams
            // Holders are reused, so the previous tile's view is removed first.
            frameLayout.removeAllViews()
            frameLayout.addView(view)
            // Reports the child before its setup runs, so onChildCreated can insert or replace it
            // by page.
            childCreated(childView)

            view.layoutParams = FrameLayout.LayoutParams(
                width,
                height,
            )

            // Only these child types are set up with the tile as their parent; other types are
            // added without setup.
            when (childView) {
                is VideoView -> childView.setup(frameLayout)
                is ImageView -> childView.setup(frameLayout)
                is LottieView -> childView.setup(frameLayout)
                is LabelView -> childView.setup(frameLayout)
                is StackView -> childView.setup(frameLayout)
                is FrameView -> childView.setup(frameLayout)
            }

            // On TV, tiles with actions become focusable unless focusable is false. Gaining focus
            // scales the tile to 105% with 8px elevation, and losing focus resets both.
            if (context.getDeviceType() == "TV" && component.actions().isNotEmpty() && component.focusable != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true

                val parent = view.parent as? ViewGroup
                parent?.apply {
                    clipToPadding = false
                }
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0.0f) {
                        view.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .start()
                        view.elevation = 8.px().toFloat()
                    } else {
                        view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .start()
                        view.elevation = 0f
                    }
                    // The actions run on every focus change, both when focus is gained and when it
                    // is lost.
                    scope.launch {
                        component.actions().forEach { action ->
                            childView.startAction(action)
                        }
                    }
                }
            }
            // Clicking a tile with alpha 0 only resets its state to normal. Otherwise its actions
            // run in the carousel's scope and the pager jumps to that page.
            if (component.actions().isNotEmpty()) {
                view.setOnClickListener {
                    if (component.style().alpha == 0.0f) {
                        childView.updateState(ComponentState.normal)
                    } else {
                        scope.launch {
                            component.actions().forEach { action ->
                                childView.startAction(action)
                            }
                        }
                        childClicked(component)
                    }
                }
            }
        }
    }

    /**
     * list is the adapter's item order, filled and extended in CarouselView.setup. containerWidth
     * and space must be set before the notify there, because each bind reads them.
     */
    class Adapter(private val carousel: Carousel, private val scope: CoroutineScope, val list: MutableList<Component> = mutableListOf(), private val childCreated: (FentenoView<*>) -> Unit, private val childClicked: (Component) -> Unit): RecyclerView.Adapter<Holder>() {
        var containerWidth = 0
        var space = 0

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                list[position],
                position == list.lastIndex,
                containerWidth,
                space,
                scope,
                childCreated,
                childClicked
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(FrameLayout(parent.context), carousel)
        }
    }
}
