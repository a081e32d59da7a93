package com.brarator.chat.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Material typography scaled from the body text size [bodySp] (see [TextScale]): bodyLarge is
 * [bodySp], the other roles keep their distance from it.
 */
fun peTypography(bodySp: Int): Typography {
    fun style(size: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, lineHeight = (size * 4 / 3).sp, fontWeight = weight)
    val b = bodySp
    return Typography(
        titleLarge = style(b + 7, FontWeight.SemiBold),
        titleMedium = style(b + 2, FontWeight.SemiBold),
        titleSmall = style(b, FontWeight.SemiBold),
        bodyLarge = style(b),
        bodyMedium = style(b - 1),
        bodySmall = style(b - 3),
        labelLarge = style(b - 1, FontWeight.SemiBold),
        labelMedium = style(b - 3, FontWeight.SemiBold),
        labelSmall = style(b - 4, FontWeight.Medium),
    )
}
