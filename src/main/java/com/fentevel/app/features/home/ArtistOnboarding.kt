/*
 * Shows a first-run screen where the user picks favourite artists, either from fixed genre
 * suggestions or from a debounced backend search, and hands the picks to AppPreferences when they
 * continue. The search effect writes found, loading and error, and the body reads them to choose
 * which names fill the grid. Picks live in selected and are passed to
 * AppPreferences.finishOnboarding only when the button is pressed.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.Avatar
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.CatalogEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ArtistOnboarding() {
    // Selection, query and genre use rememberSaveable, so they survive recreation and selection
    // starts from the stored preferences.
    var selected by rememberSaveable { mutableStateOf(AppPreferences.preferredArtists) }
    var query by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf("Все") }
    // Search state is plain remember, so it resets on recreation, but the effect reruns with the
    // restored query and repeats the search.
    var found by remember { mutableStateOf(emptyList<CatalogEntry>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val suggestions = mapOf(
        "Хип-хоп" to listOf("MAYOT", "Баста", "SALUKI", "OG Buda", "Big Baby Tape", "Скриптонит"),
        "Поп" to listOf("Zivert", "Моя Мишель", "Дора", "Три дня дождя"),
        "Рок" to listOf("Кино", "Би-2", "Сплин", "Земфира", "Дайте танк (!)"),
    )
    // Debounced artist search; short queries fall back to the genre suggestions
    LaunchedEffect(query) {
        // LaunchedEffect cancels the previous run on every keystroke, so results are cleared first
        // and stale matches never mix with the new query.
        found = emptyList()
        error = false
        // The trimmed length counts, so " a " (length 1 after trimming) sends no request and the
        // grid shows suggestions.
        if (query.trim().length < 2) {
            loading = false
        } else {
            loading = true
            // A keystroke within 350 ms cancels the effect during delay, so only the last query
            // reaches the backend. CancellationException is rethrown so that cancellation does not
            // show the error text.
            try { delay(350); found = BackendCatalog.entries(query.trim(), "artist") } catch (e: CancellationException) { throw e } catch (_: Exception) { error = true }
            finally { loading = false }
        }
    }
    Column(Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding().navigationBarsPadding().padding(20.dp), Arrangement.spacedBy(12.dp), Alignment.Start) {
        Text("Ваша музыка начинается здесь", style = MaterialTheme.typography.headlineLarge)
        Text("Выберите любимых артистов для персональной подборки. Предпочтения сохраняются на устройстве.", color = FentevelTextMuted)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Найдите артиста") }, singleLine = true)
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.Top) {
            (listOf("Все") + suggestions.keys).forEach { value ->
                FilterChip(genre == value, { genre = value }, label = { Text(value) })
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error) Text("Поиск временно недоступен. Можно выбрать артистов ниже или продолжить позже.", color = FentevelTextMuted)
        // If the search fails, the genre suggestions are shown instead of an empty list. With
        // "Все" all three genres are joined, giving 15 names.
        val names = when {
            query.trim().length >= 2 && !error -> found.map { it.title }
            genre == "Все" -> suggestions.values.flatten()
            else -> suggestions[genre].orEmpty()
        }
        LazyVerticalGrid(
            GridCells.Adaptive(100.dp),
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy grid keys must be unique, and the name is the key, so distinct() stops a
            // repeated title from clashing.
            items(names.distinct(), key = { it }) { name ->
                Row(
                    Modifier.clickable { selected = if (name in selected) selected - name else selected + name },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A cover exists only for names from search results. Suggestion names that are
                    // not in found get null.
                    Avatar("artist:$name", found.firstOrNull { it.title == name }?.cover, Modifier, 58.dp)
                    Text(name, Modifier.weight(1f), maxLines = 2)
                    // The onClick is null, so the radio button only shows the state and the row's
                    // clickable does the toggling.
                    RadioButton(name in selected, null)
                }
            }
            // Suggestions are never empty, so this text appears only when a search of two or more
            // characters succeeds with no matches and is no longer loading.
            if (names.isEmpty() && !loading) item {
                Text("Начните вводить запрос, чтобы найти артиста", color = FentevelTextMuted)
            }
        }
        // An empty selection is allowed. With 3 picks the label reads "Продолжить · 3".
        Button(
            onClick = { AppPreferences.finishOnboarding(selected) },
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) { Text(if (selected.isEmpty()) "Продолжить без выбора" else "Продолжить · ${selected.size}") }
    }
}
