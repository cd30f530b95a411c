/*
 * Polls the login endpoint every two seconds until the response links a user or carries a token.
 * Before each request it checks that the server origin and the account still match the ones the
 * login started with, and a mismatch throws IllegalStateException and ends polling.
 */
package com.fentevel.app.core.data

import com.google.gson.JsonObject
import com.fentevel.app.core.network.FentevelApiClient
import kotlinx.coroutines.delay

internal suspend fun pollLogin(
    authOrigin: String,
    account: String,
    prefix: String,
    pollBody: JsonObject,
    link: Boolean
) {
    delay(2_000)
    while (true) {
        check(authOrigin == FentevelApiClient.hostUrl.trimEnd('/')) { "Сервер изменился во время входа" }
        check(AccountRepository.userId == account)
        val body = AccountRepository.request("$prefix/poll", "POST", pollBody)
        // Abort if the signed-in account changed while the request was in flight
        check(AccountRepository.userId == account)
        // In link mode, a linked response applies the returned user profile instead of starting a
        // new session.
        if (link && body["linked"]?.asBoolean == true) {
            AccountRepository.applyProfile(body.getAsJsonObject("user")); return
        }
        if (body.has("token")) {
            AccountRepository.acceptSession(body, authOrigin); return
        }
        delay(2_000)
    }
}
