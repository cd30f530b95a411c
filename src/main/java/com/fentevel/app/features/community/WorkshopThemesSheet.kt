/*
 * Shows the server's workshop themes in a bottom sheet and also provides loadWorkshopThemes and
 * Throwable.clean, which PublicProfileSection uses too. The sheet keeps the theme list, an
 * optional preview, a message and the typed title in remembered state; the list is fetched once
 * when the sheet first composes and again after a successful publish. Preview and removal handlers
 * come from WorkshopSheetApplyTheme and WorkshopSheetRemoveTheme, which get the same state objects
 * and so can change what the sheet shows. Failures end up in message instead of propagating.
 */
package com.fentevel.app.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.str
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.network.PublicDiagnostics
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/** The server's workshop themes: preview/apply (Max+), publish the current look, remove own ones. */
@Composable
internal fun WorkshopThemesSheet(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val themes = remember { mutableStateOf(emptyList<JsonObject>()) }
    // A name paired with a Community.Snapshot; null means no preview row is shown at the top.
    val preview = remember { mutableStateOf<Pair<String, Community.Snapshot>?>(null) }
    // Here null, not an empty string, means no message.
    val message = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    // loadWorkshopThemes catches its own errors, so this effect never fails; it runs once per
    // opening of the sheet.
    LaunchedEffect(Unit) { loadWorkshopThemes(themes, message) }
    AppModalBottomSheet(onDismiss, FentevelBackground) {
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { Text("Темы мастерской", style = MaterialTheme.typography.titleLarge) }
            // The preview row is added only while preview holds a pair, destructured into its name
            // and snapshot.
            preview.value?.let { (name, before) -> item { WorkshopSheetRowItem(name, before, preview, message) } }
            item { WorkshopSheetTitleField(title) }
            item {
                // The success message is written only after publishTheme returns, and a failing
                // reload right after replaces it with the error text. The button stays disabled
                // while the title is empty or only whitespace, and the title is not cleared after
                // publishing.
                Button({
                    scope.launch {
                        try {
                            Community.publishTheme(title.value)
                            message.value = "Тема «${title.value}» опубликована"
                            loadWorkshopThemes(themes, message)
                        } catch (t: Throwable) {
                            message.value = t.clean()
                        }
                    }
                }, enabled = title.value.isNotBlank()) { Text("Опубликовать текущее оформление") }
            }
            message.value?.let { item { Text(it, color = FentevelTextMuted) } }
            // Rows are keyed by the item's "id", so ids must be unique, because duplicate keys are
            // rejected.
            items(themes.value, key = { str(it, "id") }) { item ->
                val author = item.getAsJsonObject("author") ?: JsonObject()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(str(item, "title"), fontWeight = FontWeight.SemiBold)
                        Text(str(author, "name"), color = FentevelTextMuted)
                    }
                    // WorkshopSheetApplyTheme is called during composition and its result is the
                    // click handler; the theme object is null when the item has no "theme" field.
                    TextButton(WorkshopSheetApplyTheme(item.getAsJsonObject("theme"), item, message, preview)) { Text("Предпросмотр") }
                    // The remove button appears only on themes whose author login equals the
                    // signed-in account's login.
                    if (str(author, "login") == AccountRepository.login) {
                        TextButton(WorkshopSheetRemoveTheme(scope, item, themes, message)) { Text("Удалить") }
                    }
                }
            }
        }
    }
}

internal suspend fun loadWorkshopThemes(themes: MutableState<List<JsonObject>>, message: MutableState<String?>) {
    // Success replaces the whole list; a failure keeps the previous list and only writes the
    // message.
    try { themes.value = Community.themes() } catch (t: Throwable) { message.value = t.clean() }
}

/**
 * The throwable's message, which may be null, goes through PublicDiagnostics.clean; when that
 * returns null the generic text is used.
 */
internal fun Throwable.clean(): String = PublicDiagnostics.clean(message) ?: "Не удалось выполнить запрос"
