package com.mivizo.feature.catalog

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Typography: one family; 600 headings, 500 UI, 400 body.
object NType {
    /** Display: 600, 32sp. */
    val display = TextStyle(
        color = NText, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, fontFamily = NFont, lineHeight = 36.sp
    )

    /** Title: 600, 24sp. */
    val title = TextStyle(
        color = NText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = NFont, lineHeight = 30.sp
    )

    /** Section heading: 600, 20sp. */
    val section = TextStyle(
        color = NText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = NFont, lineHeight = 26.sp
    )

    /** Menu label: 500, 18sp. */
    val menu = TextStyle(
        color = NText, fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = NFont, lineHeight = 22.sp
    )

    /** Body text: 400, 16sp. */
    val body = TextStyle(
        color = NText, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = NFont, lineHeight = 22.sp
    )

    /** Label: 500, 16sp. */
    val label = TextStyle(
        color = NText, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = NFont, lineHeight = 20.sp
    )

    /** Secondary / de-emphasized: 400, 14sp, muted colour. */
    val caption = TextStyle(
        color = NMuted, fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = NFont, lineHeight = 18.sp
    )

    /** Card name: 500, 14sp. */
    val card = TextStyle(
        color = NText, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = NFont, lineHeight = 18.sp
    )
}
