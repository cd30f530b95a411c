/*
 * Builds the account section of the settings screen as one Compose column, and the layout it shows
 * depends on AccountRepository.signedIn. When signed out, it shows a login and registration form
 * plus a Google sign-in button. When signed in, it shows profile editing, a personal Yandex token,
 * Max+ subscription offers, library sync and a device list. All UI state lives in MutableState
 * holders owned by the caller, and this class only reads and writes them. Most actions run through
 * scope.runAction with the shared working and message holders, and the JSON loaded into
 * studioOffer and devices is what makes the lower sections appear.
 */
package com.fentevel.app.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.features.community.PublicProfileSection
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own, since every holder comes from the caller. Writes here, such as
 * toggling register or editing a field, land in the caller's state and survive recomposition of
 * this class. studioOffer and devices stay null until their load actions fill them, and while they
 * are null the matching sections are not drawn.
 */
internal class AccountScreenItem(
    private val scope: CoroutineScope,
    private val uriHandler: UriHandler,
    private val register: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val working: MutableState<Boolean>,
    private val profileName: MutableState<String>,
    private val avatar: MutableState<String>,
    private val message: MutableState<String>,
    private val googleReady: MutableState<Boolean>,
    private val yandexToken: MutableState<String>,
    private val studioOffer: MutableState<JsonObject?>,
    private val confirmDownload: MutableState<Boolean>,
    private val devices: MutableState<JsonObject?>,
) {
    @Composable
    fun Content() {
        // Both branches sit inside one Column, so the progress bar and message at the end appear
        // under whichever branch is active.
        Column(
            Modifier.padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same two fields serve login and registration. The register flag only changes the
            // headings, the button label and which AccountRepository call the submit button makes.
            if (!AccountRepository.signedIn) {
                Spacer(Modifier.height(36.dp))
                Icon(
                    Icons.Rounded.GraphicEq, null, Modifier.size(64.dp),
                    tint = FentevelAccent
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    if (register.value) "Ваша музыка.\nВаш Fentevel." else "С возвращением!",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge
                )
                Text(
                    "Профиль и медиатека на телефоне и компьютере. Гостевые плейлисты можно перенести после входа.",
                    color = FentevelTextMuted
                )
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both chips write the same flag with opposite selection tests, so exactly one
                    // chip is selected at any time.
                    FilterChip(!register.value, { register.value = false }, { Text("Вход") })
                    FilterChip(register.value, { register.value = true }, { Text("Регистрация") })
                }
                OutlinedTextField(
                    name.value,
                    { name.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Имя пользователя") },
                    singleLine = true
                )
                OutlinedTextField(
                    password.value,
                    { password.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // The button is enabled only when nothing is running, the name is not blank and
                // the password has at least 10 characters. For example, a 9-character password
                // keeps it disabled in both modes. The name is sent as typed, without trimming.
                Button(
                    {
                        scope.runAction(working, message) {
                            // This form has no e-mail field, so registration sends none.
                            if (register.value) AccountRepository.register("", name.value, password.value)
                            else AccountRepository.login(name.value, password.value)
                            // The signed-in profile fills the editor fields, so the signed-in
                            // branch starts from server values.
                            profileName.value = AppPreferences.profileName
                            avatar.value = AppPreferences.avatarUri
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !working.value && name.value.isNotBlank() && password.value.length >= 10
                ) { Text(if (register.value) "Зарегистрироваться" else "Войти") }
                // The sign-in URL is requested from AccountRepository at click time, inside the
                // action block, and opened with the platform UriHandler. The button stays disabled
                // until googleReady is true.
                OutlinedButton(
                    {
                        scope.runAction(working, message) {
                            uriHandler.openUri(AccountRepository.googleUrl())
                        }
                    },
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = googleReady.value && !working.value,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    // The label also follows googleReady, so the disabled state carries its own
                    // explanation.
                    Text(
                        if (googleReady.value) "Быстрый вход с помощью Google" else "Быстрый вход Google скоро",
                        textAlign = TextAlign.Center
                    )
                }
                Text(
                    "Подтверждение почты и восстановление пароля станут доступны после подключения почтового сервиса.",
                    color = FentevelTextMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // In the signed-in branch, login and status are read straight from
                // AccountRepository. The profile fields edit the local holders that were seeded
                // from AppPreferences at sign-in.
                Text("@${AccountRepository.login}", style = MaterialTheme.typography.headlineMedium)
                Text(AccountRepository.status, color = FentevelTextMuted)
                HorizontalDivider()
                Text("Профиль", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    profileName.value,
                    { profileName.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Имя пользователя") }
                )
                OutlinedTextField(
                    avatar.value,
                    { avatar.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Ссылка на аватарку") }
                )
                Button(
                    {
                        // This save bypasses runAction, so working is never set and the progress
                        // bar does not show. The name is trimmed and cut to 64 characters, so a
                        // 70-character name keeps its first 64, while the avatar link is only
                        // trimmed. The message announces the save and is not cleared by this
                        // handler.
                        AppPreferences.profile(
                            profileName.value.trim().take(64), avatar.value.trim()
                        )
                        message.value = "Профиль сохраняется"
                    }, enabled = !working.value
                ) { Text("Сохранить профиль") }
                Text(
                    "Имя, ссылка на аватар и любимые артисты сохраняются в аккаунте. Фото из файлов телефона пока остаётся только на этом устройстве.",
                    color = FentevelTextMuted
                )
                HorizontalDivider()
                Text("Личный Яндекс", style = MaterialTheme.typography.titleLarge)
                OutlinedButton(
                    {
                        // The token is shown in the browser and pasted back by hand
                        runCatching {
                            // runCatching catches any exception from openUri, such as no app being
                            // able to open the link, and turns it into a message instead of
                            // letting the click handler throw.
                            uriHandler.openUri("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_YANDEX_CLIENT_ID")
                        }.onFailure { message.value = "Не удалось открыть браузер" }
                    },
                    enabled = !working.value
                ) { Text("Быстрый вход с помощью Яндекс") }
                // The wording switches on yandexConnected, and the connected text names the
                // account from yandexName.
                Text(
                    if (AccountRepository.yandexConnected) "Подключён: ${AccountRepository.yandexName}. Моя волна и события прослушивания используют этот аккаунт." else "Подключите токен своего аккаунта с доступом к Яндекс Музыке. Он передаётся по HTTPS и хранится на сервере зашифрованным.",
                    color = FentevelTextMuted
                )
                OutlinedTextField(
                    yandexToken.value,
                    { yandexToken.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Ключ доступа") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // saveYandexToken receives the holder itself rather than its string, and it runs
                // only when the token field is not blank.
                Button(
                    { scope.runAction(working, message) { saveYandexToken(yandexToken) } },
                    enabled = !working.value && yandexToken.value.isNotBlank()
                ) { Text("Сохранить ключ доступа") }
                // The disconnect button exists only while a Yandex account is connected.
                if (AccountRepository.yandexConnected) {
                    TextButton(
                        { scope.runAction(working, message) { disconnectYandex() } },
                        enabled = !working.value
                    ) { Text("Отключить личный Яндекс") }
                }
                Text(
                    "Разрешите доступ Fentevel в браузере и вставьте выданный токен сюда. Это ручное подключение: автоматический возврат из браузера пока не настроен. Пароль Яндекса здесь не нужен.",
                    color = FentevelTextMuted
                )
                HorizontalDivider()
                Text("Max+", style = MaterialTheme.typography.titleLarge)
                OutlinedButton(
                    {
                        // openMaxPlus is called on the UriHandler inside the action block, so it
                        // goes through the same working and message path as the network calls.
                        scope.runAction(working, message) { uriHandler.openMaxPlus() }
                    },
                    enabled = !working.value
                ) { Text("Открыть Fentevel Studio") }
                OutlinedButton(
                    {
                        // loadStudioOffer receives the holder, and once that holder is non-null
                        // the offer section below is drawn.
                        scope.runAction(working, message) { loadStudioOffer(studioOffer) }
                    },
                    enabled = !working.value
                ) { Text("Подготовить подписку") }
                studioOffer.value?.let { offer ->
                    Text(
                        "Разовые покупки без автосписаний. Сроки: 30, 90 и 180 дней.",
                        color = FentevelTextMuted
                    )
                    // studioExpiresAt is compared in seconds against the current time in
                    // milliseconds divided by 1000, then multiplied by 1000 for Date. For example,
                    // an expiry of 5000 against a current time of 4000 shows the line, while 3000
                    // hides it, and so does zero.
                    if (AccountRepository.studioExpiresAt > System.currentTimeMillis() / 1000)
                        Text(
                            "Max+ до " + DateFormat.getDateInstance()
                                .format(Date(AccountRepository.studioExpiresAt * 1000))
                        )
                    // Each entry in plans becomes one full-width button. The buttons are enabled
                    // only when paymentsEnabled is exactly true, so a missing key leaves them all
                    // disabled.
                    offer.getAsJsonArray("plans")?.forEach { element ->
                        val plan = element.asJsonObject
                        Button({
                            scope.runAction(working, message) { plan.buyPlan(uriHandler) }
                        }, Modifier.fillMaxWidth(), enabled = !working.value && offer.get("paymentsEnabled")?.asBoolean == true) {
                            val pricing = plan.getAsJsonObject("pricing")
                            // A missing pricing object or discountPercent counts as 0, which shows
                            // the bare title. A discount of 20 shows the title followed by the
                            // discount label with 20%.
                            val discount = pricing?.get("discountPercent")?.asInt ?: 0
                            val title = plan.get("title").asString
                            Text(
                                if (discount > 0) "$title · скидка $discount%" else title,
                                maxLines = 2,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // This uses the same paymentsEnabled test as the buttons, so the notice
                    // appears exactly when they are disabled.
                    if (offer.get("paymentsEnabled")?.asBoolean != true) Text(
                        "Приём платежей пока не подключён",
                        color = FentevelTextMuted
                    )
                    // If the studio array is absent, orEmpty gives an empty list and neither
                    // summary line is drawn. partition returns the matching items first, which is
                    // why planned comes first in the destructuring. An item with no status counts
                    // as implemented, so statuses "ready", "development" and none give one planned
                    // item and two implemented ones.
                    offer.getAsJsonObject("features")?.let { features ->
                        // Everything not marked as "development" is already part of the subscription
                        val (planned, implemented) = features.getAsJsonArray("studio")
                            ?.map { it.asJsonObject }.orEmpty()
                            .partition { it.get("status")?.asString == "development" }
                        // A note is appended in parentheses only when it is present and not blank,
                        // so title X with note beta reads "X (beta)", and a blank note leaves just
                        // X. Items are joined with semicolons.
                        if (implemented.isNotEmpty()) Text(
                            "Входит сейчас: ${
                                implemented.joinToString("; ") { it.get("title").asString + (it.get("note")?.asString?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()) }
                            }.", color = FentevelTextMuted
                        )
                        if (planned.isNotEmpty()) Text(
                            "В разработке, в подписку пока не входит: ${planned.joinToString(", ") { it.get("title").asString }}.",
                            color = FentevelTextMuted
                        )
                        // The free array is read as plain strings and joined with semicolons. If
                        // the array is absent, this line is not drawn.
                        features.getAsJsonArray("free")?.let {
                            Text(
                                "Без Max+: ${it.joinToString("; ") { it.asString }}.",
                                color = FentevelTextMuted
                            )
                        }
                    }
                }
                HorizontalDivider()
                Text("Медиатека", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Автоматическая синхронизация медиатеки входит в Max+. Музыка продолжает играть при обмене данными; очередь остаётся на устройстве.",
                    color = FentevelTextMuted
                )
                // Both sync buttons also require AccountRepository.cloudSyncAllowed, so without it
                // they stay disabled even when nothing is running.
                Button(
                    {
                        scope.runAction(working, message) { syncCloudMedia() }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !working.value && AccountRepository.cloudSyncAllowed
                ) { Text("Синхронизировать медиатеку") }
                // This button only sets confirmDownload to true, and nothing else in this class
                // reads that flag.
                OutlinedButton(
                    { confirmDownload.value = true },
                    Modifier.fillMaxWidth(),
                    enabled = !working.value && AccountRepository.cloudSyncAllowed
                ) { Text("Настройки синхронизации") }
                TextButton(
                    {
                        // importGuestLibrary is called directly on the click, not through
                        // runAction, so working is not set. The message is written right after the
                        // call returns.
                        AccountRepository.importGuestLibrary(); message.value =
                        "Гостевые плейлисты добавлены. Синхронизация запускается."
                    }, enabled = !working.value
                ) { Text("Перенести локальные плейлисты") }
                HorizontalDivider()
                // PublicProfileSection is drawn between the library and device blocks, with no
                // state passed from this class.
                PublicProfileSection()
                HorizontalDivider()
                Text("Устройства", style = MaterialTheme.typography.titleLarge)
                OutlinedButton(
                    {
                        // loadDevices fills the devices holder, and the list below appears only
                        // once that holder is non-null.
                        scope.runAction(working, message) { loadDevices(devices) }
                    }, enabled = !working.value
                ) {
                    Text("Показать устройства")
                }
                devices.value?.let { info ->
                    val limit = info.get("limit")?.takeIf { it.isJsonPrimitive }?.asInt
                    Text(
                        if (limit == null) "С Max+ число устройств не ограничено."
                        else "Без Max+ можно войти на $limit устройствах одновременно; новый вход завершит самый давний.",
                        color = FentevelTextMuted
                    )
                    // The formatter is created on every composition of this block. The local time
                    // helper reads a key as seconds, multiplies it by 1000 and formats it, so 60
                    // becomes 60000 ms. A missing or non-primitive value prints a dash.
                    val formatter = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    )
                    // Timestamps come in seconds
                    fun time(key: String, device: JsonObject) = (device.get(key)
                        ?.takeIf { it.isJsonPrimitive }?.asLong)
                        ?.let { formatter.format(Date(it * 1000)) } ?: "—"
                    info.getAsJsonArray("devices")?.forEach { element ->
                        val device = element.asJsonObject
                        // A device counts as current only when its current field is exactly true.
                        // The current device gets a marker in its name and no logout button.
                        val current = device.get("current")?.asBoolean == true
                        Text(
                            device.get("name").asString + if (current) " (это устройство)" else "",
                            fontWeight = FontWeight.Bold
                        )
                        // The IP falls back to a dash when it is absent or not a primitive, the
                        // same as the time fields.
                        val ip = device.get("ip")?.takeIf { it.isJsonPrimitive }?.asString ?: "—"
                        Text(
                            "IP $ip · вход ${time("signedInAt", device)} · активность ${time("lastSeen", device)}",
                            color = FentevelTextMuted
                        )
                        if (!current) {
                            TextButton(
                                {
                                    // logoutDevice is called on this device's JSON object and
                                    // receives the devices holder.
                                    scope.runAction(working, message) { device.logoutDevice(devices) }
                                },
                                enabled = !working.value
                            ) { Text("Выйти на этом устройстве") }
                        }
                    }
                }
                // This button sits outside the devices block, so other sessions can be signed out
                // before the list has been loaded.
                TextButton(
                    {
                        scope.runAction(working, message) { logoutOtherDevices() }
                    }, enabled = !working.value
                ) { Text("Выйти на остальных устройствах") }
            }
            // The bar and the message are shared by both branches. The message stays until
            // something overwrites it, and a blank message hides the text.
            if (working.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(
                message.value,
                color = FentevelTextPrimary
            )
        }
    }
}
