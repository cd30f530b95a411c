/*
 * Sends a trackStarted wave feedback event for the given track id.
 */
package com.fentevel.app.core.media

import com.fentevel.app.core.network.FentevelApiClient

private suspend fun reportTrackStarted(yandexId: String) {
        FentevelApiClient.sendWaveFeedback("trackStarted", yandexId)
    }
