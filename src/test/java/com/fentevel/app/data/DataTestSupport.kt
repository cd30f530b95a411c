package com.fentevel.app.data

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.MainActivity
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.FentevelMediaService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf

/** Runs [block] on the main dispatcher, as the screens do, pumping the main looper (and its clock) until it ends. */
fun <T> onMain(block: suspend () -> T): T {
    val result = CompletableFuture<T>()
    CoroutineScope(Dispatchers.Main).launch {
        try { result.complete(block()) } catch (e: Throwable) { result.completeExceptionally(e) }
    }
    waitFor { result.isDone }
    return try { result.get() } catch (e: ExecutionException) { throw e.cause!! }
}

/** Pumps the main looper (advancing its clock, so delays pass) until [condition] holds. */
fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** The stores outlive a test's application: sign out, reopen them as a fresh start would, server setting = stand-in. */
fun freshStores(): Context {
    val server = TestBackend.url // started before any TLS use: it writes the trust store
    val context = ApplicationProvider.getApplicationContext<Context>()
    if (AccountRepository.signedIn) onMain { AccountRepository.logout() }
    listOf(LibraryRepository, AppPreferences, AccountRepository).forEach(::forgetPrefs)
    LibraryRepository.init(context)
    AppPreferences.init(context)
    AccountRepository.init(context)
    AppPreferences.server(server)
    return context
}

/** Launches MainActivity, which binds a MediaController to the media service; Robolectric needs that binding named. */
fun launchMain(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FentevelMediaService::class.java), null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun forgetPrefs(store: Any) = store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(store, null)

data class User(val login: String, val email: String, val password: String)

/** Registers a new account through the app and leaves it signed in. */
fun newUser(): User {
    val login = "u" + UUID.randomUUID().toString().take(8)
    val user = User(login, "$login@example.ru", "password-$login")
    onMain { AccountRepository.register(user.email, user.login, user.password) }
    return user
}

private val http by lazy { OkHttpClient() }

/** A call from outside the app (another device). */
fun http(method: String, path: String, body: JsonObject? = null, token: String? = null): Pair<Int, JsonObject> {
    val request = Request.Builder().url(TestBackend.url + path)
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
    token?.let { request.header("Authorization", "Bearer $it") }
    http.newCall(request.build()).execute().use { response ->
        val text = response.body!!.string()
        return response.code to (if (text.startsWith("{")) JsonParser.parseString(text).asJsonObject else JsonObject())
    }
}
