/*
 * Shared Robolectric setup for the presentation tests. Before each test it resets the backend and
 * billing, the handlers and pending purchase data on PLYViewController, the presentation cache,
 * the manager storage, the store and event state, and the SDK settings, then builds a fresh
 * activity. publish stores a main presentation, plus any others, for one product with two plans.
 * show builds a PLYPresentationView, records its view model's states and drains the looper. The
 * other helpers find views by text, click them, and read the recorded events, alerts and dialogs.
 */
package io.fenteno.views.template

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.backend.PLYBackend
import io.fenteno.billing.PLYBilling
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStorage
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.views.template.models.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Resets the SDK's global state, and shows presentations in an activity. */
abstract class PresentationTestBase {
    /**
     * Two plans of the one product that every publish includes.
     */
    val monthly = PLYPlan("plan-1", "monthly", "store.monthly")
    val yearly = PLYPlan("plan-2", "yearly", "store.yearly")
    val product = PLYProduct("premium", listOf(monthly, yearly))
    /**
     * Filled by the result handler set in resetGlobals; it records each result with its plan.
     */
    val results = mutableListOf<Pair<PLYProductViewResult, PLYPlan?>>()
    /**
     * States from the view model of the latest show; only tests themselves clear it.
     */
    val states = mutableListOf<TemplateViewState>()
    lateinit var activity: Activity
    /**
     * The job that collects states; show cancels it before starting a new one, so only one view
     * model feeds states.
     */
    private var collector: Job? = null

    @Before
    fun resetGlobals() {
        PLYBackend.clear()
        PLYBilling.reset()
        dropListeners()
        PLYViewController.paywallActionHandler = null
        // Records every result instead of handing it to the app.
        PLYViewController.defaultCallbackResultHandler = { result, plan -> results.add(Pair(result, plan)) }
        PLYViewController.planToBuy = null
        PLYViewController.purchaseResult = null
        PLYViewController.viewWithAction = null
        PLYPresentationManager.cachedPresentations.clear()
        PLYManager.storage = PLYStorage()
        PLYManager.configured = false
        PLYManager.context = null
        // Store and event state are reset so selected plans and carousels from an earlier test
        // cannot leak into this one.
        PLYStoreManager.updateState(State.Empty)
        PLYEvent.carousels.clear()
        PLYEvent.setSelectedPlan(null)
        Fenteno.apiKey = "key"
        Fenteno.uiListener = null
        Fenteno.runningMode = PLYRunningMode.full
        // A new activity for each test, so an activity finished by a close test is never reused.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Stops the view models of earlier presentations, which would still follow purchase states. */
    private fun dropListeners() {
        // Listeners that are coroutine scopes are cancelled before the list is cleared, so they
        // stop following purchase states.
        PLYViewController.listeners.forEach { (it as? CoroutineScope)?.cancel() }
        PLYViewController.listeners.clear()
    }

    /**
     * Advances the main looper's clock, by two seconds by default, which is more than the 500 ms
     * waits these tests use.
     */
    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun publish(root: Component, vararg others: PLYInternalPresentation, preview: Boolean? = null) {
        // Clearing the cache first makes the next show load the newly published template.
        PLYPresentationManager.cachedPresentations.clear()
        // The given root always becomes the presentation main, under the key set in resetGlobals.
        PLYBackend.publish("key", listOf(product), listOf(PLYInternalPresentation("main", preview = preview, root = root)) + others)
    }

    /** Shows a presentation instead of any other, keeping the states its view model emits in states. */
    fun show(properties: PLYPresentationViewProperties = PLYPresentationViewProperties("main")): PLYPresentationView {
        // Dropping the listeners first leaves the new view's model as the last listener, which the
        // next lines rely on.
        dropListeners()
        val view = PLYPresentationView(activity, properties)
        val viewModel = PLYViewController.listeners.last() as PLYTemplateViewModel
        collector?.cancel()
        // UNDISPATCHED starts collecting at once, before setContentView, so no early state is
        // missed.
        collector = GlobalScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { viewModel.getState().collect { states.add(it) } }
        activity.setContentView(view)
        idle()
        return view
    }

    fun alerts() = states.filterIsInstance<TemplateViewState.DisplayAlert>().map { it.message.text }

    fun events() = PLYBackend.events.map { it.name }

    /**
     * Depth-first walk of the view tree, with each parent before its children.
     */
    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Throws NoSuchElementException if no TextView has that text; otherwise the first match in
     * tree order wins.
     */
    fun text(text: String): TextView = views().filterIsInstance<TextView>().first { it.text == text }

    fun click(text: String) {
        text(text).performClick()
        idle()
    }

    /** Presses the button of the alert dialog that is shown. */
    fun answerDialog(button: Int = AlertDialog.BUTTON_POSITIVE) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        // Drains the looper after the click, so the dialog's result has been handled before the
        // test goes on.
        idle()
    }
}
