package food.togo.mecora.net

import food.togo.mecora.AppConfig
import food.togo.mecora.data.Session
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The app's backend client: Retrofit over OkHttp on [Api]. The base URL is the "mecora.api"
 * system property when set (read once, on first use), else AppConfig.API_BASE.
 */
object Net {
    val json = Json {
        ignoreUnknownKeys = true
        // A null sent for a field that has a default decodes as that default.
        coerceInputValues = true
        // Request bodies carry their default values; null fields are left out.
        encodeDefaults = true
        explicitNulls = false
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = Session.token
            val request = chain.request().newBuilder()
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            val response = chain.proceed(request)
            // Only a 401 for the token still stored ends the session; a reply to an older
            // token, or to a request sent without one, changes nothing.
            if (response.code == 401 && token != null && token == Session.token) Session.sessionExpired()
            response
        }
        .build()

    val api: Api = Retrofit.Builder()
        .baseUrl(System.getProperty("mecora.api") ?: AppConfig.API_BASE)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(Api::class.java)
}
