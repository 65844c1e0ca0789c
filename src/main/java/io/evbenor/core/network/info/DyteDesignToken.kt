/*
 * Builds a design token bundle of border radius, border width and colors from either of two preset
 * formats. The v1 factory always assembles fixed defaults, while the v2 factory copies the three
 * values from the participant preset's UI design tokens; callers choose a factory by API version.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.BorderRadiusType
import io.evbenor.core.network.models.BorderWidthType
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetDesignColors

data class DyteDesignToken(
  val borderRadius: BorderRadiusType,
  val borderWidth: BorderWidthType,
  val colors: UserPresetDesignColors,
) {

  internal companion object {

    internal fun getDesignTokenFromV1(userPresetData: UserPresetDataWrapper): DyteDesignToken {
      val borderRadius = BorderRadiusType.ROUNDED
      val borderWidth = BorderWidthType.THIN

      // Shades are keyed by step strings, so consumers look up a shade by its step name rather
      // than by position.
      val brand = mapOf(
        "300" to "#497CFD",
        "400" to "#356EFD",
        "500" to "#2160FD",
        "600" to "#0D51FD",
        "700" to "#0246FD"
      )

      val background = mapOf(
        "600" to "#666666",
        "700" to "#4C4C4C",
        "800" to "#333333",
        "900" to "#1A1A1A",
        "1000" to "#080808"
      )

      // Arguments are positional, so their order must match the UserPresetDesignColors
      // constructor's parameter order.
      val colors = UserPresetDesignColors(
        brand,
        background,
        "#FF2D2D",
        "#FFFFFFFF",
        "#FF111111",
        "#62A504",
        "#1A1A1A",
        "#FFCD07"
      )

      return DyteDesignToken(
        borderRadius = borderRadius,
        borderWidth = borderWidth,
        colors = colors,
      )
    }

    internal fun getDesignTokenFromV2(participantPreset: ParticipantPreset): DyteDesignToken {
      // Unlike v1, these chained reads use no safe calls and have no fallbacks.
      return DyteDesignToken(
        borderRadius = participantPreset.ui.designTokens.borderRadius,
        borderWidth = participantPreset.ui.designTokens.borderWidth,
        colors = participantPreset.ui.designTokens.colors,
      )
    }

  }
}
