/*
 * Renders the panel picker as a composable function object that callers invoke like any
 * @Composable lambda. Each call lays out a title, a close button wired to onDismissPanelPicker, a
 * limit hint and a lazy list. The list draws every entry of state.liveItems through panelItem,
 * passing along the same actions and isTv flag.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.catalog.R

class PanelPickerContent(
    private val state: SunsetUiState,
    private val actions: SunsetActions,
    private val isTv: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width the close button leaves, so the button
                // sits at the row's end.
                Text(
                    text = stringResource(R.string.add_panel),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                BrandButton(stringResource(R.string.close), actions.onDismissPanelPicker, isTv = isTv, compact = true)
            }
            Text(
                text = stringResource(R.string.panel_limit_hint),
                color = Muted,
                fontSize = 13.sp
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by item key, which must be unique within liveItems because
                // Compose rejects duplicate keys; keys keep row state with its item when the list
                // changes.
                items(items = state.liveItems, key = { it.key }) { item ->
                    panelItem(item, actions, isTv)
                }
            }
        }
    }
}
