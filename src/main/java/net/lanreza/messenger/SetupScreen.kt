/*
 * Renders the one screen that either creates a new identity or unlocks an existing one. Every
 * label and section switches on whether the session's stage is locked. State held with remember
 * keeps the draft ID, the passphrase, the server panel's open flag, and copies of the routing
 * choice and relay text. Routing and relay edits are written back to the session at once, while
 * the ID and passphrase reach it only through the submit button. Private helpers give the screen
 * one caption style, one full-width button, one outlined text field and a ripple-free click
 * modifier.
 */
package net.lanreza.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Identity and server setup.
 */
@Composable
fun SetupScreen(session: Session) {
    // Read on every recomposition, so a stage change flips the screen between create and unlock
    // modes; the remembered values below carry over that flip unchanged.
    val locked = session.stage is Stage.Locked
    // The draft ID is made once when the screen first composes and survives recomposition. Only
    // the refresh button replaces it, so the ID submitted is the one last shown.
    var id by remember { mutableStateOf(Session.newId()) }
    // Kept only in composition memory and handed to the session on submit; it starts empty each
    // time the screen enters composition.
    var passphrase by remember { mutableStateOf("") }
    var serverExpanded by remember { mutableStateOf(false) }
    // Copied from the session once. Changes made to the session elsewhere are not picked up here,
    // so the switch handler below writes both sides itself.
    var useTor by remember { mutableStateOf(session.useTor) }
    // Seeded once from the session, then re-read from it whenever the routing switch flips, so the
    // field shows whatever the session holds after that change.
    var relayText by remember { mutableStateOf(session.relayText) }

    // Submitting needs a passphrase of at least eight characters, counted as UTF-16 chars. In
    // create mode the ID must also be non-empty; in unlock mode the ID is ignored. For example, a
    // seven-letter passphrase keeps the button disabled in both modes.
    val canSubmit = passphrase.length >= 8 && (locked || id.isNotEmpty())

    // The background is drawn before the safe-drawing padding, so the ground color fills behind
    // system bars and cutouts while the content stays inside them. The horizontal and bottom
    // padding come after the scroll, so they scroll with the content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ground)
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp)
                .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        Brand()

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (locked) "Welcome back." else "Private by construction.",
                color = ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.6).sp,
            )
            Text(
                text =
                    if (locked) {
                        "Your messages live on this phone and nowhere else."
                    } else {
                        "Messages readable only on the phones in the conversation. No phone number, no account to surrender."
                    },
                color = ink2,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        }

        // The ID card appears only when creating. Unlock passes no ID to the session, so nothing
        // here is shown in that mode.
        if (!locked) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow("Your ID", color = signal)
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(signalBg, RoundedCornerShape(12.dp))
                            .border(1.dp, signal.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                            .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weighted to take the width left after the fixed 40 dp button, so a long ID
                    // wraps onto more lines instead of pushing the button off the row.
                    Text(
                        text = id,
                        modifier = Modifier.weight(1f),
                        color = ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                    )
                    Box(
                        modifier =
                            Modifier
                                .size(40.dp)
                                .background(ground.copy(alpha = 0.4f), RoundedCornerShape(9.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Replacing the ID changes only local state; nothing reaches the session
                        // until Create identity is pressed.
                        IconButton(
                            onClick = { id = Session.newId() },
                            content = {
                                Icon(
                                    painter = icon(
                                        viewportWidth = 24f,
                                        fill = ground.copy(alpha = 0.7f),
                                    ) {
                                        path(
                                            pathFillType = PathFillType.EvenOdd,
                                            pathBuilder = {
                                                moveTo(17.65f, 6.35f)
                                                curveTo(16.2f, 4.9f, 14.21f, 4f, 12f, 4f)
                                                curveTo(7.58f, 4f, 4f, 7.58f, 4f, 12f)
                                                reflectiveCurveTo(7.58f, 20f, 12f, 20f)
                                                curveTo(15.73f, 20f, 18.84f, 17.45f, 19.73f, 14f)
                                                horizontalLineTo(17.65f)
                                                curveTo(16.83f, 16.33f, 14.61f, 18f, 12f, 18f)
                                                curveTo(8.69f, 18f, 6f, 15.31f, 6f, 12f)
                                                reflectiveCurveTo(8.69f, 6f, 12f, 6f)
                                                curveTo(13.66f, 6f, 15.14f, 6.69f, 16.22f, 7.78f)
                                                lineTo(13f, 11f)
                                                horizontalLineTo(20f)
                                                verticalLineTo(4f)
                                                lineTo(17.65f, 6.35f)
                                                close()
                                            },
                                        )
                                    },
                                    contentDescription = "New identity",
                                )
                            },
                        )
                    }
                }
                Caption(
                    "Generated rather than chosen, from letters that cannot be confused when read aloud.",
                )
            }
        }

        // The one-tap unlock appears only when locked and the session's canUseStored flag is set.
        // The passphrase path below stays available either way.
        if (locked && session.canUseStored) {
            Filled("Unlock", onClick = session::unlockWithStored)
            Text(
                text = "or enter your passphrase",
                modifier = Modifier.fillMaxWidth(),
                color = muted,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Eyebrow("Passphrase")
            // Masked with the password transformation. Only the display is hidden; the value
            // handed to the session is the raw input.
            Field(
                value = passphrase,
                onValueChange = { passphrase = it },
                placeholder = "At least 8 characters",
                secret = true,
            )
            if (!locked) {
                Caption(
                    "This encrypts everything stored on the phone. It cannot be recovered — if you lose it, the identity is gone.",
                )
            }
        }

        // The previous problem is cleared before the call, so any message shown afterwards comes
        // from this attempt. The mode picks between unlock with the passphrase alone and create
        // with the draft ID and passphrase.
        Filled(
            label = if (locked) "Unlock" else "Create identity",
            enabled = canSubmit,
            onClick = {
                session.problem = null
                if (locked) session.unlock(passphrase) else session.create(id, passphrase)
            },
        )

        // Offered only when locked. It calls the session directly, with no confirmation step on
        // this screen.
        if (locked) {
            Text(
                text = "Start over with a new identity",
                modifier = Modifier.fillMaxWidth().clickableNoRipple { session.forgetIdentity() },
                color = amber,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        // The banner shows whenever the session holds a non-null message, in either mode. The
        // submit button clears it first, so a new attempt removes a message left from an earlier
        // one.
        session.problem?.let { problem ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF2B1E10), RoundedCornerShape(10.dp))
                        .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = "⚠", color = amber)
                Text(text = problem, color = ink2, fontSize = 13.sp)
            }
        }

        // Server. Collapsed by default.
        Column {
            // The whole header row toggles the panel. The flag is local and starts false, so the
            // panel is closed again whenever the screen re-enters composition.
            Row(
                modifier = Modifier.fillMaxWidth().clickableNoRipple { serverExpanded = !serverExpanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Eyebrow("Server")
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (serverExpanded) "▲" else "▼",
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            if (serverExpanded) {
                Column(
                    modifier = Modifier.padding(top = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Order matters here: the session's flag is set first, then the relay text
                        // is read back from the session. Reversing these steps would show the text
                        // from before the switch.
                        Switch(
                            checked = useTor,
                            onCheckedChange = {
                                useTor = it
                                session.useTor = it
                                relayText = session.relayText
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = signal),
                        )
                        Text(
                            text = "Route over Tor",
                            modifier = Modifier.padding(start = 10.dp),
                            color = ink,
                        )
                    }
                    Caption(
                        if (useTor) {
                            "Your carrier sees Tor rather than this server, and the server never learns your address. Tor is built in. The first connection is slower while circuits build. It does not hide your phone's location from the carrier — nothing can."
                        } else {
                            "Your carrier can see which server you connect to, though not what you say."
                        },
                    )
                    // The server address can only be edited with Tor off.
                    if (!useTor) {
                        // Every keystroke goes to both the local copy and the session, so the
                        // session is updated on each edit rather than on submit.
                        Field(
                            value = relayText,
                            onValueChange = {
                                relayText = it
                                session.relayText = it
                            },
                            placeholder = "https://relay.example",
                        )
                    }
                }
            }
        }
    }
}

