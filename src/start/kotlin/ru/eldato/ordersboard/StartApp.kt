// Starts the app the way Android starts it (Robolectric plays the device), against the
// queue-display server replacement from stubs/. The app is opened twice, as a user opens it on a
// new device and then again once it is registered; after each start settles, it prints the
// texts the screen shows and saves a screenshot under target/.
//   mvn -q test -Dtest=StartApp -Ddevice=phone|tv|evotor
package ru.eldato.ordersboard

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowUIModeManager
import queue.server.QueueServer
import ru.eldato.ordersboard.ui.StartActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val device = System.getProperty("device") ?: "phone"
        val app = RuntimeEnvironment.getApplication()
        when (device) {
            "tv" -> Shadow.extract<ShadowUIModeManager>(app.getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
            "evotor" -> ShadowBuild.setManufacturer("EVOTOR")
            "phone" -> {}
            else -> error("device is phone, tv or evotor")
        }
        val server = QueueServer().start()
        for (launch in 1..2) {
            val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val root = controller.get().window.decorView
            println("== $device, start $launch:")
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-$device-$launch.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${file.absolutePath}")
            controller.pause().stop().destroy()
        }
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(if (view is Button) "[${view.text}]" else view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
