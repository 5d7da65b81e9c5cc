package net.lanreza.messenger

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

/** The one screen host: the [Session] view model, drawn by [Root]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeInvite(intent)
        setContent { Root(viewModel()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeInvite(intent)
    }

    /** A `lanreza://add/<id>` link hands its id to the invite sheet. */
    private fun takeInvite(intent: Intent?) {
        val link = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW || link.scheme != "lanreza" || link.host != "add") return
        val id = link.lastPathSegment ?: return
        ViewModelProvider(this)[Session::class.java].pendingPeer = id.uppercase()
    }
}
