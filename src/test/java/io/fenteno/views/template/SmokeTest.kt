package io.fenteno.views.template

import android.app.Activity
import android.os.Looper
import io.fenteno.backend.PLYBackend
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Stack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun loads() {
        Fenteno.apiKey = "key"
        PLYBackend.publish("key", emptyList(), listOf(PLYInternalPresentation("p1", root = Stack(listOf(Label("hello"))))))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PLYPresentationView(activity, PLYPresentationViewProperties("p1"))
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, view.childCount)
        assertEquals(true, PLYManager.isConfigured().first)
    }
}
