package com.mivizo.feature.catalog

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry in the left rail. `image` defaults to the section's nav icon drawable; an entry without a
 *  section gets no `image` and uses its Material [icon]. */
class RailEntry(
    val icon: ImageVector,
    val label: String,
    val section: SunsetSection?,
    val image: Int? = section?.let(::navIconRes),
    val onClick: () -> Unit,
)
