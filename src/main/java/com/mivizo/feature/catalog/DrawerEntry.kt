package com.mivizo.feature.catalog

import androidx.compose.ui.graphics.vector.ImageVector

/** One row in the side drawer. [drawableRes] defaults to the nav icon of [section], if any. */
data class DrawerEntry(
    val icon: ImageVector,
    val section: SunsetSection?,
    val label: String,
    val drawableRes: Int? = section?.let { navIconRes(it) },
    val onClick: () -> Unit,
)
