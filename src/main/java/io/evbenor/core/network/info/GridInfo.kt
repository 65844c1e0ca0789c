package io.evbenor.core.network.info

/**
 * Grid size from the preset: how many videos one grid page shows.
 */
data class GridInfo(
    val maxVideoCount: Int,
)
