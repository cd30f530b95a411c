// The start (README: mvn -q test -Dtest=Start): does the host's part of starting the app, as Android would, and saves
// a screenshot of the first screen to target/start.png. Not a test of a job; the normal test run excludes it.
package com.fentevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.media.FentevelMediaService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        // The app's own server setting points at the backend stand-in.
        AppPreferences.init(ApplicationProvider.getApplicationContext())
        AppPreferences.server(TestBackend.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity asks for its media service; here the host creates and starts it with that intent.
        val intent = shadowOf(activity).nextStartedService
        Robolectric.buildService(FentevelMediaService::class.java, intent).create().startCommand(0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
    }
}
