/*
 * The states a template component can be drawn in.
 */
package io.fenteno.ext

enum class ComponentState {
    normal,
    selected,
    /** An action such as a purchase is running. */
    progress
}
