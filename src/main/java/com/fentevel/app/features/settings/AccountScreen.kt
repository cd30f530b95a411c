/*
 * Shows the account screen for a signed-in user, or the sign-in screen when
 * `AccountRepository.signedIn` is false. It creates the screen's state holders once with
 * `remember` and passes them all by reference to `AccountScreenItem`, which reads and writes them.
 * Network work goes through `runAction`, which holds the shared `working` flag while it runs and
 * writes the outcome into `message`. A confirmation dialog sits in front of the weekly download,
 * and the back gesture calls `onBack`.
 */
package com.fentevel.app.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.network.PublicDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(onBack: () -> Unit) {
    // The early return comes before any `remember` call, so a signed-out user gets no account
    // state at all.
    if (!AccountRepository.signedIn) {
        AuthScreen()
        return
    }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val googleReady = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A failed `providers()` call is dropped by `runCatching`, so `googleReady` stays false.
        // It also stays false when the "google" entry is missing or not true.
        runCatching { AccountRepository.providers() }.onSuccess {
            googleReady.value = it["google"]?.asBoolean == true
        }
    }
    val register = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val yandexToken = remember { mutableStateOf("") }
    val avatar = remember { mutableStateOf(AppPreferences.avatarUri.takeIf { it.startsWith("https://") }.orEmpty()) }
    val profileName = remember { mutableStateOf(AppPreferences.profileName) }
    val working = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val confirmDownload = remember { mutableStateOf(false) }
    val studioOffer = remember { mutableStateOf<JsonObject?>(null) }
    val devices = remember { mutableStateOf<JsonObject?>(null) }

    BackHandler(onBack = onBack)
    // The dialog is shown while `confirmDownload` is true. Confirming closes it first, then starts
    // the download through `runAction`, so the busy flag and the result message update like any
    // other action.
    if (confirmDownload.value) AppAlertDialog(
        onDismissRequest = { confirmDownload.value = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDownload.value = false
                scope.runAction(working, message) { AccountRepository.downloadWeekly(2) }
            }) { Text("Скачать") }
        },
        dismissButton = { TextButton(onClick = { confirmDownload.value = false }) { Text("Отмена") } },
        title = { Text("Скачать еженедельную пачку?") },
        text = { Text("Станции обновятся по алфавиту, код будет 65 минут. Приложение покажет точную дату и время в новой попытке.") },
        containerColor = FentevelSurface,
    )

    // The 180 dp bottom padding keeps the last content from ending at the very bottom edge of the
    // list.
    LazyColumn(Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(), contentPadding = PaddingValues(bottom = 180.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            AccountHeader(onBack)
        }
        item {
            AccountScreenItem(scope, uriHandler, register, name, password, working, profileName, avatar, message, googleReady, yandexToken, studioOffer, confirmDownload, devices).Content()
        }
    }
}

// Runs one request at a time, then shows the repository status or the cleaned error in [message].
internal fun CoroutineScope.runAction(working: MutableState<Boolean>, message: MutableState<String>, action: suspend () -> Unit) {
    // While another action is marked as working, the call is ignored, not queued.
    if (working.value) return
    launch {
        working.value = true
        try {
            action()
            message.value = AccountRepository.status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If `clean` returns null, a fixed fallback text is shown instead.
            message.value = PublicDiagnostics.clean(e.message) ?: "Не удалось выполнить запрос"
        } finally {
            // The flag is reset on success, failure and cancellation alike, so later actions are
            // not blocked.
            working.value = false
        }
    }
}
