package com.mivizo.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivizo.core.CatalogItem
import com.mivizo.core.EpgEntry
import com.mivizo.core.Progress

// Fila compacta de canal para el grid Live del look Neópolis: chip de
// logo 64x44 con color de marca, nombre ellipsized, y el programa
// actual del EPG en una sola línea (o la categoría, si no hay guía
// disponible). El canal en reproducción resalta con un indicador cian
// lateral + tinte cian y muestra la barra de progreso EPG.
internal fun NeonLiveRowContent(
    ch: CatalogItem,
    state: SunsetUiState,
    playing: Boolean,
    current: EpgEntry?,
    now: Long,
    catName: Map<String, String>,
): @Composable BoxScope.(Boolean) -> Unit = { focused ->
    val bg = when {
        // Playing is checked before focused, so a focused channel that is playing keeps the cyan
        // tint rather than the elevated color.
        playing -> NCyan.copy(alpha = 0.1f)
        focused -> NElevated
        else -> NPanel
    }
    val nameColor = if (playing) NCyan else NText
    val epg = state.epgByKey[ch.key]
    val lastLine = if (!playing && epg != null)
        Progress.epgCurrent(epg, now)?.title else null

    Row(modifier = Modifier.fillMaxWidth().height(66.dp).background(bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The 2dp strip is always laid out and only painted when playing, so the logo and text
        // stay in the same place on every row.
        Box(Modifier.width(2.dp).height(28.dp)
            .then(if (playing) Modifier.background(NCyan) else Modifier))
        // The clip comes before the background so the brand color is drawn with the 8dp rounded
        // corners.
        Box(Modifier.padding(start = 8.dp).size(64.dp, 44.dp)
            .clip(RoundedCornerShape(8.dp)).background(brandBrush(ch.key)),
            contentAlignment = Alignment.Center) {
            NLogo(ch.imageUrl, ch.title, Modifier.fillMaxSize().padding(4.dp), initialsSize = 20.sp)
        }
        // With weight(1f) the text column takes the leftover width, so the favorite heart stays at
        // the end and long names are cut with an ellipsis.
        Column(Modifier.weight(1f).padding(start = 12.dp, end = 10.dp)) {
            Text(ch.title, style = NType.label.copy(color = nameColor),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When the channel is playing but current is null, lastLine is also null, so the row
            // shows the category even if a guide exists.
            if (playing && current != null)
                NEpgProgress(entry = current, nowSeconds = now,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
            else {
                // Programa actual del EPG cuando hay guía; categoría como
                // respaldo cuando aún no hay datos.
                val line = if (lastLine != null) "Ahora · $lastLine"
                    else HomeRows.shortCategory(catName[ch.categoryId] ?: "En vivo")
                Text(line, style = NType.caption, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // The heart only takes space when the channel is a favorite, so its 10dp end padding
        // appears only then.
        if (ch.key in state.favorites)
            Text("♥", color = NMagenta, fontSize = 14.sp,
                modifier = Modifier.padding(end = 10.dp))
    }
}
