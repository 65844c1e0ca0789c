package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UI block of a preset: its design tokens.
 */
@Serializable
data class UserPresetUI(
    @SerialName("design_tokens")
    val designTokens: UserPresetDesignTokens,
)

/**
 * Unlike the v1 permission models, these fields have no defaults. A preset lacking any of them
 * fails to decode.
 */
@Serializable
data class UserPresetDesignTokens(
    @SerialName("border_radius")
    val borderRadius: BorderRadiusType,
    @SerialName("border_width")
    val borderWidth: BorderWidthType,
    val colors: UserPresetDesignColors,
)

/**
 * Theme colors as hex strings; brand and background map shade keys ("300", ...) to colors.
 */
@Serializable
data class UserPresetDesignColors(
    val brand: Map<String, String>,
    val background: Map<String, String>,
    val danger: String,
    val text: String,
    @SerialName("text_on_brand")
    val textOnBrand: String,
    val success: String,
    @SerialName("video_bg")
    val videoBg: String,
    val warning: String,
)

/**
 * Decoded from the exact constant name, and any other value fails the decode.
 */
@Serializable
enum class BorderRadiusType {
    SHARP,
    ROUNDED,
}

@Serializable
enum class BorderWidthType {
    NONE,
    THIN,
}
