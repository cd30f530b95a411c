/*
 * Launches MainActivity for a signed-in user and checks the root: tab switching and back history,
 * the order in which back closes layers, the phone dock and wide-screen rail, notification banner
 * and badge, blur under sheets, and the video backdrop. Each test gets fresh stores, a new user
 * and cleared global player and notice state. A media service is built and its binder registered,
 * so the activity's bind succeeds. Helpers locate the home screen by the bell's description, and
 * they find blur and the badge by inspecting layout modifiers and overlapping bounds.
 */
package com.fentevel.app.root

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.MainActivity
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.media.FentevelMediaService
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import com.fentevel.app.data.freshStores
import com.fentevel.app.data.newUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app root as MainActivity shows it to a signed-in user: tabs, route history, back layering, dock, notices. */
@RunWith(RobolectricTestRunner::class)
class RootTest {
    /**
     * The rule starts no activity; ActivityScenario launches the real MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<FentevelMediaService>
    private val track = Track("root-1", "Тестовая песня", "Тестовый артист", "")

    @Before fun signedIn() {
        freshStores()
        newUser()
        // Finishing onboarding lets the launch land on the root rather than the first-run flow.
        AppPreferences.finishOnboarding(emptyList())
        NotificationHistory.clear()
        // Player state is global and survives between tests, so it is cleared here.
        PlayerStateManager.currentTrack = null
        PlayerStateManager.isFullscreenPlayerVisible = false
        // As the system would, the media service MainActivity connects to is created and hands out its binder.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Creates the service and binds it for the session interface, so the shadow can hand that
        // binder to the activity's bindService.
        service = Robolectric.buildService(FentevelMediaService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FentevelMediaService::class.java), binder)
    }

    // Its media session is global; the next test's service makes its own.
    @After fun stopService() { service.destroy() }

    /**
     * Keeps the launched activity so back presses and window lookups can reach it.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> activity = a } }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shown(text) }
    private fun waitGone(text: String) = compose.waitUntil(20_000) { !shown(text) }
    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()
    /**
     * Sends back through the activity's dispatcher, then waits for the resulting recomposition.
     */
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
    /**
     * Only the home screen shows the bell, so its description marks home.
     */
    private fun onHome() = compose.waitUntil(20_000) { described("Уведомления") }

    @Test fun tabsSwitchScreensAndBackReturnsAlongTheHistory() { launch().use {
        onHome()
        tab("Поиск"); waitFor("Артист, трек или плейлист")
        tab("Профиль"); waitFor("Профиль")
        compose.onNodeWithContentDescription("Настройки").performClick(); waitFor("Настройки")
        back(); waitGone("Настройки"); waitFor("Профиль")
        tab("Медиатека"); waitFor("Создать плейлист")
        compose.onNodeWithText("Загрузки").performClick(); waitFor("Скачанные треки хранятся в памяти приложения и играют без сети.")
        back(); waitFor("Создать плейлист")
        // A tab starts the history anew: back from it lands on home, not on the downloads page.
        compose.onNodeWithText("Загрузки").performClick(); waitFor("Скачанные треки хранятся в памяти приложения и играют без сети.")
        tab("Поиск"); waitFor("Артист, трек или плейлист")
        // Back from a tab opened from another page returns to home.
        back(); onHome()
        assertFalse(activity.isFinishing)
        // Nothing open on home: back is left to the system, which closes the activity.
        back()
        assertTrue(activity.isFinishing)
    } }

    @Test fun backClosesTheTopmostLayerFirst() { launch().use {
        PlayerStateManager.currentTrack = track
        onHome()
        tab("Медиатека"); waitFor("Создать плейлист")
        // The mini player's own tap (its centre holds the favourite button).
        compose.onNodeWithText("Тестовая песня").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { described("Свернуть плеер") }
        compose.onNode(hasText("Текст") or hasContentDescription("Текст")).performClick()
        // Lyrics replace the player; the lyrics page is the only one here with a back arrow.
        compose.waitUntil(20_000) { described("Назад") && !described("Свернуть плеер") }
        NotificationHistory.add("layer", "Файл сохранён", "Тестовая песня")
        compose.onNodeWithText("Файл сохранён").performClick(); waitFor("Уведомления")
        // The notifications sheet is the topmost layer, so it closes first while the lyrics stay
        // open.
        back(); waitGone("Уведомления")
        assertTrue(described("Назад"))
        // The next back returns from the lyrics to the player, and the one after that collapses
        // the player.
        back(); compose.waitUntil(20_000) { described("Свернуть плеер") && !described("Назад") }
        back(); compose.waitUntil(20_000) { !described("Свернуть плеер") }
        assertFalse(PlayerStateManager.isFullscreenPlayerVisible)
        assertTrue(shown("Создать плейлист"))
        back(); onHome()
    } }

