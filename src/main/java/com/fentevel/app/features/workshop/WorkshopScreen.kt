/*
 * Keeps named appearance presets: it snapshots the current settings into a Look, checks Look JSON
 * read from files, and lists built-in and saved presets with apply, undo and delete actions. Saved
 * presets are stored as a set of JSON strings in the private "fentevel_workshop" preferences. On
 * first composition each entry is read back through readLook, and any entry that fails is dropped
 * without notice. Import, export, save and delete all report through the shared message state, and
 * applying a preset records the previous settings in undoLook.
 */
package com.fentevel.app.features.workshop

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.network.PublicDiagnostics
import com.fentevel.app.features.miniplayer.MiniPlayerPreset

/**
 * Reads every value at call time. The dock is stored as the preset's enum name so readLook can
 * match it against MiniPlayerPreset entries.
 */
fun currentLook(title: String) = Look(
    title = title,
    accent = AppPreferences.accentHex,
    theme = AppPreferences.themeMode,
    font = AppPreferences.fontFamily,
    dock = PlayerStateManager.miniPlayerPreset.name,
    opacity = AppPreferences.surfaceOpacity,
    strength = AppPreferences.waveStrength
)

fun readLook(text: String): Look {
    // The cap counts characters and is checked before parsing. The import reader passes at most
    // 8,193 bytes, so an oversized file reaches this check already cut short.
    require(text.length <= 8_192) { "Файл оформления слишком большой" }
    // asJsonObject throws if the root is not an object. A missing key yields null, so the asInt or
    // asString call on it throws. Callers catch all of these with runCatching.
    val root = JsonParser.parseString(text).asJsonObject
    // require throws IllegalArgumentException carrying this text, and the import handler turns
    // that into the on-screen message.
    require(root["schema"].asInt == 1) { "Неизвестный формат оформления" }

    // The title is cut to 48 characters, the same cap the save dialog puts on its text field. The
    // other fields are taken as read and checked below.
    val look = Look(
        title = root["title"].asString.take(48),
        accent = root["accent"].asLong,
        theme = root["theme"].asString,
        font = root["font"].asString,
        dock = root["dock"].asString,
        opacity = root["opacity"].asFloat,
        strength = root["strength"].asFloat
    )

    // The accent must carry a full alpha byte: 0xFFC5BFFF passes, but 0x00C5BFFF is below the
    // range. The dock must equal an enum name exactly, case included, such as "STANDARD". Both
    // float ranges include their ends.
    val valid = look.title.isNotBlank() &&
        look.accent in 0xFF000000L..0xFFFFFFFFL &&
        look.theme in listOf("dark", "light", "system") &&
        look.font in listOf("system", "serif", "mono") &&
        MiniPlayerPreset.entries.any { it.name == look.dock } &&
        look.opacity in 0.65f..1f &&
        look.strength in 0.25f..1f

    require(valid) { "Некорректные параметры оформления" }
    return look
}

