/*
 * The kinds of action a template component can carry, such as picking a plan or buying.
 */
package io.fenteno.ext

enum class ActionType {
    purchase,
    restore,
    close,
    login,
    navigate,
    open_presentation,
    open_placement,
    promo_code,
    select_plan,
    select_presentation
}