/**
 * The shared muted style for the explanatory notes under the ID card, the passphrase field and the
 * routing switch.
 */
@Composable
private fun Caption(text: String) {
    Text(
        text = text,
        color = muted,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
}

/**
 * A full-width, 52 dp primary button. Its disabled colors are faded versions of the enabled ones,
 * so while a condition is unmet, such as a short passphrase, the button stays visible but dimmed.
 */
@Composable
private fun Filled(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = signal,
                contentColor = deep,
                disabledContainerColor = signal.copy(alpha = 0.4f),
                disabledContentColor = deep.copy(alpha = 0.6f),
            ),
    ) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A single-line outlined field; secret turns on masking. Both focus states use the same container
 * and text colors, so only the border and cursor change on focus.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = muted) },
        singleLine = true,
        visualTransformation =
            if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = ink,
                unfocusedTextColor = ink,
                focusedBorderColor = signal,
                unfocusedBorderColor = rule,
                cursorColor = signal,
                focusedContainerColor = inset,
                unfocusedContainerColor = inset,
            ),
    )
}

/** A tappable area without the ripple, for the muted secondary controls. */
@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.clickable(
        interactionSource =
            remember {
                // Remembered so that each call site keeps one interaction source across
                // recompositions instead of getting a new one every time.
                MutableInteractionSource()
            },
        indication = null,
        onClick = onClick,
    )
