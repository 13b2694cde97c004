// Stand-in for the app's network module: ktor's OkHttp engine, sending every request to the
// scheme, host and port of DISCORD_BASE_URL when it is set.
package com.maxrave.network

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.HttpUrl.Companion.toHttpUrl

object HttpEngineProvider {
    fun engine(): HttpClientEngine = OkHttp.create {
        System.getenv("DISCORD_BASE_URL")?.toHttpUrl()?.let { base ->
            addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }
}
