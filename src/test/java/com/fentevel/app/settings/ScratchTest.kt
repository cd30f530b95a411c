package com.fentevel.app.settings

import com.fentevel.app.data.freshStores
import com.fentevel.app.features.workshop.WorkshopScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ScratchTest : SettingsScreenTest() {
    @Test fun plainDialog() {
        freshStores()
        show { WorkshopScreen() }
        click("Сохранить")
        waitFor("Новый пресет")
    }
}
