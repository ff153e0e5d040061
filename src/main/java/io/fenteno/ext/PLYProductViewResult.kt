/*
 * How a presentation ended; PLYPresentationView reports CANCELLED when no other result is set.
 */
package io.fenteno.ext

enum class PLYProductViewResult {
    PURCHASED,
    RESTORED,
    CANCELLED
}
