package com.fentevel.app.features.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.UriHandler
import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import kotlinx.coroutines.launch

/** Back, title and sign-out; signing out brings the sign-in screen back. */
@Composable
fun AccountHeader(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    LegacySettingsHeader(onBack, "Аккаунт") {
        TextButton({ scope.launch { runCatching { AccountRepository.logout() } } }) { Text("Выйти") }
    }
}

// The account calls of the account screen (paths of the server's /api/v1). Each runs inside
// runAction, which shows a thrown error.

internal suspend fun saveYandexToken(token: MutableState<String>) {
    val body = JsonObject().apply { addProperty("token", token.value.trim()) }
    AccountRepository.applyProfile(AccountRepository.api("/api/v1/me/yandex", "PUT", body))
    token.value = ""
}

internal suspend fun disconnectYandex() {
    AccountRepository.applyProfile(AccountRepository.api("/api/v1/me/yandex", "DELETE"))
}

internal suspend fun UriHandler.openMaxPlus() {
    openUri(AccountRepository.api("/api/v1/studio/offer")["url"].asString)
}

internal suspend fun loadStudioOffer(offer: MutableState<JsonObject?>) {
    offer.value = AccountRepository.api("/api/v1/studio/offer")
}

/** Opens the plan's payment page; the purchase itself is completed (or not) by the server. */
internal suspend fun JsonObject.buyPlan(uriHandler: UriHandler) {
    val body = JsonObject().apply { addProperty("plan", this@buyPlan["id"].asString) }
    uriHandler.openUri(AccountRepository.api("/api/v1/studio/checkout", "POST", body)["url"].asString)
}

/** Local changes not yet sent go up; otherwise the server's library comes down. */
internal suspend fun syncCloudMedia() {
    if (AccountRepository.isDirty()) AccountRepository.push() else AccountRepository.pull()
}

internal suspend fun loadDevices(devices: MutableState<JsonObject?>) {
    devices.value = AccountRepository.api("/api/v1/devices")
}

internal suspend fun JsonObject.logoutDevice(devices: MutableState<JsonObject?>) {
    AccountRepository.api("/api/v1/devices/${this["id"].asString}", "DELETE")
    loadDevices(devices)
}

internal suspend fun logoutOtherDevices() {
    AccountRepository.api("/api/v1/devices/logout-others", "POST")
}
