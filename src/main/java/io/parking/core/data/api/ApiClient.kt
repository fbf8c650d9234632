/*
 * Builds one Retrofit over one OkHttp client. Every request passes AuthInterceptor, which reads
 * the token from TokenClient when the request is sent, so a token that has been stored or cleared
 * takes effect on the next request.
 */
package io.parking.core.data.api

import android.content.Context
import io.parking.core.data.auth.TokenClient
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app's service interfaces: JSON through [ApiGson], the user's token on every request,
 * and a 401 answer raised as [AuthorizationEvent.UNAUTHORIZED].
 */
class ApiClient(
    context: Context,
    private val tokenClient: TokenClient,
    private val authorizationEvents: AuthorizationEventProvider
) {
    /**
     * The base URL is read once, here, so a later ApiSettings.setBaseUrl affects only clients
     * built afterwards. LiveDataCallAdapterFactory is asked first and declines non-LiveData return
     * types, which then fall to the RxJava adapter.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiSettings.getBaseUrl(context))
        .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build())
        .addConverterFactory(GsonConverterFactory.create(ApiGson.gson))
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Each call makes a new service proxy; all proxies share this client and its interceptor.
     */
    fun <T> create(service: Class<T>): T = retrofit.create(service)

    private inner class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = tokenClient.token
            val request = if (token.isNullOrEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            val response = chain.proceed(request)
            // The 401 answer is still returned, so the caller also gets its error besides the
            // event.
            if (response.code() == 401) {
                authorizationEvents.publish(AuthorizationEvent.UNAUTHORIZED)
            }
            return response
        }
    }
}
