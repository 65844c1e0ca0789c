package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Theme of a v1 preset; only the grid size is read (`grid.multi.maxVideoCount`, 6 when absent).
 */
@Serializable
data class UserPresetThemeModel(
    val grid: Grid? = null,
) {
    /**
     * Two nullable levels, so `{"grid": {}}` and `{}` both end up at the default of 6.
     */
    @Serializable
    data class Grid(
        val multi: Multi? = null,
    )

    @Serializable
    data class Multi(
        val maxVideoCount: Int? = null,
    )
}
