package io.fenteno.views.template.models

/**
 * Pages of components shown one tile at a time. interval is in milliseconds, tileWidth and
 * spaceBetweenTiles in dp; pageControlPosition is "outside" or inside (any other value).
 */
class Carousel(
    components: List<Component>,
    val pageControl: Component? = null,
    val pageControlPosition: String? = null,
    val interval: Int? = null,
    val infinite: Boolean? = null,
    val autoplay: Boolean? = null,
    val tileWidth: Int? = null,
    val spaceBetweenTiles: Int? = null,
    actions: List<Action> = emptyList(),
    style: Style = Style()
) : ParentComponent(components, actions, style)
