package com.fentevel.app.profile

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenTest
import com.fentevel.app.core.model.Track
import kotlin.math.abs

/** A catalog track of the stand-in (artist "Луна и Фонари"). */
internal val song = Track("ym_1004", "Огни на воде", "Луна и Фонари", "", yandexId = "1004")

/** A screen tall enough for every row of these screens to be composed at once. */
internal const val TALL = "w400dp-h4000dp"

/** Clicks the [button] of the row titled [row] (the one nearest to such a title). */
internal fun ScreenTest.tapRow(button: String, row: String) {
    val names = compose.onAllNodesWithText(row).fetchSemanticsNodes().map { it.boundsInRoot.center.y }
    val buttons = compose.onAllNodesWithText(button)
    val nearest = buttons.fetchSemanticsNodes().withIndex()
        .minBy { (_, node) -> names.minOf { abs(it - node.boundsInRoot.center.y) } }.index
    buttons[nearest].performClick()
    step()
}

internal fun ScreenTest.shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
