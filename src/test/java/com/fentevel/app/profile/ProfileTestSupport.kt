package com.fentevel.app.profile

import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.MainActivity
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.media.FentevelMediaService
import com.fentevel.app.core.model.Track
import com.fentevel.app.data.User
import com.fentevel.app.data.freshStores
import com.fentevel.app.data.newUser
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** A catalog track of the stand-in (artist "Луна и Фонари"). */
internal val song = Track("ym_1004", "Огни на воде", "Луна и Фонари", "", yandexId = "1004")

/** A screen tall enough for every row of a screen to be composed at once. */
internal const val TALL = "w400dp-h4000dp"

/**
 * A new account signed in through the app (onboarding done), then MainActivity as a fresh start shows it.
 * A dialog or sheet (a focused window here) keeps Compose from idling on a running clock, so the clock is held
 * and stepped by hand ([step]).
 */
internal fun ComposeTestRule.launchSignedIn(): Pair<User, ActivityScenario<MainActivity>> {
    freshStores()
    val user = newUser()
    AppPreferences.finishOnboarding(listOf(song.artist))
    // Robolectric needs the media binding named; with no binder the activity's controller gives up quietly.
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FentevelMediaService::class.java), null)
    mainClock.autoAdvance = false
    return user to ActivityScenario.launch(MainActivity::class.java).also { step() }
}

/** Steps the held clock until [condition] holds (answers of the stand-in arrive on other threads). */
internal fun ComposeTestRule.step(condition: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + 15_000
    do {
        check(System.currentTimeMillis() < end) { "timed out" }
        mainClock.advanceTimeBy(100); Thread.sleep(10)
    } while (!condition())
}

internal fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.waitFor(text: String) = step { shown(text) }

internal fun ComposeTestRule.click(text: String, index: Int = 0) {
    waitFor(text)
    onAllNodesWithText(text)[index].performClick()
    step()
}

internal fun ComposeTestRule.clickIcon(description: String) {
    onAllNodesWithContentDescription(description)[0].performClick()
    step()
}

/** Clicks the [button] of the row titled [row] (the one nearest to such a title). */
internal fun ComposeTestRule.tap(button: String, row: String) {
    val names = onAllNodesWithText(row).fetchSemanticsNodes().map { it.boundsInRoot.center.y }
    val buttons = onAllNodesWithText(button)
    val nearest = buttons.fetchSemanticsNodes().withIndex()
        .minBy { (_, node) -> names.minOf { abs(it - node.boundsInRoot.center.y) } }.index
    buttons[nearest].performClick()
    step()
}
