package com.fentevel.app.library

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.fentevel.app.ScreenContent
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.data.freshStores
import org.junit.Before
import org.junit.Rule

/**
 * Shows library routes through the app's own route map (navigate pushes, goBack pops) with a document picker
 * that answers [files].next and records what each launch suggested in [launched].
 */
abstract class LibraryScreenTest {
    @get:Rule val compose = createComposeRule()
    lateinit var context: Context
    var route by mutableStateOf("")
    private val history = mutableListOf<String>()
    val launched = mutableListOf<Any?>()

    val files = object : ActivityResultRegistry() {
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

    fun show(start: String) {
        route = start
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry get() = files }
        compose.setContent {
            FentevelTheme {
                CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                    ScreenContent(route, { route }, { history += route; route = it }, { route = history.removeLastOrNull() ?: "home" }, {})
                }
            }
        }
        compose.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
        compose.waitForIdle()
    }

    /** Runs the click action of the clickable node showing [text] (a row, whatever lies under its centre). */
    fun press(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Clicks the [index]th control described as [description] (icon buttons). */
    fun tap(description: String, index: Int = 0) {
        compose.onAllNodesWithContentDescription(description)[index].performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label] (the only one when null). */
    fun type(label: String?, text: String) {
        compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label)).performTextReplacement(text)
        compose.waitForIdle()
    }
}
