/*
 * Exposes the API client's health check as a suspend function, ignoring any returned value.
 */
package com.fentevel.app.features.settings

import com.fentevel.app.core.network.FentevelApiClient

suspend fun checkFentevelHealth() {
    FentevelApiClient.checkHealth()
}
