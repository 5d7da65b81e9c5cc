/*
 * Chooses the top-level screen from the session's stage and handles navigation while the app is
 * ready. Root sends Fresh and Locked to the same setup screen, shows a centred mark, spinner and
 * note while Working, and hands Ready to ReadyNav. ReadyNav keeps its own remembered flags for
 * settings and the open conversation, so this navigation is not part of the session.
 */
package net.lanreza.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun Root(session: Session) {
    // Binding the subject as stage lets the Working branch read its note through a smart cast.
    when (val stage = session.stage) {
        Stage.Fresh, Stage.Locked -> SetupScreen(session)
        is Stage.Working -> WorkingScreen(stage.note)
        Stage.Ready -> ReadyNav(session)
    }
}

@Composable
private fun ReadyNav(session: Session) {
    // Remembered state lasts only while ReadyNav stays composed, so leaving the Ready stage and
    // coming back starts again on the home screen.
    var openConversation by remember { mutableStateOf<String?>(null) }
    var inSettings by remember { mutableStateOf(false) }
    when {
        // Settings is checked first, so it covers an open conversation, and going back from
        // settings returns to that conversation.
        inSettings -> SettingsScreen(session, onBack = { inSettings = false })
        openConversation != null -> {
            // A delegated var cannot be smart-cast, so the value is read again, and the branch
            // condition has already ruled out null.
            val cid = openConversation!!
            ChatScreen(session, cid, onBack = { openConversation = null })
        }
        else -> HomeScreen(
            session,
            onOpen = { openConversation = it },
            onSettings = { inSettings = true },
        )
    }
}

@Composable
fun WorkingScreen(note: String) {
    Column(
        Modifier.fillMaxSize().background(ground).safeDrawingPadding().padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(52.dp)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = signal)
        Text(
            note,
            color = ink2,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 20.dp),
        )
    }
}
