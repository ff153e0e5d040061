/*
 * Drives ExampleActivity end to end under Robolectric and prints each step. run logs a user in,
 * opens the activity, and reads the texts and the selected plan. It then swipes the carousel and
 * taps Subscribe once before the plan is paid and once after. Last, it confirms the alert and
 * prints the events the backend received. idle follows each step, because loading, scrolling and
 * the results of taps are queued on the main looper and only run when the looper is advanced.
 */
package io.fenteno.example

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.backend.PLYBackend
import io.fenteno.billing.PLYBilling
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.PLYViewController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Runs ExampleActivity under Robolectric, the Android host here, as a person would use it, and
 * prints what it shows and what happens. Run it with `mvn -q test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Advances the paused main looper by two seconds, running every task posted within that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Flattens the view tree depth first, listing each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun alert() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("Alert: ${shadowOf(dialog).message}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun run() {
        // Logging in first files the purchase under "user-1" rather than the anonymous id.
        Fenteno.userLogin("user-1")
        PLYViewController.defaultCallbackResultHandler = { result, plan -> println("Closed with $result, plan ${plan?.vendorId}") }
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idle()
        val shown = views(activity.window.decorView)
        println("Shows: ${shown.filterIsInstance<TextView>().map { it.text }}")
        println("Selected plan: ${PLYViewController.current?.selectedPlanId}")
        // Position 1 is the second carousel page, the yearly tile.
        shown.filterIsInstance<RecyclerView>().first().smoothScrollToPosition(1)
        idle()
        println("Swiped to page 2, selected plan: ${PLYViewController.current?.selectedPlanId}")
        val subscribe = shown.filterIsInstance<TextView>().first { it.text == "Subscribe" }
        subscribe.performClick()
        idle()
        println("Subscribe tapped, unpaid: events ${PLYBackend.events.map { it.name }}")
        // YEARLY's store product id is set in ExampleActivity, so the !! cannot fail here.
        PLYBilling.markPaid(ExampleActivity.YEARLY.store_product_id!!)
        subscribe.performClick()
        idle()
        alert()
        println("Activity finished: ${activity.isFinishing}")
        println("Events: ${PLYBackend.events.map { it.name }}")
    }
}
