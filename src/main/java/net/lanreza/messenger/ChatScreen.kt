/*
 * Draws a single conversation on top of a shared Session. ChatScreen owns the draft text and the
 * verify-sheet flag, and hands them to the stateless Composer and VerifySheet. Reads flow from the
 * session into Transcript, Bubble and LinkBadge: this label's history, the Tor state, the link
 * state and the relay host. Writes go back through session.active, session.send and
 * session.pickerUpload. An image picked in the system content picker is uploaded in a coroutine
 * tied to this composition.
 */
package net.lanreza.messenger

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import uniffi.lanreza_ffi.TorState

/**
 * One conversation. The top bar carries the peer label and a shield that opens the verification
 * sheet; the link badge and the composer sit at the bottom, the transcript in between.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(session: Session, label: String, onBack: () -> Unit) {
    // The draft lives here rather than in Composer, so onSend can read and clear it in one step.
    // Plain remember keeps it only as long as this composition, not across activity recreation.
    var draft by remember { mutableStateOf("") }
    // Gates the VerifySheet at the end of this function: the shield button sets it and the sheet's
    // dismiss callback clears it.
    var showVerify by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Coroutines launched in this scope, such as the upload below, are cancelled when ChatScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Mark this conversation as the active one ...
    LaunchedEffect(label) { session.active = label }
    // ... and let BACK leave this chat.
    BackHandler { onBack() }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { session.pickerUpload(ctx, uri) }
    }

    Scaffold(
        containerColor = ground,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(label, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = ink) }
                },
                actions = {
                    IconButton(onClick = { showVerify = true }) { Icon(Icons.Filled.Shield, "Verify", tint = muted) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ground, titleContentColor = ink),
            )
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding().imePadding()) {
                // The badge and the composer share one column, so imePadding lifts both above the
                // keyboard together.
                LinkBadge(session)
                // onSend copies draft into t, clears the field, then passes t to session.send.
                // Composer fires it only for non-blank text, so "   " never reaches send, while "
                // hi " is sent unchanged.
                Composer(
                    value = draft,
                    onValue = { draft = it },
                    onSend = { val t = draft; draft = ""; session.send(t) },
                    onAttach = { picker.launch("image/*") },
                )
            }
        },
    ) { pad ->
        Box(modifier = Modifier.padding(pad).fillMaxSize()) {
            // Transcript is given the label so it shows only this conversation's history.
            Transcript(session, label)
        }
    }

    // Composed only while showVerify is true; onDismiss resets the flag so the next shield tap
    // opens it again.
    if (showVerify) {
        VerifySheet(session, onDismiss = { showVerify = false })
    }
}

/** Status strip: the Tor/relay link state and the relay host. */
@Composable
fun LinkBadge(session: Session) {
    // Tor state wins over link state. Failed with reason "no route" shows amber "Tor: no route"
    // whatever the link is. Only when Tor is neither starting nor failed does the link decide, and
    // only Link.Online gets the live colour; the rest are amber.
    val (color, text) = when (val t = session.torState) {
        is TorState.Starting -> amber to "Starting Tor…"
        is TorState.Failed -> amber to "Tor: ${t.reason}"
        else -> when (val l = session.link) {
            is Link.Online -> live to "Connected"
            is Link.Connecting -> amber to "Connecting…"
            is Link.Offline -> amber to l.why
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(ground).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small dot in the colour chosen above, beside the status text.
        Box(
            modifier = Modifier.size(7.dp).background(color, CircleShape))
        Text(text, color = ink2, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        // The weighted spacer takes all spare width, pushing the relay host to the right edge.
        Spacer(Modifier.weight(1f))
        Text(session.relayHost, color = muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Stateless input row: it shows value, reports every edit through onValue, and leaves sending and
 * attaching to its callbacks.
 */
@Composable
private fun Composer(value: String, onValue: (String) -> Unit, onSend: () -> Unit, onAttach: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ground).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onAttach) { Icon(Icons.Filled.AddPhotoAlternate, "Attach", tint = muted) }
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message") },
            maxLines = 5,
            shape = RoundedCornerShape(22.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ink, unfocusedTextColor = ink,
                focusedBorderColor = rule, unfocusedBorderColor = rule,
                focusedContainerColor = inset, unfocusedContainerColor = inset,
                cursorColor = signal,
            ),
        )
        // The send circle is drawn in signal and accepts taps only when value has non-whitespace
        // text; otherwise it is rule2 and clicks are disabled.
        Box(
            modifier = Modifier.size(40.dp)
                .background(if (value.isNotBlank()) signal else rule2, CircleShape)
                .clickable(enabled = value.isNotBlank()) { onSend() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.ArrowUpward, "Send", tint = deep, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
private fun Transcript(session: Session, label: String) {
    // orEmpty lets a label with no history yet render as an empty list instead of failing.
    val items = session.history[label].orEmpty()
    // This state drives the effect below. If the count goes from 4 to 5 entries, it animates to
    // index 4. The isNotEmpty guard avoids index -1. A change that keeps the count the same does
    // not scroll.
    val listState = rememberLazyListState()
    // Scroll to the newest message whenever the message count changes.
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are addressed by index with no keys, so a bubble is identified only by its
        // position.
        items(items.size) { i -> Bubble(items[i]) }
    }
}

/**
 * A message bubble, right-aligned for ours: the text, an inline image, or the file name.
 */
@Composable
private fun Bubble(item: Entry) {
    // mine picks the side of the row, the fill colour and the border colour.
    val mine = item.mine
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        val bg = if (mine) signalBg else elevated
        val edge = if (mine) signal.copy(alpha = 0.45f) else rule
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(bg, RoundedCornerShape(16.dp))
                .border(1.dp, edge, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Text takes precedence: an entry carrying both text and data shows only the text.
            if (item.text != null) {
                Text(item.text, color = ink)
            } else if (item.mime != null && item.mime.startsWith("image/") && item.data != null) {
                // Keyed on the data array. ByteArray equality is by reference, so decoding reruns
                // only when a new array instance arrives, not on every recomposition.
                val bmp = remember(item.data) {
                    // decodeByteArray yields null for bytes it cannot decode, and runCatching
                    // turns a thrown exception into null too; both paths reach the fallback below.
                    runCatching { BitmapFactory.decodeByteArray(item.data, 0, item.data.size) }.getOrNull()
                }
                if (bmp != null) {
                    Image(bitmap = bmp.asImageBitmap(), contentDescription = item.fileName,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)))
                } else {
                    // An undecodable image falls back to its file name, or "file" when the name is
                    // null.
                    Text(item.fileName ?: "file", color = ink)
                }
            } else {
                // Non-image attachments, and image entries without data, show just the name.
                Text(item.fileName ?: "file", color = ink)
            }
        }
    }
}
