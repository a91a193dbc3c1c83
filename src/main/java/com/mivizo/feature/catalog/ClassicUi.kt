/*
 * Shared pieces of a remote-driven catalog UI: a colour palette, regexes for sorting category
 * names, two on-screen keyboard layouts, a PIN overlay, a focus and key modifier and a confirm
 * modal. ClassicPin keeps the typed digits and a highlighted row and column in local state. D-pad
 * keys reach it through remote() and move the highlight. OK or a tap runs press, which edits the
 * digits or hands them to actions.onPin. remote() asks for focus again whenever its key or
 * LocalRefocus changes, and ConfirmBox only draws, so its caller tracks the selected option.
 */
package com.mivizo.feature.catalog

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.mivizo.app.Panel

// ── Paleta ────────────────────────────────────────────────────────────────────
val CCyan    = Color(0xFF00F0FF)
val CMagenta = Color(0xFFFF2D95)
val CBlue    = Color(0xFF3B3BFF)
val CPink    = Color(0xFFE0457B)
val CText    = Color(0xFFF2F2F2)
val CMuted   = Color(0xFFB8B8C4)
val CTile    = Color(0xFF1A1A1F)

// Categorías para adultos.
val ADULT = Regex("adult|xxx|\\+ ?18|porn|erotic|for adults", RegexOption.IGNORE_CASE)

// Categorías infantiles/familiares.
val KIDS  = Regex("infantil|niñ|kids|niños|animad|anime|disney|cartoon|familia", RegexOption.IGNORE_CASE)

// Categorías de deportes/eventos.
val SPORTS = Regex("deport|sport|futbol|fútbol|soccer|nfl|nba|mlb|ufc|box|f1|liga|espn|evento|ppv", RegexOption.IGNORE_CASE)

// Detección de calidad UHD/4K.
val UHD  = Regex("4k|uhd|2160", RegexOption.IGNORE_CASE)

// Contador que, al cambiar, hace que remote() vuelva a pedir el foco.
val LocalRefocus = compositionLocalOf { 0 }

// Teclado en pantalla del login (minúsc. + dígitos + misc.).
val LOGIN_KEYS = listOf(
    listOf("⌫", "␣", "⇧", "✓", "✕", "@", "."),
    listOf("a", "b", "c", "d", "e", "f", "g"),
    listOf("h", "i", "j", "k", "l", "m", "n"),
    listOf("o", "p", "q", "r", "s", "t", "u"),
    listOf("v", "w", "x", "y", "z", "_", "-"),
    listOf("0", "1", "2", "3", "4", "5", "6"),
    listOf("7", "8", "9", "!", "#", "$", "%"),
    listOf("&", "*", "+", "=", "?", "/", ","),
)
/**
 * Rows here are six entries wide against seven in LOGIN_KEYS, so a column index valid in one
 * layout can be out of range in the other; "." appears twice, in the first and seventh rows.
 */
val KEYS = listOf(
    listOf("⌫", "␣", "MOV", "SER", ":", "."),
    listOf("a", "b", "c", "d", "e", "f"),
    listOf("g", "h", "i", "j", "k", "l"),
    listOf("m", "n", "o", "p", "q", "r"),
    listOf("s", "t", "u", "v", "w", "x"),
    listOf("y", "z", "*", "+", ",", "-"),
    listOf(".", "/", "0", "1", "2", "3"),
    listOf("4", "5", "6", "7", "8", "9"),
)

// ───────────────────────────── Gate e mensaje ──────────────────────────────────

