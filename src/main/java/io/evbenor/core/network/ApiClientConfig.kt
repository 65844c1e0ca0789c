package io.evbenor.core.network

import io.evbenor.core.observability.DyteLogger
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonBuilder

// Ktor client settings shared by ApiClient and the BaseApiService services.

/**
 * JSON settings of every REST body: unknown keys in replies are skipped, and request bodies carry
 * their default values too.
 */
internal val apiJsonBuilder: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Bodies are read and written as JSON with [BaseApiService.json].
 */
internal val contentNegotiationConfig: ContentNegotiationConfig.() -> Unit = {
    json(BaseApiService.json)
}

/**
 * Connecting may take up to 15 s. The whole request, and any silence on the socket, may take up to
 * 30 s each.
 */
internal val httpTimeoutConfig: HttpTimeoutConfig.() -> Unit = {
    connectTimeoutMillis = 15_000
    requestTimeoutMillis = 30_000
    socketTimeoutMillis = 30_000
}

/**
 * Installed only in debuggable builds; requests and responses go to [DyteLogger] at debug level.
 */
internal val loggingConfig: LoggingConfig.() -> Unit = {
    logger = object : Logger {
        // At INFO level, Ktor logs the method, URL and status, but not headers or bodies.
        override fun log(message: String) {
            // The prefix sets HTTP client lines apart from other SDK debug output.
            DyteLogger.debug("ApiClient::$message")
        }
    }
    level = LogLevel.INFO
}

/**
 * Every request of [apiClient] starts from its base URL and carries `Authorization: Bearer
 * <authToken>`. Requests to absolute URLs (all of ApiClient's) keep their own host.
 */
internal fun defaultRequestConfig(apiClient: ApiClient): DefaultRequest.DefaultRequestBuilder.() -> Unit = {
    url(apiClient.apiBaseUrl + "/")
    header(HttpHeaders.Authorization, "Bearer ${apiClient.authToken}")
}
