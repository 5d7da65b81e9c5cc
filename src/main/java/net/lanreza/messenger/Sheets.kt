/*
 * Builds three modal bottom sheets on top of a Session, and each sheet closes through its own
 * onDismiss callback. The identity sheet reads session.account and passes it to two private
 * helpers. share wraps it in an invite link and opens the system chooser, while copy puts the bare
 * account on the clipboard. The invite sheet keeps the peer ID and an optional name in remembered
 * state, seeded from session.pendingPeer, and hands both to session.invite before it dismisses.
 * The verify sheet only reads session.active and session.safetyNumbers, and shows either the
 * matching number or a placeholder line.
 */
package net.lanreza.messenger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The link a person shares so someone else can add them. */
internal fun inviteLink(id: String) = "lanreza://add/$id"

/**
 * Writes text to the system clipboard through the ClipboardManager service. The cast assumes the
 * CLIPBOARD_SERVICE lookup returns a ClipboardManager.
 */
private fun copy(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "LanreZa" is only the clip's label; the copied content is text. This replaces whatever was
    // on the primary clip before.
    cm.setPrimaryClip(ClipData.newPlainText("LanreZa", text))
}

/**
 * Offers text to other apps with an ACTION_SEND intent of type text/plain.
 */
private fun share(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping the intent in a chooser makes the user pick the target app on every share, and
    // "Share invite link" is the chooser's title.
    context.startActivity(Intent.createChooser(intent, "Share invite link"))
}

// MARK: - Your ID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentitySheet(session: Session, onDismiss: () -> Unit) {
    // Read once during composition so the button callbacks below can use it for clipboard and
    // activity calls.
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ground) {
        Column(
            Modifier.padding(24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Eyebrow("Your ID", color = signal)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = signalBg,
                border = BorderStroke(1.dp, signal.copy(alpha = 0.4f)),
            ) {
                // Shows session.account exactly as stored, in a large monospace face with nothing
                // added around it.
                Text(
                    session.account,
                    Modifier.fillMaxWidth().padding(vertical = 26.dp),
                    color = ink, fontSize = 36.sp, fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                "Give this to someone and they can start a conversation with you. " +
                    "It reveals nothing on its own.",
                color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            Button(
                onClick = { share(context, inviteLink(session.account)) },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = signal, contentColor = deep),
            ) { Text("Share invite link") }
            OutlinedButton(onClick = { copy(context, session.account) }, modifier = Modifier.fillMaxWidth()) {
                Text("Copy to clipboard")
            }
        }
    }
}

// MARK: - Invite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteSheet(session: Session, onDismiss: () -> Unit) {
    // Pre-filled from session.pendingPeer, e.g. after tapping an invite link
    var peer by remember { mutableStateOf(session.pendingPeer) }
    // Both fields survive recomposition through remember. Because of that, peer takes
    // session.pendingPeer only on first composition, and a later change to pendingPeer while the
    // sheet is open does not refill the field.
    var name by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ground) {
        Column(
            Modifier.padding(24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("New conversation", color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Every edit is uppercased before it is stored, so typing "ab12" holds "AB12", and
            // pasted text is converted the same way.
            OutlinedTextField(
                value = peer,
                onValueChange = { peer = it.uppercase() },
                label = { Text("Their ID") },
                placeholder = { Text("F1E2D3C4-B5A6978A") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                ),
            )
            Text(
                "If they sent you a link, tapping it fills this in for you.",
                color = muted, fontSize = 12.sp,
            )
            // Accepts any text, and may be left empty.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Their name  (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                ),
            )
            Text(
                "Only stored on this phone. The server never sees it.",
                color = muted, fontSize = 12.sp,
            )
            // Enabled only when peer holds at least one non-whitespace character, so "   " keeps
            // the button disabled while an empty name does not. session.invite runs before
            // onDismiss, so the sheet closes only after that call returns.
            Button(
                onClick = { session.invite(peer, name); onDismiss() },
                Modifier.fillMaxWidth(),
                enabled = peer.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = signal, contentColor = deep),
            ) { Text("Start") }
        }
    }
}

// MARK: - Verify

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerifySheet(session: Session, onDismiss: () -> Unit) {
    // Nullable. With no active conversation, number is null and the lookup into safetyNumbers is
    // skipped.
    val active = session.active
    // Also null when the active conversation has no entry in safetyNumbers yet.
    val number = active?.let { session.safetyNumbers[it] }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ground) {
        Column(
            Modifier.padding(24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Read these numbers aloud", color = ink, fontWeight = FontWeight.SemiBold)
            Text(
                "If they match on both phones, no one is listening in. " +
                    "If they differ, stop — the server may be swapping keys.",
                color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            // A null number and an empty string both fall through to the placeholder text. Inside
            // this branch, number is smart-cast to non-null, which is what lets it be passed
            // straight to Text.
            if (!number.isNullOrEmpty()) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = elevated) {
                    Text(
                        number,
                        Modifier.fillMaxWidth().padding(20.dp),
                        color = ink, fontSize = 18.sp, fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Shown both when no conversation is active and when the active one has no number
                // yet; the wording does not tell the two cases apart.
                Text("No number yet — it appears once the conversation is set up.",
                    color = muted, fontSize = 13.sp)
            }
        }
    }
}
