/*
 * Sends one JSON request through the shared OkHttp client to an HTTPS server and returns the reply
 * as a JsonObject. A 401 on an authenticated call clears the session on the main thread before
 * failing, and any other failing status throws IOException with the server's error field or the
 * status code.
 */
package com.fentevel.app.core.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

internal suspend fun request(server: String, data: JsonElement?, path: String, bearer: String?, method: String): JsonObject {
    require(server.startsWith("https://")) { "Вход разрешён только через HTTPS" }
    // A null body becomes an empty JSON object.
    val payload = (data?.toString() ?: "{}").toRequestBody("application/json".toMediaType())
    val builder = Request.Builder()
        .url(server + path)
    bearer?.let { builder.header("Authorization", it) }
    builder.header("X-Fentevel-Device", AccountRepository.deviceName)
    // GET отправляется без тела запроса.
    if (method != "GET") builder.method(method, payload)
    AccountRepository.client.newCall(builder.build()).execute().use { response ->
        if (response.code == 401 && bearer != null) {
            withContext(Dispatchers.Main) { clearSession(server, bearer) }
            throw IOException("Сессия завершена. Войдите снова")
        }
        val text = response.body?.string() ?: "{}"
        // A body that is not a JSON object makes asJsonObject throw here, before the status check.
        val json = JsonParser.parseString(text).asJsonObject
        if (!response.isSuccessful) {
            throw IOException(json.get("error")?.asString ?: "Сервер: ${response.code}")
        }
        return json
    }
}
