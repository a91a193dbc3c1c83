/*
 * Draws one navigation rail entry inside a BoxScope. A full-size box picks its fill from focus
 * first, then the active state. An optional accent bar sits at its start edge, and a row holds a
 * fixed-width icon slot followed by the label. Every size choice reads `expanded.value`, so the
 * icon slot, icon size and label visibility all switch together when that state changes. Entries
 * with an image go through NavIcon, and the others use a tinted material Icon.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Content of one rail entry: focus / active background, the active marker, the icon and,
 * when the rail is expanded, the label.
 */
@Composable
internal fun BoxScope.NeonRailItemContent(
    focused: Boolean,
    active: Boolean,
    rowH: Dp,
    entry: RailEntry,
    utility: Boolean,
    expanded: MutableState<Boolean>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .then(
                when {
                    // Focus wins over active, because `when` stops at the first true branch. A
                    // focused active entry gets the elevated fill, not the cyan tint.
                    focused -> Modifier.background(NElevated)
                    active -> Modifier.background(NCyan.copy(alpha = 0.12f))
                    else -> Modifier
                },
            ),
    ) {
        // The marker is drawn before the Row, so the row's content paints over it where they
        // overlap.
        if (active) {
            // This is a 2 dp by 20 dp bar, vertically centred on the start edge.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(2.dp)
                    .height(20.dp)
                    .background(NCyan),
            )
        }
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The slot is 48 dp wide when expanded and 32 dp when collapsed, with height rowH.
            // This keeps icons in one column whether or not a label follows.
            Box(
                Modifier.size(if (expanded.value) 48.dp else 32.dp, rowH),
                contentAlignment = Alignment.Center,
            ) {
                // Copying to a local val lets the null check smart-cast `image` for the NavIcon
                // call.
                val image = entry.image
                if (image != null) {
                    // The last argument is true when the entry is either focused or active.
                    NavIcon(
                        image,
                        entry.label,
                        if (expanded.value) 30.dp else 28.dp,
                        focused || active,
                    )
                } else {
                    Icon(
                        entry.icon,
                        contentDescription = entry.label,
                        modifier = Modifier.size(if (expanded.value) 24.dp else 22.dp),
                        tint =
                            if (focused) {
                                // Focus overrides the other tints, so a focused utility entry is
                                // drawn with NText, not NMuted.
                                NText
                            } else {
                                // Active is checked before utility, so an unfocused entry that is
                                // both uses NCyan.
                                when {
                                    active -> NCyan
                                    utility -> NMuted
                                    else -> NText
                                }
                            },
                    )
                }
            }
            if (expanded.value) {
                // The label appears only when expanded and stays on one line. Its colour is NMuted
                // only when the entry is unfocused, utility and not active. SemiBold weight marks
                // the active entry.
                Text(
                    text = entry.label,
                    modifier = Modifier.padding(start = 4.dp, end = 8.dp),
                    style =
                        NType.menu.copy(
                            color = if (focused || !utility || active) NText else NMuted,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
