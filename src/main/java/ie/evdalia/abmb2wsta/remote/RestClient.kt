/*
 * Lazily builds the Retrofit RemoteInterface on first access and caches it, using an OkHttp client
 * that logs full request and response bodies.
 */
package ie.evdalia.abmb2wsta.remote

import android.content.Context
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestClient constructor(private val context: Context) {

	private var restService: RemoteInterface? = null
	val restInterface: RemoteInterface
		get() {
			if (restService == null) {
				setupRestClient()
			}
			return restService!!
		}

	private fun setupRestClient() {
		val loggingInterceptor = HttpLoggingInterceptor()
		loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

		val okHttpClient = OkHttpClient.Builder()
			.addInterceptor(loggingInterceptor)
			.build()

		// The URL is read only when the service is first built, so a later serverUrl change
		// affects only a new RestClient; Retrofit rejects a base URL lacking a trailing slash.
		restService = Retrofit.Builder()
			// The "serverUrl" setting points the app at another backend.
			.baseUrl(context.getSharedPreferences("AreaSettings", Context.MODE_PRIVATE)
				.getString("serverUrl", "https://service.example/api/")!!)
			.client(okHttpClient)
			.addConverterFactory(GsonConverterFactory.create())
			.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
			.build()
			.create(RemoteInterface::class.java)
	}
}
