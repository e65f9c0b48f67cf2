// The start: stands in for the company's login app opening MainActivity, against the stand-in server.
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belratro.inbound.MainActivity
import com.belratro.inbound.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.InboundServer

/**
 * The start: runs the stand-in inbound server on 127.0.0.1 and opens MainActivity under
 * Robolectric as the login app would, then prints the texts the main screen shows and writes a
 * PNG of it to target/main-screen.png.
 *   mvn test -Dtest=LoginAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginAppStart {
    @Test
    fun start() {
        val server = InboundServer.start(0, "start-token", "stubs/host/inbound-data.json")
        try {
            val intent = LoginApp.intent(RuntimeEnvironment.getApplication(), server.rootUrl(), "start-token")
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val progress = activity.findViewById<View>(R.id.bigProgressBar)
            LoginApp.waitFor { progress.visibility == View.GONE }

            println("Main screen:")
            printTexts(activity.window.decorView)

            val root = activity.window.decorView
            try {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Wrote target/main-screen.png")
            } catch (e: Exception) {
                println("No PNG: Robolectric could not draw here (${e.message})")
            }
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
