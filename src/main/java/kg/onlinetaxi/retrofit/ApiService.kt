/*
 * Retrofit interface whose one call sends a form-encoded PATCH, with the Boolean in the field
 * driver[companion], and parses the reply into DefaultApiResponse.
 */
package kg.onlinetaxi.retrofit

import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PATCH

interface ApiService {
    /** true turns on orders to the driver's end point, false turns them off. */
    @FormUrlEncoded
    @PATCH("api/driver/companion")
    fun updateDriverCompanion(@Field("driver[companion]") companion: Boolean): Call<DefaultApiResponse>
}
