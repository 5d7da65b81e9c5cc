/*
 * Renders the settings page for a Session as one scrolling column of sections and wires its
 * controls either to the session or to Android intents. During composition it reads the account,
 * Tor flag, security code, invite payload and storage footprint from the session, and the traffic
 * counters from NetStats. It writes back only through the Tor switch, which sets session.useTor,
 * and the reset dialog, which calls session.forgetIdentity and then onBack. Two pieces of
 * remembered state connect taps to UI: a mirror of the Tor flag and the flag that shows the reset
 * dialog. Card, Stat and Ghost are shared layout pieces, while copy, openUrl and share hand text
 * to the clipboard or to other activities.
 */
package net.lanreza.messenger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CallMade
import androidx.compose.material.icons.outlined.CallReceived
import androidx.compose.material.icons.outlined.EnhancedEncryption
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onBack runs both from the top-bar arrow and after a confirmed identity reset, so the caller must
 * treat either as leaving the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(session: Session, onBack: () -> Unit) {
    val context = LocalContext.current
    // A local copy is kept so the Switch redraws at once on a tap. It is seeded from
    // session.useTor on first composition only, and each toggle afterwards writes both this state
    // and the session.
    val torOn = remember { mutableStateOf(session.useTor) }
    // This flag only governs the AlertDialog at the end of the function. It is true from the tap
    // on Reset identity until either dialog button or a dismissal clears it.
    val confirmReset = remember { mutableStateOf(false) }

    // In the Column below, padding(inset) comes before verticalScroll, so the scroll area starts
    // below the top bar. The 20dp padding and the navigation-bar padding come after it, so they
    // scroll along with the content.
    Scaffold(
        containerColor = ground,
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = ink, style = Ty.Title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = ink2)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ground, titleContentColor = ink)
            )
        }
    ) { inset ->
        Column(
            modifier = Modifier
                .padding(inset)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(26.dp)
        ) {
            // Your ID, with copy and share.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow("Your ID", color = signal)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(signalBg, RoundedCornerShape(12.dp))
                        .border(1.dp, signal.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .padding(16.dp)
                ) {
                    // The full account string is shown with no line or length limit, so a long ID
                    // wraps inside the box rather than being cut.
                    Text(
                        session.account, color = ink, fontSize = 22.sp,
                        fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace
                    )
                }
                // Each button gets weight(1f), so the two split the row's width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both buttons use the same account. This one prepends the add prefix and
                    // sends the text through the share chooser, while Copy ID puts the bare
                    // account on the clipboard.
                    Ghost("Share link", Modifier.weight(1f)) { share(context, "lanreza://add/${session.account}") }
                    Ghost("Copy ID", Modifier.weight(1f)) { copy(context, session.account) }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Eyebrow("Connection")
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Shield, null, tint = ink2, modifier = Modifier.size(18.dp))
                        Text("Route over Tor", style = Ty.BodyS, color = ink, modifier = Modifier.weight(1f).padding(start = 10.dp))
                        // The switch shows torOn rather than session.useTor, so an outside change
                        // to the session flag does not appear here until the screen is composed
                        // anew.
                        Switch(
                            checked = torOn.value,
                            onCheckedChange = { torOn.value = it; session.useTor = it },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = ground, checkedTrackColor = signal,
                                uncheckedThumbColor = ink3, uncheckedTrackColor = ground2,
                                uncheckedBorderColor = rule
                            )
                        )
                    }
                    // Nothing on this screen reconnects. It only stores the flag, which matches
                    // the note's "next time" wording.
                    Text(
                        "Reach other people through the Tor network instead of a direct relay. Takes effect the next time LanreZa connects.",
                        style = Ty.Small, color = muted
                    )
                }
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Core network", style = Ty.BodyS.sized(15, FontWeight.Medium), color = ink, modifier = Modifier.weight(1f))
                    }
                    Text(
                        "LanreZa messages travel end-to-end encrypted through a peer overlay — there is no home server to point at.",
                        style = Ty.Small, color = muted
                    )
                }
            }

            // Usage — what this install has moved, and what it holds on the phone.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Eyebrow("Usage")
                Card {
                    // The counters are read once per composition, and nothing in this function
                    // schedules a re-read. The shown figures change only when the screen
                    // recomposes for another reason or is opened again.
                    Stat("Sent", formatBytes(NetStats.sentBytes.load()), Icons.Outlined.CallMade)
                    Stat("Received", formatBytes(NetStats.recvBytes.load()), Icons.Outlined.CallReceived)
                    // ownFootprintBytes is called inside composition, so it runs again on every
                    // recomposition of this screen.
                    Stat("On this phone", formatBytes(session.ownFootprintBytes()), Icons.Outlined.Storage)
                }
                Text(
                    "Data is what LanreZa has sent and received over the network on this phone. " +
                        "Storage is what it keeps here — your identity, message history, and the Tor cache.",
                    color = muted, fontSize = 12.sp, lineHeight = 17.sp
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Eyebrow("App")
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.EnhancedEncryption, null, tint = ink2, modifier = Modifier.size(18.dp))
                        Text("Security code", style = Ty.BodyS, color = ink, modifier = Modifier.weight(1f).padding(start = 10.dp))
                        Text(session.securityCode(), style = Ty.BodyS.mono(), color = signal)
                    }
                    // The invite payload goes through the same share helper, so its chooser
                    // carries the same "Share invite link" title as the ID link above.
                    TextButton(onClick = { share(context, session.invitePayload()) }, contentPadding = PaddingValues(0.dp)) {
                        Text("Share invite", color = signal, style = Ty.BodyS)
                    }
                    // The status page address is fixed in code. openUrl hands it to whatever app
                    // handles a VIEW intent for it.
                    TextButton(onClick = { openUrl(context, "https://network-status.example/") }, contentPadding = PaddingValues(0.dp)) {
                        Text("Open the live network status", color = signal, style = Ty.BodyS)
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow("Identity")
                // Tapping here only raises the confirmation flag. Nothing is erased until the
                // dialog's Reset button is pressed.
                OutlinedButton(
                    onClick = { confirmReset.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, amber)
                ) { Text("Reset identity", color = amber, style = Ty.Body.sized(15, FontWeight.Medium)) }
                Text(
                    "Erases the identity and all messages from this phone. It cannot be recovered.",
                    color = muted, fontSize = 12.sp
                )
            }
        }
    }

    // The dialog sits outside the Scaffold but inside the same composable, so it shows over the
    // whole screen whenever confirmReset is true.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton(onClick = { confirmReset.value = false; session.forgetIdentity(); onBack() }) {
                    // The confirm action first clears the flag, then calls forgetIdentity, then
                    // onBack. Navigation therefore happens only after the erase call returns.
                    Text("Reset", color = amber)
                }
            },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Cancel", color = ink2) } },
            title = { Text("Reset identity?", style = Ty.Title, color = ink) },
            text = { Text("This cannot be undone. The current identity and every message on this phone will be gone for good.", style = Ty.BodyS, color = ink2) },
            containerColor = elevated
        )
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // This helper is the shared container for every section: full width, rounded 12dp background
    // and border, 16dp inner padding, and 10dp between children. The caller's content runs in
    // ColumnScope, so it can use weight and other column modifiers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(elevated, RoundedCornerShape(12.dp))
            .border(1.dp, rule, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) { content() }
}

@Composable
private fun Stat(label: String, value: String, icon: ImageVector) {
    // The label takes weight(1f), which pushes the value to the right edge. For example, "Sent"
    // sits at the left and the formatted byte count lines up at the right across all three rows.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = ink2, modifier = Modifier.size(18.dp))
        Text(label, color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(start = 10.dp))
        Text(
            value, color = signal, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun Ghost(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Ghost differs from a plain OutlinedButton only in its fixed shape, border colour and text
    // colour. Callers pass the modifier, such as the weight used in the ID row.
    OutlinedButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, rule2)
    ) { Text(label, color = signal) }
}

private fun copy(context: Context, text: String) {
    // "LanreZa" is the clip's label, not its content. Only the text argument is pasted.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("LanreZa", text))
}

/**
 * The URL is parsed as given and opened through an implicit ACTION_VIEW intent, so the choice of
 * target app is left to the system.
 */
private fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

private fun share(context: Context, text: String) {
    // This plain-text SEND intent puts the whole string into EXTRA_TEXT.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping the intent in createChooser makes the system show its picker each time, even if the
    // user has a default app for sharing text.
    context.startActivity(Intent.createChooser(send, "Share invite link"))
}
