package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.FentevelApiClient
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Аккаунт Fentevel на сервере приложения: сессия, права из ответа сервера и синхронизация медиатеки.
 * Usable before init: the catalog client takes [interceptor] when it is built, and the library
 * reports every save through [libraryChanged].
 */
object AccountRepository {
    private var context: Context? = null
    var prefs: SharedPreferences? = null
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The debounced library push after an edit. */
    var pending: Job? = null
    private var applyingPull = false

    var token by mutableStateOf("")
    var session: JsonObject? = null
    var origin = ""
    var expiresAt = 0L
    var userId by mutableStateOf("")
    var login by mutableStateOf("")
    private var statusText by mutableStateOf("")
    /** Last sync or profile status text, shown on the account screen. */
    val status: String get() = statusText
    val signedIn: Boolean get() = token.isNotEmpty()

    // What the server says of the account (entitlements, Yandex link); never set by the app itself.
    var maxPlus by mutableStateOf(false)
    var cloudSyncAllowed by mutableStateOf(false)
    var studioExpiresAt by mutableLongStateOf(0L)
    var yandexConnected by mutableStateOf(false)
        private set
    var yandexName by mutableStateOf("")
        private set

    val deviceName: String get() = Build.MODEL.orEmpty().ifBlank { "Android" }
    val client = OkHttpClient()

    /** Gives requests to the current server (catalog, stream) the account's credentials. */
    val interceptor = Interceptor { chain ->
        val server = FentevelApiClient.hostUrl.trimEnd('/')
        val request = chain.request()
        if (!request.url.toString().startsWith("$server/")) return@Interceptor chain.proceed(request)
        val builder = request.newBuilder().header("X-Fentevel-Device", deviceName)
        authorization(server)?.let { builder.header("Authorization", it) }
        chain.proceed(builder.build())
    }

    fun init(context: Context) {
        if (prefs != null) return
        this.context = context.applicationContext
        prefs = context.getSharedPreferences("fentevel_account", Context.MODE_PRIVATE)
        // A stored session is restored as it was accepted; the server's current answer follows in observeSync.
        val stored = prefs?.getString("session", null) ?: return
        runCatching { JsonParser.parseString(stored).asJsonObject }.getOrNull()?.let { acceptSession(it, it.str("origin")) }
    }

    fun setStatus(text: String) { statusText = text }

    fun authorization(server: String): String? = if (token.isNotEmpty() && origin == server) "Bearer $token" else null

    suspend fun request(path: String, method: String = "GET", body: JsonElement? = null): JsonObject {
        val server = FentevelApiClient.hostUrl.trimEnd('/')
        val bearer = authorization(server)
        return withContext(Dispatchers.IO) { com.fentevel.app.core.data.request(server, body, path, bearer, method) }
    }

    suspend fun api(path: String, method: String = "GET", body: JsonObject? = null): JsonObject = request(path, method, body)

    /** True while the session and account taken at the call are still the current ones. */
    fun sessionGuard(): () -> Boolean {
        val token = token; val id = userId
        return { this.token == token && userId == id }
    }

    suspend fun refreshProfile() { applyProfile(request("/api/v1/me")) }

    fun applyProfile(user: JsonObject) {
        val entitlements = user.getAsJsonObject("entitlements") ?: JsonObject()
        val yandex = user.getAsJsonObject("yandex") ?: JsonObject()
        login = user.str("login")
        maxPlus = entitlements.get("studio")?.asBoolean == true
        cloudSyncAllowed = entitlements.get("cloudSync")?.asBoolean == true
        studioExpiresAt = entitlements.get("studioExpiresAt")?.asLong ?: 0L
        yandexConnected = yandex.get("connected")?.asBoolean == true
        yandexName = yandex.str("name")
        val id = user.str("id")
        if (id != userId) {
            userId = id
            context?.let { LibraryRepository.switchAccount(it, id) }
        }
    }

