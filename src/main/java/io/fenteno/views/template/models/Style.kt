package io.fenteno.views.template.models

/**
 * Sizes are in dp, colours are "#RRGGBB" or "#AARRGGBB" strings.
 */
data class Style(
    val width: Int? = null,
    val height: Int? = null,
    val alpha: Float? = null,
    val backgroundColor: String? = null,
    val selectedColor: String? = null,
    val unSelectedColor: String? = null,
    val minWidth: Int? = null,
    val maxWidth: Int? = null,
    val minHeight: Int? = null,
    val maxHeight: Int? = null
)
