/*
 * Finds presentations and keeps every one it fetches in a list that is never cleared, so a later
 * request for the same id is answered without PLYBackend.
 */
package io.fenteno.managers

import io.fenteno.backend.PLYBackend
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYInternalPresentation

object PLYPresentationManager {
    val cachedPresentations = mutableListOf<PLYInternalPresentation>()

    /**
     * The presentation of viewProperties' presentation id, else of its placement id, else of
     * developerId: from the cache, else fetched and cached. Throws a PLYError when it is unknown.
     */
    suspend fun getPresentation(
        viewProperties: PLYPresentationViewProperties?,
        type: PLYPresentationDisplayMode,
        developerId: String?
    ): PLYInternalPresentation {
        // The presentation id wins, and developerId is used only when no placement id is given.
        // For example, placement "p" alone gives (null, "p"), and neither id gives (developerId,
        // null).
        val presentationId = viewProperties?.presentationId ?: developerId.takeIf { viewProperties?.placementId == null }
        val placementId = viewProperties?.placementId.takeIf { presentationId == null }
        return cachedPresentations.firstOrNull {
            (presentationId != null && it.vendorId == presentationId) || (placementId != null && it.placementVendorId == placementId)
        } ?: PLYBackend.presentation(Fenteno.apiKey, presentationId, placementId).also {
            cachedPresentations.add(it)
        }
    }
}
