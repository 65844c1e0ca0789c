package io.evbenor.core.network

import defaults.BuildKonfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import kotlinx.serialization.json.Json

/**
 * Base of the small REST services that need no auth token. [json] is the SDK's shared JSON
 * instance, also used outside the services.
 */
internal abstract class BaseApiService {
    /**
     * Each service instance builds its own client, and it has no default base URL or auth header.
     */
    protected val client: HttpClient =
        HttpClient {
            // Needed so that setBody and body<T>() turn the @Serializable models into JSON and
            // back.
            install(ContentNegotiation, contentNegotiationConfig)
            install(HttpTimeout, httpTimeoutConfig)
            if (BuildKonfig.debuggable) {
                install(Logging, loggingConfig)
            }
        }

    companion object {
        val json: Json = Json(builderAction = apiJsonBuilder)
    }
}
