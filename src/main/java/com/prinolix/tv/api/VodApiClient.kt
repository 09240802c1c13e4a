/*
 * Sends JSON requests to a REST API under the base URL's api/v1 prefix and returns each reply as a
 * JSONObject. The four public verb methods all go through request. It builds the OkHttp call, adds
 * an optional bearer token and runs the blocking execute off the caller's thread. HTTP failures
 * become VodApiException. A successful reply must be a JSON object or blank.
 */
package com.prinolix.tv.api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VodApiClient(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun get(path: String, accessToken: String? = null): JSONObject =
        request(path = path, method = "GET", bearerToken = accessToken)

    /**
     * POST and PATCH always pass a body, which defaults to an empty object, so they take the body
     * branch of request.
     */
    suspend fun post(path: String, payload: JSONObject = JSONObject(), accessToken: String? = null): JSONObject =
        request(path = path, body = payload, method = "POST", bearerToken = accessToken)

    suspend fun patch(path: String, payload: JSONObject = JSONObject(), accessToken: String? = null): JSONObject =
        request(path = path, body = payload, method = "PATCH", bearerToken = accessToken)

    suspend fun delete(path: String, accessToken: String? = null): JSONObject =
        request(path = path, method = "DELETE", bearerToken = accessToken)

    /**
     * execute blocks the thread, so the whole call runs inside withContext on the IO dispatcher.
     */
    private suspend fun request(
        path: String,
        body: JSONObject? = null,
        method: String = "GET",
        bearerToken: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(buildUrl(path))
            .header("Accept", "application/json")

        if (bearerToken != null) {
            requestBuilder.header("Authorization", "Bearer $bearerToken")
        }

        if (body != null) {
            requestBuilder.header("Content-Type", "application/json")
            val requestBody = body.toString().toRequestBody(jsonMediaType)
            // Any body-carrying method other than PATCH or PUT is sent as POST
            when (method) {
                "PATCH" -> requestBuilder.patch(requestBody)
                "PUT" -> requestBuilder.put(requestBody)
                else -> requestBuilder.post(requestBody)
            }
        } else if (method == "DELETE") {
            // DELETE is sent without a body; with no body, any other method keeps the builder's
            // default GET.
            requestBuilder.delete()
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A malformed or non-object body becomes null here instead of throwing, so the error
            // path below can still fall back to the raw text.
            val parsed = text.toJsonObjectOrNull()

            if (!response.isSuccessful) {
                // The message prefers the server's message field, then an excerpt of the raw body
                // of at most 180 characters, then a generic line; an empty 503 reply gives
                // "Request failed with HTTP 503."
                throw VodApiException(
                    statusCode = response.code,
                    errorCode = parsed?.optString("code")?.takeIf { it.isNotBlank() },
                    message = parsed?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: text.responseSnippet()
                        ?: "Request failed with HTTP ${response.code}.",
                )
            }

            if (parsed != null) {
                parsed
            } else if (text.isBlank()) {
                // A successful empty body, such as a 204 reply, is returned as an empty object, so
                // callers get an object rather than null.
                JSONObject()
            } else {
                // Any non-blank body that is not a JSON object ends here, including a top-level
                // JSON array.
                throw IOException("Server returned a response the TV app could not read.")
            }
        }
    }

    private fun buildUrl(path: String): String {
        val cleanBase = baseUrl.trimEnd(*charArrayOf())
        val cleanPath = path.trimStart(*charArrayOf())
        // The path goes after the fixed api/v1 segment: base B with path titles gives
        // B/api/v1/titles.
        return "$cleanBase/api/v1/$cleanPath"
    }

    private fun String.toJsonObjectOrNull(): JSONObject? = runCatching {
        if (isBlank()) null else JSONObject(this)
    }.getOrNull()

    private fun String.responseSnippet(): String? = trim()
        .replace(Regex(""), " ")
        .take(180)
        .takeIf { it.isNotBlank() }
}
