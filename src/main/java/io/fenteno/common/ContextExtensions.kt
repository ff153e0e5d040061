/*
 * Context helpers: one finds the Activity behind a context by unwrapping ContextWrapper layers,
 * and one tells a television from other devices through UiModeManager.
 */
package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

/** The Activity this context is or wraps, else null. */
fun Context.getActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        // An Activity is itself a ContextWrapper, so it is caught above before its base is taken;
        // a chain that ends in a plain Context gives null.
        context = context.baseContext
    }
    return null
}

/** "TV" on a television, else "PHONE". */
fun Context.getDeviceType(): String {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "TV" else "PHONE"
}
