package com.fentevel.app.search

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.fentevel.app.ScreenContent
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.freshStores
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shows a route through the app's own route map; navigate() records the new route, goBack() sets "back". */
abstract class RouteTest {
    // The compose rule starts a ComponentActivity, which the app's manifest does not list.
    @get:Rule(order = 0) val activity = object : TestWatcher() {
        override fun starting(description: Description) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    // Effects resume on the main thread, as on a device (by default they resume where their answer arrived).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createComposeRule(Dispatchers.Main)
    var route by mutableStateOf("")

    @Before fun fresh() {
        freshStores()
        PlayerStateManager.setQueue(emptyList(), false)
        PlayerStateManager.isFullscreenPlayerVisible = false
    }

    private var shown = false

    fun show(start: String) {
        route = start
        if (!shown) compose.setContent { FentevelTheme { ScreenContent(route, { route }, { route = it }, { route = "back" }, {}) } }
        shown = true
        compose.waitForIdle()
    }

    /** Runs the main looper's clock too, which the effects' delays (the search's debounce) wait on. */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
