/*
 * The carousel details each PLYEvent copies when it is made.
 */
package io.fenteno.models

data class PLYEventPropertyCarousel(
    val display_order: Int,
    val total_pages: Int,
    val is_autoplay: Boolean,
    val rotation_speed: Int
)
