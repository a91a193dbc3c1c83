/*
 * Draws a full-screen, D-pad-driven update prompt from the state an AppUpdater publishes,
 * recomposing whenever that state changes. UpdateScreen shows a common header (logo, title, notes,
 * size, mandatory notice) and then picks an action area by UpdateState subtype. Button rows go
 * through Buttons, which builds one or two NeonButtons and attaches a single shared FocusRequester
 * to the primary one. User actions call back into the updater (download, install, retry, snooze),
 * and onExit is reached only through Back on a mandatory update.
 */
package com.mivizo.app

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivizo.catalog.R
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cyan marks the title, the progress bar, the outline text and the focus border; Magenta fills the
 * primary button and colours the mandatory and failure notices; Background and Panel are the
 * screen and the track or secondary-button fills.
 */
val Cyan = Color(0xFF00F0FF)
val Magenta = Color(0xFFFF2D95)
val Background = Color(0xFF0A0A0F)
val Panel = Color(0xFF16161E)

/**
 * Full-screen update flow. Renders nothing while the updater has no update info.
 * On Available it asks whether to update now (download). On Ready it launches the
 * system installer when no permission is needed. Optional updates are dismissible;
 * mandatory ones are not.
 */
@Composable
fun UpdateScreen(updater: AppUpdater, activity: Activity, onExit: () -> Unit) {
    val state by updater.state.collectAsState()
    // Returning here also skips the BackHandler and both effects below, so Back is not intercepted
    // and no install or focus request happens while info is null.
    val info = state.info ?: return
    val mandatory = state.mandatory

    // Scope for user-triggered actions (download), so a recomposition can't cancel them.
    val scope = rememberCoroutineScope()

    // Focus target for the primary button so the D-pad works.
    val primaryFocus = remember { FocusRequester() }

    // Back = exit if mandatory, snooze otherwise.
    BackHandler(enabled = true) { if (mandatory) onExit() else updater.snooze() }

    // Request focus on the primary button each time the state type changes. Wait briefly
    // so the button is composed/attached first; runCatching guards the not-yet-attached case.
    LaunchedEffect(state::class) {
        // Keying on the class rather than the value means progress ticks inside Downloading do not
        // restart this effect. Downloading and Idle attach no primary button, so the request made
        // there fails and is swallowed.
        delay(150)
        runCatching { primaryFocus.requestFocus() }
    }

    // Launch the installer automatically once the download is ready and no permission is needed.
    LaunchedEffect(state) {
        // The delegated state property cannot be smart-cast, so it is copied into a local before
        // the type check. The effect restarts whenever the state becomes a different value, which
        // can call install again if a new Ready value arrives.
        val ready = state
        if (ready is UpdateState.Ready && !ready.needsPermission) updater.install(activity)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Background),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column at 560dp on wide screens, while fillMaxWidth lets it fill
        // anything narrower.
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.sunset_brand),
                contentDescription = null,
                modifier = Modifier.height(64.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(20.dp))

            Text(
                stringResource(R.string.update_title, info.versionName),
                color = Cyan,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            if (info.notes.isNotBlank()) {
                Text(
                    info.notes,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(8.dp))
            }
            if (info.sizeBytes > 0) {
                // Converts using binary megabytes, e.g. 15,728,640 bytes / 1,048,576 = 15.0, shown
                // as "15.0 MB". Locale.US keeps the decimal point a dot on every device locale.
                // Sizes of zero or below show no line at all.
                val mb = info.sizeBytes / (1024.0 * 1024.0)
                Text("%.1f MB".format(Locale.US, mb), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            }
            if (mandatory) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.update_mandatory),
                    color = Magenta,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(24.dp))

            // Binding the state to s lets each branch read fields of its own subtype, such as
            // progress, needsPermission and message.
            when (val s = state) {
                is UpdateState.Available -> {
                    Buttons(
                        primary = stringResource(R.string.update_now),
                        onPrimary = { scope.launch { updater.download() } },
                        secondary = if (mandatory) null else stringResource(R.string.update_later),
                        onSecondary = { updater.snooze() },
                        focus = primaryFocus,
                    )
                }

                is UpdateState.Downloading -> {
                    LinearProgressIndicator(
                        progress = { s.progress },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = Cyan,
                        trackColor = Panel,
                    )
                    Spacer(Modifier.height(10.dp))
                    // toInt truncates, so a progress of 0.437 reads as 43 percent, and anything
                    // below 0.01 reads as 0.
                    Text(
                        stringResource(R.string.update_downloading, (s.progress * 100).toInt()),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                }

                is UpdateState.Ready -> {
                    if (s.needsPermission) {
                        Text(
                            stringResource(R.string.update_permission),
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                    // Both labels run the same updater.install(activity) call; only the wording
                    // changes with needsPermission.
                    Buttons(
                        primary = if (s.needsPermission) {
                            // Permission still missing: the primary action leads to settings.
                            stringResource(R.string.update_open_settings)
                        } else {
                            stringResource(R.string.update_install)
                        },
                        onPrimary = { updater.install(activity) },
                        secondary = if (mandatory) null else stringResource(R.string.update_later),
                        onSecondary = { updater.snooze() },
                        focus = primaryFocus,
                    )
                }

                is UpdateState.Failed -> {
                    Text(
                        stringResource(R.string.update_failed, s.message),
                        color = Magenta,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry replaces the primary action, while the secondary button follows the
                    // same mandatory rule as the other branches.
                    Buttons(
                        primary = stringResource(R.string.update_retry),
                        onPrimary = { updater.retry() },
                        secondary = if (mandatory) null else stringResource(R.string.update_later),
                        onSecondary = { updater.snooze() },
                        focus = primaryFocus,
                    )
                }

                // With info present but the state Idle, only the header is drawn, with no buttons
                // or progress.
                UpdateState.Idle -> Unit
            }
        }
    }
}

/**
 * Draws a rounded, clickable label for D-pad use. indication = null turns off the default press
 * feedback, so focus is shown only by the Cyan border. Sharing the interaction source with
 * clickable lets collectIsFocusedAsState follow focus changes. Filled buttons get a Magenta
 * background with white text, and unfilled ones a Panel background with Cyan text.
 */
@Composable
fun NeonButton(
    text: String,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) Magenta else Panel)
            .border(2.dp, if (focused) Cyan else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (filled) Color.White else Cyan,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Lays out the primary button and an optional secondary one, 14dp apart. Only the primary button
 * carries the focus requester, so UpdateScreen's focus effect always lands on it. The same
 * requester is reused across state branches; this works because only one Buttons row is composed
 * at a time.
 */
@Composable
fun Buttons(
    primary: String,
    onPrimary: () -> Unit,
    secondary: String?,
    onSecondary: () -> Unit,
    focus: FocusRequester,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        NeonButton(primary, filled = true, onClick = onPrimary, modifier = Modifier.focusRequester(focus))
        if (secondary != null) NeonButton(secondary, filled = false, onClick = onSecondary)
    }
}
