// The start command (README): Robolectric stands in for the phone that hosts the app. It starts the
// payment-speaker server stand-in on loopback, points the app at it through the app's own server
// setting, opens MainActivity, prints the texts of the first screen and saves a picture of it.
package com.example.paymentspeaker.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.app.MainActivity
import com.example.paymentspeaker.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StubServer(0, "ADMIN_KEY_PLACEHOLDER").start()
        try {
            server.trustIt()
            PaymentSpeaker.setServerUrlOverride(RuntimeEnvironment.getApplication(), server.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 15_000
            while (PaymentSpeaker.accessInfo(activity) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            println("Server stand-in: ${server.url}")
            println("First screen:")
            texts(activity.window.decorView).forEach { println("  $it") }

            val root = activity.window.decorView
            val (w, h) = root.width to root.height
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/first-screen.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved $out")
        } finally {
            server.stop()
        }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