@Composable
fun ClassicPin(state: SunsetUiState, actions: SunsetActions) {
    // Keyed on pinMode, so the typed digits reset to empty whenever the mode changes, while selR
    // and selC below keep the last highlighted cell.
    var pin by remember(state.pinMode) { mutableStateOf("") }
    // selR stays in 0..3 and selC in 0..2 because the key handler clamps them to the 4×3 grid in
    // keys.
    var selR by remember { mutableIntStateOf(0) }
    var selC by remember { mutableIntStateOf(0) }
    val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK"))
    // Any mode not listed, including an unknown string, gets the generic prompt.
    val title = when (state.pinMode) {
        "create" -> "Crea un PIN de 4 dígitos"
        "change_old" -> "Escribe tu PIN actual"
        "change_new" -> "Escribe el PIN nuevo"
        "disable" -> "PIN para desactivar el bloqueo"
        else -> "Escribe tu PIN"
    }
    // OK del mando o un toque sobre la tecla.
    fun press(key: String) {
        // OK hands the current digits to actions.onPin whatever their length, even empty; the only
        // check made here is the six-digit cap on typing.
        when (key) {
            // ⌫ solo borra.
            "⌫" -> pin = pin.dropLast(1)
            "OK" -> actions.onPin(pin)
            else -> if (pin.length < 6) pin += key
        }
    }
    // ATRÁS siempre cierra el PIN.
    BackHandler { actions.onDismissPin() }
    // The focus key includes pinMode, so remote() requests focus again each time the mode changes;
    // the backdrop is nearly opaque black.
    Box(Modifier.fillMaxSize().background(Color(0xF2000000)).remote(key = "pin${state.pinMode}") { k ->
        when {
            // Movement clamps instead of wrapping: Up on row 0 stays on row 0, Right on column 2
            // stays on column 2.
            k == Key.DirectionUp -> { selR = (selR - 1).coerceAtLeast(0); true }
            k == Key.DirectionDown -> { selR = (selR + 1).coerceAtMost(3); true }
            k == Key.DirectionLeft -> { selC = (selC - 1).coerceAtLeast(0); true }
            k == Key.DirectionRight -> { selC = (selC + 1).coerceAtMost(2); true }
            // Confirming on the highlighted cell behaves exactly like tapping that key, including
            // "⌫" and "OK".
            k.isOk() -> {
                press(keys[selR][selC])
                true
            }
            // Teclado físico: números directos.
            k.nativeKeyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // KEYCODE_0..KEYCODE_9 are consecutive, so subtracting KEYCODE_0
                // maps them onto '0'..'9'; for example key code 12 becomes '5'. Like the on-screen
                // keys, this stops at six digits.
                if (pin.length < 6) pin += (k.nativeKeyCode - KeyEvent.KEYCODE_0 + '0'.code).toChar()
                // The key is consumed even when the cap blocks the digit, so a seventh digit press
                // does nothing and goes nowhere else.
                true
            }
            else -> false
        }
    }, contentAlignment = Alignment.TopStart) {
        // Fixed 360 dp width fits three 70 dp keys with 6 dp gaps.
        Column(
            Modifier.align(Alignment.Center).width(360.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Filled.Lock, null, Modifier.size(36.dp), tint = CCyan)
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            Text("Solo números, de 4 a 6 dígitos.", color = CMuted, fontSize = 14.sp)
            // An empty PIN shows a four-dot placeholder; otherwise one bullet per digit, so five
            // typed digits show five bullets.
            Text(if (pin.isEmpty()) "· · · ·" else "●".repeat(pin.length), color = Color.White, fontSize = 30.sp, letterSpacing = 8.sp, modifier = Modifier.padding(vertical = 14.dp))
            // Shown for as long as state.pinError is true; typing here does not clear it.
            if (state.pinError) Text("PIN incorrecto o inválido.", color = Color(0xFFFF6B6B), fontSize = 14.sp)
            keys.forEachIndexed { r, row ->
                Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // A tap calls press directly and does not move selR or selC, so the highlight
                    // can differ from the key just tapped.
                    row.forEachIndexed { c, k ->
                        val f = r == selR && c == selC
                        // The highlighted key is white; otherwise OK gets its own teal and the
                        // rest dark grey.
                        Box(Modifier.size(width = 70.dp, height = 46.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (f) Color.White else if (k == "OK") Color(0xFF0E6E77) else Color(0xFF2A2A30)).clickable { press(k) }, contentAlignment = Alignment.Center) {
                            Text(k, color = if (f) Color.Black else Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Text("ATRÁS para cancelar", color = CMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// ── Utilidades de navegación y estructura comunes ────────────────────────────

// Hace el elemento enfocable, pide el foco 60 ms después de componerse (y cada vez que
// cambian key o LocalRefocus) y pasa a onKey las teclas pulsadas.
@Composable
fun Modifier.remote(key: Any? = Unit, onKey: (Key) -> Boolean): Modifier {
    // Remembered so the same requester is reused across recompositions and stays linked to this
    // element.
    val fr = remember { FocusRequester() }
    // Vuelve a pedir foco cuando cambia LocalRefocus.
    val refocus = LocalRefocus.current
    // A new key or refocus value cancels the pending effect and starts over, so only the latest
    // change requests focus; any exception from requestFocus is discarded.
    LaunchedEffect(key, refocus) { delay(60); runCatching { fr.requestFocus() } }
    // focusRequester comes before focusable so the requester attaches to this focus target; only
    // KeyDown reaches onKey, and KeyUp returns false so it passes on.
    return focusRequester(fr)
        .focusable()
        .onPreviewKeyEvent { ev -> if (ev.type == KeyEventType.KeyDown) onKey(ev.key) else false }
}

/**
 * The D-pad centre, Enter and numeric-pad Enter all count as confirm.
 */
fun Key.isOk() = this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

// Modal de confirmación: oscurece el fondo y centra una tarjeta con título, mensaje y
// opciones; la elegida va en magenta. El llamador gestiona las teclas; la tarjeta NO
// obtiene foco.
@Composable
fun BoxScope.ConfirmBox(title: String, message: String, options: List<String>, selected: Int) {
    // The scrim is drawn first so the card sits above it, and fillMaxSize makes it cover the whole
    // enclosing Box.
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)))
    Column(
        Modifier.align(Alignment.Center).width(460.dp).clip(RoundedCornerShape(16.dp))
            .background(Panel).border(1.dp, Outline, RoundedCornerShape(16.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is upper-cased and shown in cyan as a small header above the message.
        Text(title.uppercase(), color = CCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        // Long messages are cut to two lines with an ellipsis.
        Text(message, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 8.dp))
        // A selected index outside the options, such as -1, leaves every option unhighlighted.
        options.forEachIndexed { i, o ->
            val on = i == selected
            Text(o, color = if (on) Color.White else CText, fontSize = 17.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (on) CMagenta else Color(0xFF1F1F2B))
                    .padding(horizontal = 14.dp, vertical = 9.dp))
        }
    }
}
