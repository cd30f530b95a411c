package com.fentevel.app.library

import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScratchETest : LibraryScreenTest() {
    private fun dialog() { show("library"); click("Создать плейлист"); println("SCRATCH opened"); click("Создать"); println("SCRATCH ok") }
    @Test fun a_touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        dialog()
    }
    @Test fun b_autoAdvance() {
        show("library"); compose.mainClock.autoAdvance = true
        click("Создать плейлист"); println("SCRATCH b opened"); click("Создать"); println("SCRATCH b ok")
    }
}
