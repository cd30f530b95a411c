package com.fentevel.app

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.data.freshStores
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shows a screen, or a route through the app's own route map (navigate pushes, goBack pops), with a browser that
 * records each link in [opened] and a document picker that answers [files].next and records what each launch
 * suggested in [launched]. Effects resume on the main thread, as on a device (the rule's default resumes them on
 * the thread their answer arrived on, where they race the composition).
 */
abstract class ScreenTest {
    /** The compose rule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0) val activity = object : TestWatcher() {
        override fun starting(description: Description) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createComposeRule(Dispatchers.Main)
    lateinit var context: Context
    var route by mutableStateOf("")
    private val history = mutableListOf<String>()
    val launched = mutableListOf<Any?>()
    val opened = mutableListOf<String>()

    val files = Picker()

    inner class Picker : ActivityResultRegistry() {
        var next: Uri? = null
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            launched += input
            dispatchResult(requestCode, next)
        }
    }

    /** Signed out, empty library, downloads and notices, server = stand-in. */
    @Before fun freshLibrary() {
        context = freshStores()
        listOf(OfflineDownloads, NotificationHistory).forEach(::forgetPrefs)
        OfflineDownloads.init(context)
        NotificationHistory.init(context)
    }

    /** A picked document (content: Uri, as the system picker gives) backed by [file]. */
    fun document(file: File): Uri {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/${file.name}")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        return uri
    }

    fun show(start: String) {
        route = start
        show { ScreenContent(route, { route }, { history += route; route = it }, { route = history.removeLastOrNull() ?: "home" }, {}) }
    }

    fun show(content: @Composable () -> Unit) {
        val browser = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry get() = files }
        compose.setContent {
            FentevelTheme {
                CompositionLocalProvider(LocalUriHandler provides browser, LocalActivityResultRegistryOwner provides owner, content = content)
            }
        }
        // A focused field in a dialog or sheet blinks its cursor forever, so Compose never idles on a running
        // clock: it is held and stepped by hand.
        compose.mainClock.autoAdvance = false
        step()
    }

    /** Steps the held clock and the main looper until [condition] holds (the stand-in answers on other threads). */
    fun step(condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The looper first (it sends the state writes made so far), then a frame that recomposes on them, then
            // what that frame posted; dialog windows are laid out by the looper's own clock, which the Compose clock
            // does not move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            layOutDialogs()
            Thread.sleep(10)
        } while (!condition())
    }

    /**
     * A dialog's window is never drawn here, so a layout its content asks for after the first pass (which Compose
     * runs while drawing) stays pending and Compose never idles: lay such windows out by hand.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOutDialogs() {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        fun visit(view: View) {
            if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        (views as List<*>).toList().forEach { visit(it as View) }
    }

    fun waitFor(text: String, substring: Boolean = false) =
        step { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performClick()
        step()
    }

    /** Runs the click action of the clickable node showing [text] (a row, whatever lies under its centre). */
    fun press(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        step()
    }

    /** Clicks the [index]th control described as [description] (icon buttons). */
    fun tap(description: String, index: Int = 0) {
        compose.onAllNodesWithContentDescription(description)[index].performClick()
        step()
    }

    /** Types into the text field labelled [label] (the only one when null). */
    fun type(label: String?, text: String) {
        compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label)).performTextReplacement(text)
        step()
    }
}
