/*
 * Draws the home screen: a top bar with settings and invite buttons, a link badge at the bottom,
 * and a body that is either an empty-state message or a scrolling list of conversations split into
 * Direct and Groups sections. HomeScreen reads the session's lists on each composition and passes
 * the tapped conversation's label to onOpen. The private Row draws each entry and picks group or
 * direct styling from its member count. A local flag controls the invite sheet: the top-bar action
 * or a pending peer sets it, and the sheet's dismiss callback clears it.
 */
package net.lanreza.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.lanreza_ffi.ConversationInfo

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(session: Session, onOpen: (String) -> Unit, onSettings: () -> Unit) {
    // The flag survives recomposition but resets when HomeScreen leaves composition. The effect
    // below runs again only when pendingPeer changes, so after a dismissal the same pending peer
    // does not reopen the sheet.
    var showInvite by remember { mutableStateOf(false) }
    // open the invite sheet whenever a peer is pending
    LaunchedEffect(session.pendingPeer) { if (session.pendingPeer.isNotEmpty()) showInvite = true }

    Scaffold(
        containerColor = ground,
        // the bottom bar keeps clear of the navigation bar inset
        bottomBar = { Column(Modifier.navigationBarsPadding()) { LinkBadge(session) } },
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ground),
                title = { Brand(markSize = 26) },
                navigationIcon = { IconButton(onClick = onSettings) { Ic(AppIcons.Settings, "Settings", size = 21.dp, tint = ink) } },
                actions = { IconButton(onClick = { showInvite = true }) { Ic(AppIcons.NewChat, "Invite someone", size = 20.dp, tint = ink) } }
            )
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Emptiness is judged on conversations, while each section separately tests people or
            // groups. If conversations is non-empty but both of those are empty, the list holds
            // only the trailing spacer.
            if (session.conversations.isEmpty()) {
                Empty()
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    if (session.people.isNotEmpty()) {
                        item { Header("Direct") }
                        // Labels are the lazy item keys for both sections of one LazyColumn, so a
                        // label must not repeat across people and groups. The same label is the
                        // value onOpen receives.
                        items(session.people, key = { it.label }) { Row(it) { onOpen(it.label) } }
                    }
                    if (session.groups.isNotEmpty()) {
                        item { Header("Groups") }
                        items(session.groups, key = { it.label }) { Row(it) { onOpen(it.label) } }
                    }
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }

    // Sits outside the Scaffold and is composed only while the flag is set. Its dismiss callback
    // clears the flag, which removes the sheet from composition.
    if (showInvite) InviteSheet(session = session, onDismiss = { showInvite = false })
}

// Section label above a list section.
@Composable
private fun Header(s: String) = Box(
    Modifier.fillMaxWidth().background(ground).padding(start = 20.dp, top = 18.dp, bottom = 8.dp)
) { Eyebrow(s) }

/**
 * Empty state filling the whole box, with the brand mark, headline and hint centred both ways.
 */
@Composable
private fun Empty() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BrandMark(46.dp)
        Spacer(Modifier.height(18.dp))
        Text("No conversations yet", color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Tap the pencil to start one with someone's ID, or open Settings to share your own.",
            color = ink2,
            modifier = Modifier.padding(horizontal = 44.dp, vertical = 8.dp),
            textAlign = TextAlign.Center
        )
    }
}

/** Clean two-line row: a quiet icon disc, the label, and a faint epoch stamp. */
@Composable
private fun Row(info: ConversationInfo, onOpen: () -> Unit) {
    // Group or direct is decided by member count alone, compared as an unsigned value. With 3
    // members the row shows the group icon and "3 members · epoch 7"; with 2 it shows the person
    // icon and "Direct · epoch 7".
    val isGroup = info.members > 2u
    // Fully qualified because this file's own Row function hides the layout Row name.
    androidx.compose.foundation.layout.Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(42.dp).background(signalBg, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (isGroup) Icons.Filled.Group else Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = signal
            )
        }
        // weight(1f) gives the text column the width that is left over, so the arrow stays at the
        // far end. maxLines = 1 on both texts keeps every row at exactly two lines.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(info.label, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(
                if (isGroup) "${info.members} members · epoch ${info.epoch}"
                else "Direct · epoch ${info.epoch}",
                color = muted,
                fontSize = 12.5.sp,
                maxLines = 1
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = rule2)
    }
}
