package com.fentevel.app.settings

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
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
    @get:Rule(order = 1) val compose = createComposeRule()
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
        compose.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}