    fun acceptSession(body: JsonObject, origin: String) {
        pending?.cancel()
        this.origin = origin
        token = body.str("token")
        expiresAt = body.get("expiresAt")?.asLong ?: 0L
        session = body.deepCopy().apply { addProperty("origin", origin) }
        prefs?.edit()?.putString("session", session.toString())?.apply()
        applyProfile(body.getAsJsonObject("user") ?: JsonObject())
    }

    fun isDirty(): Boolean = prefs?.getBoolean("dirty", false) == true

    private fun dirty(value: Boolean) { prefs?.edit()?.putBoolean("dirty", value)?.apply() }

    suspend fun push() {
        request("/api/v1/library", "PUT", LibraryRepository.snapshot())
        dirty(false)
        setStatus("Медиатека синхронизирована")
    }

    suspend fun pull() {
        val data = request("/api/v1/library")
        // Restoring saves the library, which reports a change; that is not a local edit to push back.
        applyingPull = true
        try { LibraryRepository.restoreSnapshot(data) } finally { applyingPull = false }
        dirty(false)
        setStatus("Медиатека синхронизирована")
    }

    fun libraryChanged() {
        if (!signedIn || applyingPull) return
        dirty(true)
        pending?.cancel()
        if (cloudSyncAllowed) pending = scope.launch { libraryChangedSync() }
    }

    fun profileChanged() {
        if (signedIn) scope.launch { saveProfile() }
    }

    suspend fun observeSync() {
        if (signedIn) initialSync()
    }

    suspend fun providers(): JsonObject = request("/api/v1/auth/providers")

    suspend fun login(login: String, password: String) = signIn("login", JsonObject().apply {
        addProperty("login", login.trim()); addProperty("password", password)
    })

    suspend fun register(email: String, login: String, password: String) = signIn("register", JsonObject().apply {
        addProperty("email", email.trim()); addProperty("login", login.trim()); addProperty("password", password)
    })

    private suspend fun signIn(kind: String, body: JsonObject) {
        val server = FentevelApiClient.hostUrl.trimEnd('/')
        acceptSession(request("/api/v1/auth/$kind", "POST", body), server)
    }

    suspend fun forgotPassword(email: String): String? =
        request("/api/v1/auth/password/forgot", "POST", JsonObject().apply { addProperty("email", email.trim()) }).str("ticket").ifEmpty { null }

    suspend fun recover(ticket: String, code: String, password: String) {
        request("/api/v1/auth/password/reset", "POST", JsonObject().apply {
            addProperty("ticket", ticket); addProperty("code", code.trim()); addProperty("password", password)
        })
    }

    suspend fun googleUrl(): String = providerLogin("google")

    suspend fun telegramUrl(): String = providerLogin("telegram")

    /** Starts the provider's login on the server and polls in the background until it is confirmed. */
    private suspend fun providerLogin(provider: String): String {
        val server = FentevelApiClient.hostUrl.trimEnd('/')
        val prefix = "/api/v1/auth/$provider"
        val start = request("$prefix/start", "POST", JsonObject())
        val pollBody = JsonObject().apply { addProperty("state", start.str("state")) }
        val account = userId
        scope.launch { runCatching { pollLogin(server, account, prefix, pollBody, link = account.isNotEmpty()) } }
        return start.str("url")
    }

    fun importGuestLibrary() {
        context?.let { LibraryRepository.mergeGuest(it) }
    }

    suspend fun downloadWeekly(count: Int) {
        val answer = request("/api/v1/downloads/weekly", "POST", JsonObject().apply { addProperty("count", count) })
        val tracks = BackendCatalog.tracks(answer.getAsJsonArray("tracks"))
        tracks.forEach { OfflineDownloads.save(it) }
        setStatus("Скачано треков: ${tracks.size}")
    }

    /** Ends this session on the server, then clears it here; the app returns to the sign-in screen. */
    suspend fun logout() {
        val server = FentevelApiClient.hostUrl.trimEnd('/')
        val bearer = authorization(server) ?: return
        runCatching { request("/api/v1/auth/logout", "POST") }
        clearSession(server, bearer)
        context?.let { LibraryRepository.switchAccount(it, "") }
    }
}
