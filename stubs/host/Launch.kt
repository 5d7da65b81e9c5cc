/*
 * STAND-IN for the phone: Robolectric hosts the app. The README's start command runs this class
 * (`mvn test -Dtest=Launch`): it starts the relay stand-in on loopback, points the app's own Server
 * setting at it, launches MainActivity and writes a picture of the first screen to
 * target/start.png. -Dlink=lanreza://add/<id> launches it from such a link instead.
 */
package net.lanreza.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Path
import net.lanreza.messenger.MainActivity
import net.lanreza.messenger.Vault
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val relay = RelayStub.start(Integer.getInteger("relay.port", 0), Path.of("stubs/relay/version.json"))
        Vault(ApplicationProvider.getApplicationContext()).relayBase = relay.base()
        val link = System.getProperty("link")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (!link.isNullOrEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        ActivityScenario.launch<MainActivity>(intent).use {
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val out = File(System.getProperty("lanreza.target", "target"), "start.png")
            snapshot().compress(Bitmap.CompressFormat.PNG, 100, out.outputStream())
            println("relay stand-in on ${relay.base()}; first screen: $out")
        }
        relay.stop()
    }

    /** Every window (the activity and any sheet or dialog), drawn into one picture. */
    private fun snapshot(): Bitmap {
        val global = WindowManagerGlobal.getInstance()
        val roots = global.viewRootNames.map { global.getRootView(it) }
        val bitmap = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
