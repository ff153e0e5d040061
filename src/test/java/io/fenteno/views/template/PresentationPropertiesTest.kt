/*
 * Robolectric tests of selection through PLYViewController: selecting plans and presentations,
 * restoring and resetting states, and the calls it sends to every registered container, such as
 * labels, dimensions, display, destroy and focus. Small builders make labels, or single-label
 * stacks, that carry one select action. box and tap reach the stack around a label through the
 * label's text.
 */
package io.fenteno.views.template

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.ActionType.*
import io.fenteno.ext.ComponentState
import io.fenteno.views.template.containers.StackView
import io.fenteno.views.template.models.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 12-16: selections, restoring and resetting them, and the calls that reach all containers. */
@RunWith(RobolectricTestRunner::class)
class PresentationPropertiesTest : PresentationTestBase() {
    private fun plan(p: String) = Action(select_plan, planVendorId = p)
    private fun pres(p: String) = Action(select_presentation, presentationVendorId = p)
    /**
     * The action sits on a Stack around one label, so it is a container and is registered when set
     * up.
     */
    private fun box(t: String, a: Action) = Stack(listOf(Label(t)), listOf(a))
    /**
     * Finds the stack view around a label through the label's text.
     */
    private fun box(t: String) = text(t).parent as View
    private fun tap(t: String) { box(t).performClick(); idle() }
    /**
     * Runs a suspending block on Main and then drains the looper, so its effects are visible to
     * the next assertion.
     */
    private fun onMain(f: suspend () -> Unit) { GlobalScope.launch(Dispatchers.Main) { f() }; idle() }
    /**
     * Throws NullPointerException when no presentation is current.
     */
    private val cur get() = PLYViewController.current!!

    @Test
    fun selectingPlansAndPresentations() {
        publish(Stack(listOf(Label("m", listOf(plan("m"))), Label("y", listOf(plan("y"))), Label("Buy", listOf(Action(purchase))),
            box("p", pres("p")), box("q", pres("q")), Label("z", listOf(plan("y"), pres("z"))))))
        show()
        click("m")
        // A purchase with no plan matches every plan.
        assertEquals(listOf(true, false, true), listOf("m", "y", "Buy").map { text(it).isSelected })
        // Clicking y a second time keeps it selected, so selecting a plan again does not toggle it
        // off.
        click("y")
        click("y")
        assertEquals(listOf(false, true, true), listOf("m", "y", "Buy").map { text(it).isSelected })
        assertEquals("y", cur.selectedPlanId)
        // Selecting presentation q deselects p.
        tap("p")
        tap("q")
        assertEquals(listOf(false, true), listOf("p", "q").map { box(it).isSelected })
        // No view matches z: the previous one is cleared 500 ms later.
        text("z").performClick()
        // At 400 ms q is still selected; the idle that follows carries the clock past the 500 ms
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(box("q").isSelected)
        idle()
        assertFalse(box("q").isSelected)
        // Selecting the selected presentation again changes nothing.
        tap("q")
        tap("q")
        assertTrue(box("q").isSelected)
        // A container set up during the wait is selected after it.
        GlobalScope.launch(Dispatchers.Main) { PLYViewController.applySelectedForPresentation(null, "late") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // This StackView registers itself in setup, 100 ms into the wait, and is expected to be
        // selected when the wait ends.
        StackView(activity, box("late", pres("late"))).setup(box("q").parent as ViewGroup)
        idle()
        assertTrue(box("late").isSelected)
    }

    @Test
    fun restoreStateReappliesSelectionsWithReset() {
        publish(Stack(listOf(box("m", plan("m")), box("y", plan("y")), box("p", pres("p")))))
        show()
        tap("m")
        tap("p")
        // The reset clears the selections while the selected ids stay saved for restoreState.
        PLYViewController.resetToNormalState()
        // With reset, a container of another plan goes normal.
        cur.containers[2].updateState(ComponentState.selected)
        // restoreState is expected to reselect m and p from the saved ids and to set y back to
        // normal.
        onMain { PLYViewController.restoreState() }
        assertEquals(listOf(true, false, true), listOf("m", "y", "p").map { box(it).isSelected })
        // restoreState also emits a RestoreState view state.
        assertTrue(states.last() is TemplateViewState.RestoreState)
    }

    @Test
    fun resetToNormalStateUndoesTheActionElseAllContainers() {
        publish(Stack(listOf(Label("Buy", listOf(plan("monthly"), Action(purchase, "monthly"))), box("y", plan("y")))))
        show()
        // The unpaid purchase resets Buy to its state before the purchase.
        click("Buy")
        // Buy was selected by its select_plan action before the purchase, so selected is the state
        // it returns to.
        assertEquals(ComponentState.selected, cur.containers[0].children[0].state)
        tap("y")
        // With no purchase pending, the reset is expected to set every container back to normal.
        PLYViewController.resetToNormalState()
        assertFalse(box("y").isSelected)
    }

    @Test
    fun callsReachTheContainers() {
        publish(Stack(listOf(Label("b", listOf(pres("b"))), box("a", pres("a"))), style = Style(minWidth = 50)))
        show()
        // The child asks for focus after the container a.
        val b = text("b")
        assertTrue(b.isFocused)
        // updateAllLabels redraws every container's labels, which puts the model text back over a
        // manual change.
        b.text = "x"
        PLYViewController.updateAllLabels()
        assertEquals("b", b.text)
        // The root's minWidth of 50 is expected to show up as a minimumWidth of 50.
        onMain { PLYViewController.applyDimensionsConstraints() }
        val root = cur.containers[0]
        assertEquals(50, root.componentView.minimumWidth)
        // Display and hide reach the containers and, through them, each child.
        cur.onDisplayed()
        assertTrue(root.isDisplayed && root.children.all { it.isDisplayed })
        cur.onHidden()
        assertFalse(root.isDisplayed || root.children.any { it.isDisplayed })
        // After onDestroy the view coroutines are cancelled, so a click launches nothing and
        // selectedPresentationId stays null.
        cur.onDestroy()
        click("b")
        assertNull(cur.selectedPresentationId)
        // A new presentation whose only container is selectable is expected to give that container
        // focus.
        publish(box("r", pres("r")))
        show()
        assertTrue(box("r").isFocused)
    }

    @Test
    fun listenerHearsContainersLoadedOnceAndDefaultPlan() {
        // No container: no Loaded.
        publish(Label("x"))
        show()
        // onDefaultPlanLabelDisplayed emits DefaultPlanLoaded, and nothing came before it, because
        // a lone Label makes no container.
        PLYViewController.onDefaultPlanLabelDisplayed()
        idle()
        assertTrue(states.single() is TemplateViewState.DefaultPlanLoaded)
        // A Carousel inside a Stack, whose pages are boxes that hold plan actions.
        publish(Stack(listOf(Carousel(listOf(box("a", plan("a")), box("b", plan("b")))))))
        states.clear()
        show()
        // Pages added after the target do not fire again.
        assertEquals(1, states.count { it is TemplateViewState.Loaded })
    }
}
