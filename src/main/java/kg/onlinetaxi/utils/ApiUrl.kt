/*
 * Each address is built once, on first use of the object, by appending a relative path to
 * Base_Url, so that URL must end with a slash.
 */
package kg.onlinetaxi.utils

/**
 * Addresses of the driver API. The server is a setting: the system property "api.url",
 * by default the server stand-in on this machine (stubs/server).
 */
object ApiUrl {
    @JvmField
    val Base_Url: String = System.getProperty("api.url", "http://127.0.0.1:8080/")
    @JvmField
    val CHECK_BALANCE_API = Base_Url + "api/driver/info"
    @JvmField
    val UPDATE_DRIVER_CAR_API = Base_Url + "api/driver/update"
}