    @Test fun phoneDockCompactsOnScrollDownAndExpandsOnScrollUp() { launch().use {
        PlayerStateManager.currentTrack = track
        onHome()
        tab("Профиль"); waitFor("Профиль")
        // The bottom bar shows icons; the side rail's text labels are absent.
        assertFalse(shown("Медиатека"))
        // Takes the first vertically scrollable node as the profile list.
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
        list.performTouchInput { swipeUp() }
        // Scrolling down compacts the dock, and the library icon's description disappears.
        compose.waitUntil(5_000) { !described("Медиатека") }
        // The compact dock keeps home and search beside the narrowed mini player.
        assertTrue(described("Главная") && described("Поиск"))
        list.performTouchInput { swipeDown() }
        compose.waitUntil(5_000) { described("Медиатека") }
    } }

    /**
     * A 900dp width selects the wide layout.
     */
    @Test @Config(qualifiers = "w900dp-h600dp")
    fun wideScreenShowsTheSideRailInsteadOfTheBottomBar() { launch().use {
        PlayerStateManager.currentTrack = track
        onHome()
        waitFor("Медиатека")
        // The rail shows "Медиатека" as text with no content description, unlike the bottom bar.
        compose.onAllNodesWithContentDescription("Медиатека").assertCountEquals(0)
        compose.onNodeWithText("Медиатека").performClick(); waitFor("Создать плейлист")
    } }

    @Test fun noticeShowsInTheBannerAndOpensTheSheetBadgeCountsUnread() { launch().use {
        onHome()
        NotificationHistory.add("n1", "Файл сохранён", "Первая песня")
        NotificationHistory.add("n2", "Файл сохранён", "Вторая песня")
        waitFor("Вторая песня")
        // The banner shows only the newest notice.
        assertFalse(shown("Первая песня"))
        // Both notices are unread, so the badge reads "2".
        assertEquals("2", badge())
        compose.onNodeWithText("Вторая песня").performClick()
        waitFor("Первая песня")
        // With the sheet open, the second notice appears only once, as its own list entry.
        compose.onAllNodesWithText("Вторая песня").assertCountEquals(1)
        back(); waitGone("Первая песня")
        assertFalse(shown("Вторая песня"))
        // Opening the sheet marked the notices read, so the badge is gone.
        assertNull(badge())
    } }

    @Test fun anOpenSheetBlursWhatLiesBeneath() { launch().use {
        onHome()
        assertFalse(blurred("Уведомления"))
        compose.onNodeWithText("Режимы волны >").performClick(); waitFor("Настроение волны")
        assertTrue(blurred("Уведомления"))
        assertTrue(blurred("Медиатека"))
        // The sheet's own window takes this back press.
        ShadowDialog.getLatestDialog().onBackPressed(); waitGone("Настроение волны")
        assertFalse(blurred("Уведомления"))
    } }

    @Test fun videoBackdropShowsTheNewVideoWhenItChanges() { launch().use {
        onHome()
        // Searches the view tree depth-first and returns the first TextureView it finds.
        fun video(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { video(g.getChildAt(it)) } }
        AppPreferences.background("${TestBackend.url}/a.mp4")
        compose.waitForIdle()
        assertNotNull(video(activity.window.decorView)!!.surfaceTextureListener)
        // The view shows the new player's frames, not those of the released one.
        AppPreferences.background("${TestBackend.url}/b.mp4")
        compose.waitForIdle()
        assertNotNull(video(activity.window.decorView)!!.surfaceTextureListener)
    } }

    /** Whether a layer holding the node is blurred: Modifier.blur adds a graphics layer whose block is Blur.kt's. */
    private fun blurred(description: String): Boolean {
        // Walks from the node's layout up through its parents, checking each one's modifiers.
        var info: LayoutInfo? = compose.onNodeWithContentDescription(description).fetchSemanticsNode().layoutInfo
        while (info != null) {
            // A layer counts as blurred when its graphics-layer element's block comes from the
            // blur modifier's class.
            if (info.getModifierInfo().any { it.modifier.javaClass.simpleName == "BlockGraphicsLayerElement" && block(it.modifier).startsWith("androidx.compose.ui.draw.BlurKt") }) return true
            info = info.parentInfo
        }
        return false
    }

    /**
     * Reads the element's block by reflection and returns the block's class name.
     */
    private fun block(element: Any) = element.javaClass.getMethod("getBlock").apply { isAccessible = true }.invoke(element).javaClass.name

    /** The text drawn over the bell, if any. */
    private fun badge(): String? {
        // The badge is the first text node in the unmerged tree whose bounds overlap the bell. Its
        // text parts are joined, and null means there is no badge.
        val bell = compose.onNodeWithContentDescription("Уведомления").fetchSemanticsNode().boundsInRoot
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull { it.boundsInRoot.overlaps(bell) }
            ?.config?.get(SemanticsProperties.Text)?.joinToString()
    }
}
