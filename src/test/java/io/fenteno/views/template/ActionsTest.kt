/*
 * Robolectric tests of how clicks on template buttons reach the presentation. They cover the app's
 * paywall action handler taking over actions, closing one presentation or all of them, navigation
 * and promo-code links starting activities, opening other presentations and placements, and
 * destroying view models. Each test publishes a template, shows it, clicks labels by their text,
 * and then checks the recorded events, results and emitted states and PLYViewController's
 * listeners.
 */
package io.fenteno.views.template

import android.net.Uri
import android.widget.FrameLayout
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Stack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5-9 and 11: the interceptor, closing, links, other presentations and destroy. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest : PresentationTestBase() {
    /**
     * Builds a Stack of labels that each carry one action, so a label's text is the button to
     * click.
     */
    private fun buttons(vararg buttons: Pair<String, Action>) =
        Stack(buttons.map { Label(it.first, listOf(it.second)) })

    @Test
    fun interceptorSeesActionsAndMayTakeThem() {
        publish(buttons("Buy" to Action(ActionType.purchase, planVendorId = "monthly")))
        show()
        val seen = mutableListOf<Pair<PLYPresentationInfo, PLYPresentationAction>>()
        // The handler reads handBack when it is called, so changing it switches between letting
        // the SDK go on and having the app take the action over.
        var handBack = true
        // The handler reports through onProcessAction whether the SDK should keep processing the
        // action.
        PLYViewController.paywallActionHandler = { info, action, _, onProcessAction ->
            seen.add(Pair(info, action))
            onProcessAction(handBack)
        }
        // With handBack true the purchase goes on, and the test expects it to end as
        // PURCHASE_CANCELLED.
        click("Buy")
        assertEquals(Pair("main", PLYPresentationAction.PURCHASE), seen.single().let { Pair(it.first.presentationId, it.second) })
        assertTrue(events().contains("PURCHASE_CANCELLED"))

        handBack = false
        // Handing back false is expected to log PURCHASE_CANCELLED_BY_APP as the last event and
        // put Buy back from progress to normal. Buy is the single child of the single container.
        click("Buy")
        assertEquals("PURCHASE_CANCELLED_BY_APP", events().last())
        assertEquals(ComponentState.normal, PLYViewController.current?.containers?.single()?.children?.single()?.state)

        handBack = true
        // Even a required action passes through the handler; after it hands back true, no
        // OpenPromoCode state is expected.
        PLYViewController.processAction(PLYPresentationAction.PROMO_CODE, PLYPresentationActionParameters(), required = true)
        idle()
        assertEquals(PLYPresentationAction.PROMO_CODE, seen.last().second)
        assertFalse(states.any { it is TemplateViewState.OpenPromoCode })
    }

    @Test
    fun closeAndCloseAllFromLastToFirst() {
        publish(buttons("Close" to Action(ActionType.close)))
        show()
        // A plain close is expected to report one CANCELLED result with no plan, finish the
        // activity and drop every listener.
        click("Close")
        assertEquals(listOf(Pair(PLYProductViewResult.CANCELLED, null)), results)
        assertTrue(activity.isFinishing)
        assertTrue(PLYViewController.listeners.isEmpty())

        val host = FrameLayout(activity)
        activity.setContentView(host)
        // Two presentation views share the host, and each adds its own listener.
        val views = List(2) { PLYPresentationView(activity, PLYPresentationViewProperties("main")).also { host.addView(it) } }
        idle()
        val first = PLYViewController.listeners.first()
        val listenersAtEachClose = mutableListOf<List<PLYViewController.Listener>>()
        // The result handler takes a snapshot of the listeners at each close, which shows the
        // order they are removed in.
        PLYViewController.defaultCallbackResultHandler = { _, _ -> listenersAtEachClose.add(PLYViewController.listeners.toList()) }
        PLYViewController.close(closeAll = true)
        idle()
        // Only the first listener is left at the last close, so closeAll works from the last
        // listener back to the first.
        assertEquals(listOf(first), listenersAtEachClose.last())
        assertTrue(views.all { it.parent == null })
        assertTrue(PLYViewController.listeners.isEmpty())
    }

    @Test
    fun linksAndPromoCodeOpenActivities() {
        publish(buttons(
            "Terms" to Action(ActionType.navigate, url = "https://example.test/terms.PDF"),
            "Site" to Action(ActionType.navigate, url = "http://example.test"),
            "App" to Action(ActionType.navigate, url = "app://home"),
            "Promo" to Action(ActionType.promo_code)
        ))
        show()
        // Each navigate click must start an activity whose data is the parsed URL exactly,
        // whatever its scheme or case.
        for ((button, url) in listOf("Terms" to "https://example.test/terms.PDF", "Site" to "http://example.test", "App" to "app://home")) {
            click(button)
            assertEquals(Uri.parse(url), shadowOf(activity).nextStartedActivity.data)
        }
        // The last three states show the kind chosen for each URL: a PDF extension in upper case
        // still counts as PDF, a web scheme opens a web view, and any other scheme is an external
        // deep link.
        assertTrue(states[states.size - 3] is TemplateViewState.OpenPDF)
        assertTrue(states[states.size - 2] is TemplateViewState.OpenWebView)
        assertTrue(states.last() is TemplateViewState.OpenExternalDeepLink)
        click("Promo")
        // A promo_code action holds no URL, yet it is expected to start an activity for a fixed
        // redeem address.
        assertEquals(Uri.parse("https://play.google.com/redeem"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun opensPresentationsAndPlacementsAndRefreshesAfterLogin() {
        publish(
            buttons("None" to Action(ActionType.open_presentation), "Next" to Action(ActionType.open_presentation, presentationVendorId = "second")),
            PLYInternalPresentation("second", root = buttons("Offer" to Action(ActionType.open_placement, placementVendorId = "offer"))),
            PLYInternalPresentation("third", placementVendorId = "offer", root = Stack(listOf(Label("Third"))))
        )
        show()
        // An open_presentation action with no id is expected to do nothing, not even log an event.
        click("None")
        assertTrue(events().isEmpty())
        click("Next")
        click("Offer")
        // Opening a presentation or a placement logs its own event first and then closes the
        // presentation shown before.
        assertEquals(listOf("PRESENTATION_OPENED", "PRESENTATION_CLOSED", "PLACEMENT_OPENED", "PRESENTATION_CLOSED"), events())
        // The placement resolves to the presentation whose placementVendorId matches, here third.
        assertEquals("third", PLYViewController.current?.presentation?.vendorId)

        // LOGIN before any user has logged in adds no event.
        PLYViewController.processAction(PLYPresentationAction.LOGIN, PLYPresentationActionParameters())
        idle()
        assertEquals(4, events().size)
        // After userLogin, LOGIN is expected to reload the current presentation: one more
        // PRESENTATION_CLOSED, and Third is still shown.
        Fenteno.userLogin("user")
        PLYViewController.processAction(PLYPresentationAction.LOGIN, PLYPresentationActionParameters())
        idle()
        assertEquals("PRESENTATION_CLOSED", events().last())
        assertEquals("Third", text("Third").text)
    }

    @Test
    fun destroyCleansUpOnlyForTheCurrentOne() {
        publish(Stack(listOf(Label("Title"))))
        show()
        // The shown presentation registered exactly one listener, its view model.
        val current = PLYViewController.listeners.single() as PLYTemplateViewModel
        // Creating a PLYTemplateViewModel is expected to register it as a listener too, after the
        // current one.
        val other = PLYTemplateViewModel(activity)
        // Destroying a view model that is not the current presentation's is expected to leave the
        // listeners, the cache and current unchanged.
        other.destroy()
        assertEquals(listOf(current, other), PLYViewController.listeners)
        assertEquals(1, PLYPresentationManager.cachedPresentations.size)

        // Destroying the current one removes only itself, empties the presentation cache, logs one
        // PRESENTATION_CLOSED and clears current.
        current.destroy()
        assertEquals(listOf<PLYViewController.Listener>(other), PLYViewController.listeners)
        assertTrue(PLYPresentationManager.cachedPresentations.isEmpty())
        assertEquals(listOf("PRESENTATION_CLOSED"), events())
        assertNull(PLYViewController.current)
    }
}
