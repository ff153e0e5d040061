/*
 * Drives a published template through showing, buying and restoring, and checks the view states,
 * alerts, analytics events and results that each path leaves behind. Each test publishes a
 * component tree, opens it with show, then acts through clicks, dialog answers or direct calls on
 * PLYManager and PLYStoreManager. Several tests run more than one scenario. Between scenarios they
 * clear states, so that first, any and filterIsInstance see only the newest show. Login, paid
 * products and the configured flag persist from one scenario to the next.
 */
package io.fenteno.views.template

import io.fenteno.backend.PLYBackend
import io.fenteno.billing.PLYBilling
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.UIListener
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYStoreType
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Stack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1-4 and 10: showing a presentation, purchases, restores and purchase states. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest : PresentationTestBase() {
    /**
     * The Buy label sits two Stacks deep under a Title, and its purchase action names plan. A null
     * plan gives a purchase action with no planVendorId.
     */
    private fun buyButton(plan: String? = "monthly") =
        Stack(listOf(Label("Title"), Stack(listOf(Label("Buy", listOf(Action(ActionType.purchase, planVendorId = plan)))))))

    @Test
    fun showsPresentationAndReachesLoaded() {
        publish(buyButton())
        show()
        assertEquals("Buy", text("Buy").text)
        assertTrue(states.last() is TemplateViewState.Loaded)
        // One container is expected per Stack in buyButton. The inner Stack is last, which is why
        // other tests read the Buy label's state as the last container's first child.
        assertEquals(2, PLYViewController.current?.containers?.size)
    }

    @Test
    fun loadFailures() {
        publish(buyButton())
        // A blank key makes the load fail before anything is shown. Answering the alert ends with
        // CANCELLED and no plan, and the activity finishes.
        Fenteno.apiKey = " "
        show()
        assertTrue(states.first() is TemplateViewState.LoadFailure)
        assertEquals(listOf("SDK configuration failed : API Key not set"), alerts())
        answerDialog()
        assertEquals(listOf(Pair(PLYProductViewResult.CANCELLED, null)), results)
        assertTrue(activity.isFinishing)

        // The key is restored, so this failure comes only from the unknown presentation id.
        states.clear()
        Fenteno.apiKey = "key"
        show(PLYPresentationViewProperties("unknown"))
        assertTrue(states.first() is TemplateViewState.LoadFailure)
        assertEquals(listOf("Presentation unknown not found"), alerts())

        // Once a UIListener is set, the alert text goes to onAlert instead of a dialog, so the
        // latest dialog must still be the one captured before this show.
        val handed = mutableListOf<String>()
        Fenteno.uiListener = object : UIListener {
            override fun onAlert(alert: PLYAlertMessage, action: (() -> Unit)?) { handed.add(alert.text) }
        }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        show(PLYPresentationViewProperties("unknown"))
        assertEquals(listOf("Presentation unknown not found"), handed)
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun configurationIsRetriedOnceWithTheContext() {
        publish(buyButton())
        show()
        assertEquals(Pair(true, null), PLYManager.isConfigured())

        // Clearing the flag forces show to configure again. The unknown key then makes the
        // configuration, and so the load, fail with a different message.
        PLYManager.configured = false
        Fenteno.apiKey = "unknown"
        states.clear()
        show()
        assertTrue(states.first() is TemplateViewState.LoadFailure)
        assertEquals(listOf("SDK configuration failed : API key not found"), alerts())
    }

    @Test
    fun unpaidPurchaseIsCancelledAndPaidOneCloses() {
        publish(buyButton())
        show()
        click("Buy")
        // With nothing paid, the tap is followed by a cancellation, the Buy label returns to
        // normal and no alert appears.
        assertEquals(listOf("PURCHASE_TAPPED", "PURCHASE_CANCELLED"), events())
        assertEquals(ComponentState.normal, PLYViewController.current?.containers?.last()?.children?.first()?.state)
        assertTrue(alerts().isEmpty())

        // Logged in and with store.monthly paid, the same click completes. Answering the thank-you
        // alert finishes with PURCHASED and the monthly plan.
        Fenteno.userLogin("user")
        PLYBilling.markPaid("store.monthly")
        click("Buy")
        assertEquals(listOf("Thank you, your purchase is complete."), alerts())
        answerDialog()
        assertEquals(listOf(Pair(PLYProductViewResult.PURCHASED, monthly)), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownedPlansAndOtherStores() {
        publish(buyButton())
        // The anonymous user already holds monthly on Google Play, so buying it again stops at the
        // ownership alert.
        PLYBackend.addSubscription("anonymous", PLYSubscription(PLYSubscriptionData(PLYStoreType.GOOGLE_PLAY), monthly, product))
        show()
        click("Buy")
        assertEquals(listOf("You already own this plan."), alerts())

        PLYBackend.clear()
        // Yearly is bought while an App Store subscription exists. This goes through a
        // ConfirmPurchase state naming that store, and confirming it completes as an anonymous
        // purchase.
        publish(buyButton("yearly"))
        PLYBackend.addSubscription("anonymous", PLYSubscription(PLYSubscriptionData(PLYStoreType.APP_STORE), monthly, product))
        PLYBilling.markPaid("store.yearly")
        states.clear()
        show()
        click("Buy")
        val confirm = states.filterIsInstance<TemplateViewState.ConfirmPurchase>().single()
        assertEquals("App Store", confirm.storeName)
        answerDialog()
        assertEquals(listOf("Your purchase is complete. Log in to use it on your other devices."), alerts())
    }

    @Test
    fun purchasesThatDoNotStart() {
        // A plan id with no product stops at the not-found alert.
        publish(buyButton("unknown"))
        show()
        click("Buy")
        assertEquals(listOf("This product could not be found."), alerts())

        PLYBackend.clear()
        // Neither a preview publish nor observer mode ever reaches a Purchase state, and the
        // button falls back to normal each time.
        publish(buyButton(), preview = true)
        states.clear()
        show()
        click("Buy")
        assertFalse(states.any { it is TemplateViewState.Purchase })
        assertEquals(ComponentState.normal, PLYViewController.current?.containers?.last()?.children?.first()?.state)

        publish(buyButton())
        Fenteno.runningMode = PLYRunningMode.observer
        states.clear()
        show()
        click("Buy")
        assertFalse(states.any { it is TemplateViewState.Purchase })
        assertEquals(ComponentState.normal, PLYViewController.current?.containers?.last()?.children?.first()?.state)
    }

    @Test
    fun restore() {
        // A lone Restore label. With nothing paid, restoring only alerts that there is nothing to
        // restore.
        publish(Stack(listOf(Label("Restore", listOf(Action(ActionType.restore))))))
        show()
        click("Restore")
        assertEquals(listOf("There are no purchases to restore."), alerts())

        // After login, with store.yearly paid, the restore starts, alerts success and finishes
        // with RESTORED and the yearly plan.
        Fenteno.userLogin("user")
        PLYBilling.markPaid("store.yearly")
        click("Restore")
        assertEquals("Your purchases have been restored.", alerts().last())
        assertTrue(events().contains("RESTORE_STARTED"))
        answerDialog()
        assertEquals(listOf(Pair(PLYProductViewResult.RESTORED, yearly)), results)

        states.clear()
        show()
        // Started directly with true, the restore shows no alert but still sets purchaseResult to
        // RESTORED.
        PLYManager.restorePurchases(true)
        idle()
        assertTrue(alerts().isEmpty())
        assertEquals(PLYProductViewResult.RESTORED, PLYViewController.purchaseResult)
    }

    @Test
    fun purchaseStatesBecomeAlertsAndEvents() {
        publish(buyButton())
        show()
        // Pushes one store state, lets it run, and returns only the alerts it produced, since
        // states was cleared first.
        fun update(state: State): List<String> {
            states.clear()
            PLYStoreManager.updateState(state)
            idle()
            return alerts()
        }
        // The same PurchaseComplete gives the anonymous message before login and the thank-you
        // after. Revoked, cancelled and silent restoration failures give no alert.
        assertEquals(listOf("Your purchase is complete. Log in to use it on your other devices."), update(State.PurchaseComplete(monthly)))
        Fenteno.userLogin("user")
        assertEquals(listOf("Thank you, your purchase is complete."), update(State.PurchaseComplete(monthly)))
        assertEquals(emptyList<String>(), update(State.Error(PLYError.CloudServiceRevoked)))
        assertEquals(emptyList<String>(), update(State.Error(PLYError.PaymentCancelled)))
        assertEquals(listOf("Bad receipt"), update(State.ConsumedError("Bad receipt")))
        assertEquals(emptyList<String>(), update(State.RestorationFailed(null, true)))
        assertEquals(listOf("Your purchases could not be restored."), update(State.RestorationFailed(null, false)))
        assertEquals(listOf("This product is not available in the store."), update(State.PurchaseFailed(PLYError.StoreProductNotAvailable)))
        assertTrue(events().contains("STORE_PRODUCT_FETCH_FAILED"))

        // The 0L in the subscription data is the instant whose date the deferred message must
        // show, formatted in the activity's date format.
        PLYBackend.addSubscription("user", PLYSubscription(PLYSubscriptionData(PLYStoreType.GOOGLE_PLAY, 0L), yearly, product))
        // Loads the user's subscriptions, so the deferred plan change can find the yearly one
        // bought at 0L.
        kotlinx.coroutines.runBlocking { PLYManager.getInternalUserSubscriptions() }
        PLYViewController.planToBuy = monthly
        val date = android.text.format.DateFormat.getDateFormat(activity).format(java.util.Date(0L))
        assertEquals(listOf("Your plan will change on $date."), update(State.PurchaseDeferred("monthly")))
        assertTrue(events().contains("RECEIPT_VALIDATED"))
    }
}
