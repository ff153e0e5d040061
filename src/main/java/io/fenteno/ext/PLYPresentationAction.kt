/*
 * Names of presentation actions, each paired with the lowercase string it is known by.
 */
package io.fenteno.ext

enum class PLYPresentationAction(val value: String) {
    CLOSE("close"),
    LOGIN("login"),
    NAVIGATE("navigate"),
    PURCHASE("purchase"),
    RESTORE("restore"),
    OPEN_PLACEMENT("open_placement"),
    OPEN_PRESENTATION("open_presentation"),
    PROMO_CODE("promo_code")
}
