package com.mivizo.feature.catalog

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.app.Cyan
import com.mivizo.app.Panel
import com.mivizo.core.CatalogItem

// Tokens of the touch look; Cyan, Magenta and Panel come from the app package.
val Muted = Color(0xFF9A9AAB)
val Gold = Color(0xFFFFC940)
val Outline = Color(0xFF2A2A38)
val Soft = Color(0xFFD4D4DE)

/** Rounded brand button; secondary ones sit on the panel colour. On TV the focused one is outlined white. */
@Composable
internal fun BrandButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    isTv: Boolean = false,
    compact: Boolean = false,
) {
    // The same source feeds clickable and the focus state, so the border tracks this button's own
    // focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (secondary) Panel else Cyan)
            .border(1.dp, if (isTv && focused) Color.White else if (secondary) Outline else Cyan, shape)
            .clickable(interactionSource = source, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 8.dp else 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (secondary) Color.White else Color.Black,
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Full-width primary button with the play glyph. */
@Composable
internal fun PlayButton(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Cyan)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.Black)
        Text(text, color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Small outlined label in [color]. */
@Composable
internal fun Tag(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Selectable chip (categories, seasons); the selected one is filled cyan. */
@Composable
internal fun KindChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip has a cyan fill and border with black text; the others get the panel fill
    // and outline.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Cyan else Panel)
            .border(1.dp, if (selected) Cyan else Outline, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.Black else Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 20.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// Item contents handed to LazyRow items() are lambdas: a class implementing a @Composable function
// type with parameters gets no erased invoke bridge, so the lazy list could not call it.

/** One cast member: initials on the brand colour of the name, the name below. */
@Suppress("FunctionName")
internal fun CastMemberItem(cast: List<String>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val name = cast[index]
    Column(Modifier.width(76.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // index must stay below cast.size, or cast[index] throws. A 64 dp box with 32 dp corners
        // is a full circle.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(32.dp)).background(brandBrush(name)),
            contentAlignment = Alignment.Center,
        ) { Text(artInitials(name), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        Text(
            name, color = Soft, fontSize = 12.sp, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
internal fun DrawerItemLabel(label: String) {
    Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The section's drawable when it has one, else the vector icon (tinted by the drawer colours). */
@Composable
internal fun DrawerItemIcon(res: Int?, label: String, selected: Boolean, icon: ImageVector) {
    // A non-null res takes the drawable and its selected look; otherwise the vector icon is used.
    if (res != null) NavIcon(res, label, 24.dp, selected) else Icon(icon, contentDescription = label)
}

/** One channel of the panel picker; a click adds it as a panel. */
@Composable
internal fun panelItem(item: CatalogItem, actions: SunsetActions, isTv: Boolean) {
    // Each click calls onAddPanel again; nothing here stops the same channel from being added
    // twice.
    BrandButton(item.title, { actions.onAddPanel(item) }, Modifier.fillMaxWidth(), secondary = true, isTv = isTv)
}
