/*
 * Opens the appearance hub from the legacy settings screen and checks the look workshop and the
 * mini-player page. Each result is compared against the in-memory AppPreferences and
 * PlayerStateManager values and against the raw SharedPreferences entries. The tests cover
 * applying, saving, reverting and deleting looks, exporting a look to a file and importing it
 * back, and a mini-player preset that survives a preferences restart.
 */
package com.fentevel.app.settings

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.features.miniplayer.MiniPlayerPreset
import com.fentevel.app.features.settings.LegacySettingsScreen
import com.fentevel.app.features.workshop.currentLook
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 11, job 6: settings -> customization hub -> workshop looks and the mini-player page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class WorkshopTest : ScreenTest() {
    /**
     * Returns the raw stored value, so the asserts compare exact stored types: strings for theme
     * and font, and a Float for wave strength.
     */
    private fun stored(key: String) = context.getSharedPreferences("fentevel_appearance", Context.MODE_PRIVATE).all[key]
    /**
     * index counts the "Применить" buttons in the order the compose tree finds them; step runs
     * before any assert reads the new values.
     */
    private fun apply(index: Int) { compose.onAllNodesWithText("Применить")[index].performClick(); step() }

    private fun openHub() {
        show { LegacySettingsScreen() }
        click("Оформление")
    }

    @Test fun looksApplySaveUndoAndDelete() {
        openHub()
        click("Мастерская образов")
        val start = currentLook("")
        apply(2) // "Бумага"
        // Applying "Бумага" must set all five values together: accent 0xFF3D557B, light theme,
        // serif font, full surface opacity and wave strength 0.6.
        assertEquals(listOf(0xFF3D557BL, "light", "serif", 1f, 0.6f), with(AppPreferences) { listOf(accentHex, themeMode, fontFamily, surfaceOpacity, waveStrength) })
        assertEquals(MiniPlayerPreset.MINIMALISM, PlayerStateManager.miniPlayerPreset)
        assertEquals(listOf("light", "serif", "MINIMALISM", 0.6f), listOf(stored("theme"), stored("fontFamily"), stored("miniPlayer"), stored("waveStrength")))
        click("Сохранить")
        type("Название", "Мой образ")
        // The dialog repeats the "Сохранить" label, so the matcher keeps only the node inside a
        // dialog.
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Мой образ")
        apply(0) // "Тихий свет"
        assertEquals("dark", AppPreferences.themeMode)
        apply(4) // the saved look
        assertEquals(listOf("light", "serif"), listOf(AppPreferences.themeMode, AppPreferences.fontFamily))
        click("Вернуть прежнее оформление")
        assertEquals(start, currentLook("")) // "Тихий свет" holds the default values
        compose.onNodeWithContentDescription("Удалить").performClick()
        waitFor("Пресет удалён")
        compose.onNodeWithText("Мой образ").assertDoesNotExist()
        // After the delete, the stored "looks" set must exist and be empty.
        assertTrue(context.getSharedPreferences("fentevel_workshop", Context.MODE_PRIVATE).getStringSet("looks", null)!!.isEmpty())
    }

    @Test fun lookFileExportsImportsAndOversizeIsRefused() {
        openHub()
        click("Мастерская образов")
        val resolver = shadowOf(context.contentResolver)
        val out = ByteArrayOutputStream()
        // Each file pick is prepared before its click: files.next gets a content Uri with a stream
        // registered on Robolectric's content resolver, an output stream for export and an input
        // stream for import.
        files.next = Uri.parse("content://looks/out.json").also { resolver.registerOutputStream(it, out) }
        click("Экспорт")
        waitFor("Оформление экспортировано")
        val look = JsonParser.parseString(out.toString()).asJsonObject
        // The exported JSON carries schema 1, and the same object is edited and fed back in as the
        // import file.
        assertEquals(1, look["schema"].asInt)
        look.addProperty("title", "Из файла")
        files.next = Uri.parse("content://looks/in.json").also { resolver.registerInputStream(it, ByteArrayInputStream(look.toString().toByteArray())) }
        click("Импорт")
        waitFor("Пресет добавлен")
        waitFor("Из файла")
        // A 9000-character title makes the file longer than 9000 bytes, and that file must be
        // refused with the too-large message.
        look.addProperty("title", "x".repeat(9000))
        files.next = Uri.parse("content://looks/big.json").also { resolver.registerInputStream(it, ByteArrayInputStream(look.toString().toByteArray())) }
        click("Импорт")
        waitFor("Файл оформления слишком большой")
    }

    @Test fun miniPlayerPresetPersists() {
        openHub()
        click("Фон плеера")
        click("Капсула")
        assertEquals(MiniPlayerPreset.CAPSULE, PlayerStateManager.miniPlayerPreset)
        // Changing the in-memory preset first means the last assert passes only if init reads
        // CAPSULE back from storage.
        PlayerStateManager.miniPlayerPreset = MiniPlayerPreset.STANDARD
        forgetPrefs(AppPreferences)
        AppPreferences.init(context) // a restart reads the stored preset
        assertEquals(MiniPlayerPreset.CAPSULE, PlayerStateManager.miniPlayerPreset)
    }
}
