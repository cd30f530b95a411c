package com.fentevel.app.settings

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.fentevel.app.data.layOutDialogs
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** Shows a settings-area screen with a recorded browser and a file picker that answers [nextFile]. */
abstract class SettingsScreenTest {
    // The compose rule starts a ComponentActivity, which the app's manifest does not list.
    @get:Rule(order = 0) val activity = object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    /** Effects resume on the main thread, as on a device (the rule's default resumes them where an answer arrives). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createComposeRule(Dispatchers.Main)
    val opened = mutableListOf<String>()

    var nextFile: Uri? = null
    private val files = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, nextFile)
        }
    }

    fun show(content: @Composable () -> Unit) {
        val browser = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry get() = files }
        compose.setContent {
            FentevelTheme {
                CompositionLocalProvider(LocalUriHandler provides browser, LocalActivityResultRegistryOwner provides owner, content = content)
            }
        }
        // A focused field in a dialog blinks its cursor forever, so the clock is held and stepped by hand.
        compose.mainClock.autoAdvance = false
        step()
    }

    /** Steps the Compose clock and the main looper until [condition] holds (the stand-in answers on other threads). */
    fun step(condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The looper first (it sends the state writes made so far), then a frame that recomposes on them,
            // then what that frame posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            layOutDialogs()
            Thread.sleep(10)
        } while (!condition())
    }

    fun waitFor(text: String, substring: Boolean = false) =
        step { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performClick()
        step()
    }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        step()
    }
}
