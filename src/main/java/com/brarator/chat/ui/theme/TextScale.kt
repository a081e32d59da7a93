package com.brarator.chat.ui.theme

/**
 * Text size setting. [bodySp] is the body text size in sp that the typography is built from.
 */
enum class TextScale(val bodySp: Int) {
    /**
     * NORMAL (15 sp) is the theme default; sizes rise in declaration order.
     */
    SMALL(13), NORMAL(15), LARGE(17), XLARGE(20),
}