@Composable
fun WorkshopScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val store = remember { context.getSharedPreferences("fentevel_workshop", Context.MODE_PRIVATE) }
    val looks = remember {
        mutableStateOf(
            store.getStringSet("looks", emptySet()).orEmpty().mapNotNull {
                runCatching { readLook(it) }.getOrNull()
            }
        )
    }
    val message = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val undoLook = remember { mutableStateOf<Look?>(null) }

    // Puts the new look first and drops any older look with the same title, then keeps 24. With 24
    // stored, a new title pushes out the last one, while reusing a title leaves the count
    // unchanged.
    fun save(look: Look) {
        looks.value = (listOf(look) + looks.value.filterNot { it.title == look.title }).take(24)
        // The whole set is rewritten on every save. apply() commits it in the background.
        store.edit().putStringSet("looks", looks.value.map { it.json().toString() }.toSet()).apply()
    }

    // Exports the live settings under a fixed title, not a saved preset. A null uri means the
    // picker was cancelled, and then nothing happens.
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let {
            runCatching {
                // A null stream becomes an exception, so the failure message is shown instead of
                // the success one.
                context.contentResolver.openOutputStream(it)?.use { stream ->
                    stream.write(currentLook("Моё оформление").json().toString().toByteArray())
                } ?: error("Файл недоступен")
                message.value = "Оформление экспортировано"
            }.onFailure { message.value = "Не удалось сохранить файл" }
        }
    }

    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            runCatching {
                val text = context.contentResolver.openInputStream(it)?.use { stream ->
                    // One byte past the limit, so readLook rejects oversized files
                    val bytes = ByteArray(8_193)
                    // read may return fewer bytes than asked for, so the loop runs until end of
                    // stream or until the buffer is full.
                    var read = 0
                    while (read < bytes.size) {
                        val count = stream.read(bytes, read, bytes.size - read)
                        if (count < 0) break
                        read += count
                    }
                    // Decodes only the bytes actually read, using the platform default charset.
                    String(bytes, 0, read)
                } ?: error("Файл недоступен")
                // Only a look that passes readLook is saved, and it replaces any saved preset with
                // the same title.
                save(readLook(text))
                message.value = "Пресет добавлен"
            }.onFailure {
                // Uses the cleaned exception text when clean returns non-null, otherwise a generic
                // import error.
                message.value = PublicDiagnostics.clean(it.message) ?: "Ошибка импорта"
            }
        }
    }

    // The built-ins are created once and never written to the store, so they cannot be deleted.
    val defaults = remember {
        listOf(
            Look("Тихий свет", 0xFFC5BFFF, "dark", "system", "STANDARD", 0.94f, 0.85f),
            Look("Полярная ночь", 0xFF8CDCD8, "dark", "system", "CAPSULE", 0.85f, 1f),
            Look("Бумага", 0xFF3D557B, "light", "serif", "MINIMALISM", 1f, 0.6f),
            Look("Тёплый винил", 0xFFFFC18A, "dark", "serif", "STANDARD", 0.96f, 0.8f)
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WorkshopBackRow(onBack) }
        item { Text("Мастерская", style = MaterialTheme.typography.headlineLarge) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { import.launch(arrayOf("application/json")) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Rounded.FileOpen, null)
                    Spacer(Modifier.width(8.dp)); Text("Импорт")
                }
                OutlinedButton(onClick = { export.launch("fentevel-look.json") }, modifier = Modifier.weight(1f)) {
                    Text("Экспорт")
                }
                OutlinedButton(onClick = { saving.value = true }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Rounded.Style, null)
                    Spacer(Modifier.width(8.dp)); Text("Сохранить")
                }
            }
        }
        if (message.value.isNotEmpty()) item { Text(message.value, color = MaterialTheme.colorScheme.primary) }
        // The undo button appears only while a snapshot is held, and clearing it after restoring
        // hides the button again.
        undoLook.value?.let { previous ->
            item {
                OutlinedButton(onClick = {
                    previous.apply()
                    undoLook.value = null
                    message.value = "Оформление возвращено"
                }) {
                    Icon(Icons.Rounded.Undo, null)
                    Spacer(Modifier.width(8.dp)); Text("Вернуть прежнее оформление")
                }
            }
        }
        item {
            Text("Текущие ползунки остаются свободными. Пресет запоминает настроение, а не превращает приложение в набор жёстких масок.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // distinct relies on Look's equals, so a saved preset equal to a built-in is listed once.
        // Adding the hash to the key keeps two looks with the same title but different values
        // apart.
        items(
            items = (defaults + looks.value).distinct(),
            key = { "${it.title}${it.hashCode()}" }
        ) { look ->
            BoxWithConstraints {
                // Below 360dp the text and padding shrink.
                val compact = maxWidth < 360.dp
                // Below 300dp the layout is also compact, since both checks hold. The title is
                // then cut to nine characters plus an ellipsis when it is longer.
                val tiny = maxWidth < 300.dp
                val visibleTitle = if (tiny && look.title.length > 9) look.title.take(9) + "…" else look.title
                Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    Row(Modifier.fillMaxWidth().padding(if (tiny) 8.dp else 14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(if (tiny) 28.dp else 38.dp).clip(CircleShape).background(Color(look.accent)))
                    Column(Modifier.weight(1f).padding(horizontal = if (compact) 8.dp else 12.dp)) {
                        Text(visibleTitle, fontWeight = FontWeight.SemiBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            fontSize = if (compact) 14.sp else 16.sp)
                        Text(look.theme + " · " + look.dock.lowercase(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The current settings are captured before the preset is applied, so undo
                    // returns to them. There is only one level of undo: each apply overwrites the
                    // previous snapshot.
                    TextButton(onClick = {
                        undoLook.value = currentLook(look.title)
                        look.apply()
                        message.value = "Применено: " + look.title
                    }) { Text("Применить") }
                    // Any look equal to a built-in counts as one here and gets no delete button.
                    if (look !in defaults) {
                        // The look is removed by equality and the whole stored set is rewritten,
                        // as in save.
                        IconButton(onClick = {
                            looks.value = looks.value - look
                            store.edit().putStringSet("looks", looks.value.map { it.json().toString() }.toSet()).apply()
                            message.value = "Пресет удалён"
                        }) { Icon(Icons.Rounded.Delete, "Удалить") }
                    }
                    }
                }
            }
        }
        item {
            Text("Оформление не содержит аккаунтов, токенов, Wi-Fi, трасс и космических остатков прошлого владельца. Это чистый экспорт вкуса.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // The field is capped at 48 characters and confirm stays disabled while it is blank. The name
    // is trimmed before saving and then reset. Dismissing only hides the dialog, so the typed name
    // is still there when it reopens.
    if (saving.value) {
        AppAlertDialog(
            onDismissRequest = { saving.value = false },
            title = { Text("Новый пресет") },
            text = {
                OutlinedTextField(value = title.value, onValueChange = { title.value = it.take(48) },
                    label = { Text("Название") }, singleLine = true)
            },
            confirmButton = {
                TextButton(enabled = title.value.isNotBlank(), onClick = {
                    save(currentLook(title.value.trim()))
                    title.value = ""
                    saving.value = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { saving.value = false }) { Text("Отмена") } }
        )
    }
}

/** The row above the workshop: back to the page it was opened from. */
@Composable
private fun WorkshopBackRow(onBack: () -> Unit) {
    // A single back icon with top padding, aligned vertically inside the row.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
    }
}
