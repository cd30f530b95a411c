// The start (README: mvn -q test -Dtest=Start): does the host's part of starting the app, as Android would, and saves
// a screenshot of the first screen to target/start.png. Not a test of a job; the normal test run excludes it.
package com.fentevel.app

import android.app.Application
import android.content.ComponentName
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
        // The stand-in starts first: it writes the trust store this JVM uses. The app's own server setting points at it.
        val server = TestBackend.url
        AppPreferences.init(ApplicationProvider.getApplicationContext())
        AppPreferences.server(server)
        // MainActivity binds a MediaController it never uses; no binder is handed out, so it gives up quietly.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FentevelMediaService::class.java), null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity starts its media service; the host creates it after onCreate and delivers the start command.
        Robolectric.buildService(FentevelMediaService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
    }
}
