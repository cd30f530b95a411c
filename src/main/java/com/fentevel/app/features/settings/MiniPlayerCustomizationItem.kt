/*
 * Shows a read-only summary of the mini-player look inside a settings lazy list. The value text of
 * each row is picked from the selected preset. A caption sits above a rounded card that holds four
 * SettingRowItem rows, each given a label, a value and an icon, with thin dividers between them.
 */
package com.fentevel.app.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.CropSquare
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.features.miniplayer.MiniPlayerPreset

/**
 * Declared on LazyItemScope, so it can only be called from a lazy list item. It only reads
 * selectedPreset.value and never assigns it, so the rows recompose when another component changes
 * the preset.
 */
@Composable
internal fun LazyItemScope.MiniPlayerCustomizationItem(
    selectedPreset: MutableState<MiniPlayerPreset>
) {
    Text(
        "Мини-плеер", color = Color(0xFF999999),
        fontSize = 14.sp, fontWeight = FontWeight.Medium
    )
    Spacer(Modifier.height(10.dp))
    // The clip comes before background, so the fill follows the 14 dp rounded corners. The
    // vertical padding then applies inside the colored area.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
        .background(Color(0xFF23211E)).padding(vertical = 8.dp)) {

        // The else branch catches every preset other than CAPSULE and MINIMALISM, so adding a
        // preset still compiles and shows the standard text. For example, CAPSULE yields "Цвет
        // обложки".
        SettingRowItem("Фон",
            when (selectedPreset.value) {
                MiniPlayerPreset.CAPSULE      -> "Цвет обложки"
                MiniPlayerPreset.MINIMALISM   -> "Сама обложка"
                else -> "Стандартный"
            },
            Icons.Rounded.Brush
        )
        // The 16 dp horizontal padding stops the divider short of both card edges.
        Divider(color = Color(0xFF2E2C28), thickness = 0.5.dp, modifier = Modifier.padding(horizontal = 16.dp))

        SettingRowItem("Индикаторы прогресса",
            when (selectedPreset.value) {
                // Only CAPSULE changes this row, so MINIMALISM also gets the bottom line.
                MiniPlayerPreset.CAPSULE -> "Кольцо на обложке"
                else -> "Линия внизу"
            },
            Icons.Rounded.GraphicEq
        )
        Divider(color = Color(0xFF2E2C28), thickness = 0.5.dp, modifier = Modifier.padding(horizontal = 16.dp))

        // MINIMALISM hides the cover here, which matches its background row using the cover
        // itself.
        SettingRowItem("Форма обложки",
            when (selectedPreset.value) {
                MiniPlayerPreset.CAPSULE -> "Круг"
                MiniPlayerPreset.MINIMALISM -> "Скрыть"
                else -> "Закругленная"
            },
            Icons.Rounded.CropSquare
        )
        Divider(color = Color(0xFF2E2C28), thickness = 0.5.dp, modifier = Modifier.padding(horizontal = 16.dp))

        SettingRowItem("Скругление границ",
            when (selectedPreset.value) {
                MiniPlayerPreset.CAPSULE -> "Круглое (Pill)"
                MiniPlayerPreset.MINIMALISM -> "Нет"
                else -> "Мягкое"
            },
            Icons.Rounded.GridView
        )
    }
}
