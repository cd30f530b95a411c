/*
 * Sends wave feedback when a track ends: 29 played seconds reports a skip, while 30 or more
 * reports trackFinished.
 */
package com.fentevel.app.core.media

import com.fentevel.app.core.network.FentevelApiClient

private suspend fun reportTrackEnd(playedSeconds: Int, yandexId: String) {
        if (playedSeconds < 30) {
            FentevelApiClient.sendWaveFeedback("skip", yandexId, playedSeconds)
        } else {
            FentevelApiClient.sendWaveFeedback("trackFinished", yandexId, playedSeconds)
        }
    }
