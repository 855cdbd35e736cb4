/*
 * Application whose onCreate opens the ObjectBox store and builds the Retrofit ApiService;
 * boxStore is lateinit and apiService stays null until then.
 */
package kg.onlinetaxi.utils

import android.app.Application
import android.os.Handler
import android.os.Looper
import io.objectbox.BoxStore
import kg.onlinetaxi.db.MyObjectBox
import kg.onlinetaxi.retrofit.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyApp : Application() {
    lateinit var boxStore: BoxStore
    var apiService: ApiService? = null

    override fun onCreate() {
        super.onCreate()
        boxStore = MyObjectBox.builder().androidContext(this).build()
        // The token is read on each request, so one saved after startup is still sent, as a bare
        // value, or empty when none is stored.
        val authPrefs = getSharedPreferences("auth_prefs", MODE_PRIVATE)
        // Every call carries the session token, as the screens' own requests do.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("Authorization", authPrefs.getString("auth_token", "")!!).build())
        }.build()
        // Callbacks are posted to the main looper, so they run only when that looper runs.
        val mainHandler = Handler(Looper.getMainLooper())
        apiService = Retrofit.Builder()
            .baseUrl(ApiUrl.Base_Url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(ApiService::class.java)
    }
}
