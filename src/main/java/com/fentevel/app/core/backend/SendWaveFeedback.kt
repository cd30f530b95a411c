/*
 * Posts one playback feedback event for a wave track to the backend as a JSON body, off the main
 * thread on the IO dispatcher. Every exception is swallowed and the response is closed unread, so
 * the caller learns nothing about success.
 */
package com.fentevel.app.core.backend

import com.fentevel.app.core.network.FentevelApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun sendWaveFeedbackRequest(type: String, trackId: String, totalPlayedSeconds: Int) =
        withContext(Dispatchers.IO) {
                try {
                        val feedbackJson = mutableMapOf<String, Any>()
                        feedbackJson["type"] = type
                        feedbackJson["trackId"] = trackId
                        // The timestamp is in seconds with a millisecond fraction, so 1234567 ms
                        // becomes 1234.567.
                        feedbackJson["timestamp"] = System.currentTimeMillis() / 1000.0
                        // A zero or negative play time leaves the field out of the JSON entirely.
                        if (totalPlayedSeconds > 0) feedbackJson["totalPlayedSeconds"] = totalPlayedSeconds

                        val bodyStr = FentevelApiClient.gson.toJson(feedbackJson)
                        val requestBody = bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType())

                        val request = Request.Builder()
                                .url("${FentevelApiClient.hostUrl}/api/yandex/wave/feedback")
                                .post(requestBody)
                                .build()

                        // The status code is never checked; closing only releases the connection.
                        FentevelApiClient.client.newCall(request).execute().close()
                } catch (e: Exception) {
                        // silently ignore feedback call failures
                }
        }
