/*
 * Sets up the SDK for one screen and shows a presentation on it. onCreate gives Fenteno the API
 * key and publishes one product and one presentation to PLYBackend under that key. It then makes a
 * PLYPresentationView the whole content and asks it for the presentation whose id is "welcome".
 * The companion builds that data: two plans in one product, and a presentation made of a heading,
 * a two-page carousel of plan tiles and a purchase button.
 */
package io.fenteno.example

import android.app.Activity
import android.os.Bundle
import io.fenteno.backend.PLYBackend
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.views.template.PLYPresentationView
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Style

/**
 * An app's screen: it publishes a presentation in the backend stand-in, as the console would, and
 * shows it.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fenteno.apiKey = API_KEY
        // Publishing has to come before the view is made, because the view starts loading its
        // presentation from its constructor.
        PLYBackend.publish(API_KEY, listOf(PRODUCT), listOf(PRESENTATION))
        setContentView(PLYPresentationView(this, PLYPresentationViewProperties(presentationId = "welcome")))
    }

    companion object {
        const val API_KEY = "example-key"
        val MONTHLY = PLYPlan("plan-1", "monthly", "premium.monthly")
        val YEARLY = PLYPlan("plan-2", "yearly", "premium.yearly")
        val PRODUCT = PLYProduct("premium", listOf(MONTHLY, YEARLY))

        /**
         * Each tile carries a select_plan action with its plan's vendorId, so tapping a tile picks
         * that plan.
         */
        private fun tile(text: String, plan: PLYPlan) = Stack(
            listOf(Label(text)),
            listOf(Action(ActionType.select_plan, planVendorId = plan.vendorId)),
            Style(height = 120, backgroundColor = "#FFFFFF", selectedColor = "#FFD54F")
        )

        /**
         * This vendorId matches the presentationId asked for in onCreate, which is how the view
         * finds the presentation.
         */
        val PRESENTATION = PLYInternalPresentation(
            vendorId = "welcome",
            root = Stack(
                listOf(
                    Label("Go premium"),
                    Carousel(
                        listOf(tile("Monthly: 4.99", MONTHLY), tile("Yearly: 39.99", YEARLY)),
                        pageControl = Component(style = Style(selectedColor = "#000000", unSelectedColor = "#BDBDBD")),
                        style = Style(height = 160)
                    ),
                    Label("Subscribe", listOf(Action(ActionType.purchase)), Style(backgroundColor = "#1E88E5"))
                )
            )
        )
    }
}
