/*
 * Builds the contents of the catalog's navigation drawer inside a column supplied by the caller: a
 * padded brand logo header followed by a fixed list of eight navigation items. Each item pairs an
 * icon and a label with a click action from SunsetActions. The selected item is found by comparing
 * its section with state.section. Clicks are never run directly: each item's action is handed to
 * the close callback, which receives it as a lambda and decides how to invoke it.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivizo.app.Cyan
import com.mivizo.catalog.R

/**
 * As a ColumnScope extension, the header and the items are emitted into the caller's column in
 * that order. The close callback receives the entry's action rather than the result of running it.
 */
@Composable
internal fun ColumnScope.CatalogDrawerSheetContent(
    actions: SunsetActions,
    state: SunsetUiState,
    close: (() -> Unit) -> Unit,
) {
    // The header column spans the full width with 24dp padding on all sides, which keeps the logo
    // apart from the first drawer item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The logo is fitted into a 140 by 100 dp box and scaled to keep its aspect ratio.
        Image(
            painter = painterResource(R.drawable.sunset_brand),
            contentDescription = stringResource(R.string.brand_logo),
            modifier = Modifier
                .width(140.dp)
                .height(100.dp),
            contentScale = ContentScale.Fit,
        )
    }
    // Each click lambda is remembered with actions as its key, so it stays the same object across
    // recompositions until a different actions instance arrives. That stability also stops the
    // per-item remember below from rebuilding. While state.adultLocked is true, the adult entry
    // adds a PIN hint to its label, and its click goes through onAdultSection instead of
    // onSection.
    val items = listOf(
        DrawerEntry(
            Icons.Filled.Home,
            SunsetSection.HOME,
            "Inicio",
            onClick = remember(actions) { { actions.onSection(SunsetSection.HOME) } },
        ),
        DrawerEntry(
            Icons.Filled.LiveTv,
            SunsetSection.LIVE,
            "Canales en Vivo",
            onClick = remember(actions) { { actions.onSection(SunsetSection.LIVE) } },
        ),
        DrawerEntry(
            Icons.Filled.GridView,
            null,
            "Multipantalla",
            NAV_MULTIVIEW,
            onClick = remember(actions) { { actions.onMultiview() } },
        ),
        DrawerEntry(
            Icons.Filled.Movie,
            SunsetSection.MOVIES,
            "Películas",
            onClick = remember(actions) { { actions.onSection(SunsetSection.MOVIES) } },
        ),
        DrawerEntry(
            Icons.Filled.Tv,
            SunsetSection.SERIES,
            "Series",
            onClick = remember(actions) { { actions.onSection(SunsetSection.SERIES) } },
        ),
        DrawerEntry(
            Icons.Filled.Bookmark,
            SunsetSection.FAVORITES,
            "Mi Lista",
            onClick = remember(actions) { { actions.onSection(SunsetSection.FAVORITES) } },
        ),
        DrawerEntry(
            Icons.Filled.Lock,
            SunsetSection.ADULT,
            if (state.adultLocked) "Adultos (+18) · PIN" else "Adultos (+18)",
            onClick = remember(actions) { { actions.onAdultSection() } },
        ),
        DrawerEntry(
            Icons.Filled.Settings,
            SunsetSection.SETTINGS,
            stringResource(R.string.settings),
            onClick = remember(actions) { { actions.onSection(SunsetSection.SETTINGS) } },
        ),
    )
    // For example, when state.section is MOVIES, only the Películas entry is marked selected.
    items.forEach { entry ->
        // Entries without a section (e.g. multiview) are never shown as selected
        val selected = entry.section != null && entry.section == state.section
        // The icon stays Cyan whether or not the item is selected. Selection shows as a Cyan
        // container at 12% alpha and Cyan text in place of white.
        NavigationDrawerItem(
            label = { DrawerItemLabel(entry.label) },
            selected = selected,
            onClick = remember(close, entry.onClick) { { close(entry.onClick) } },
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { DrawerItemIcon(entry.drawableRes, entry.label, selected, entry.icon) },
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = Cyan.copy(alpha = 0.12f),
                unselectedContainerColor = Color.Transparent,
                selectedIconColor = Cyan,
                unselectedIconColor = Cyan,
                selectedTextColor = Cyan,
                unselectedTextColor = Color.White,
            ),
        )
    }
}
