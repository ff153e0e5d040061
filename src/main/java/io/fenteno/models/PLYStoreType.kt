/*
 * The stores a subscription can come from, each with a name fit to show.
 */
package io.fenteno.models

enum class PLYStoreType(val displayName: String) {
    GOOGLE_PLAY("Google Play Store"),
    APP_STORE("App Store")
}
