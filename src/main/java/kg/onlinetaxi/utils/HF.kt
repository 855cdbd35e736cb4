/*
 * Stateless helpers: @JvmField and @JvmStatic let Java code reach PERMISSIONS and the functions as
 * static members of HF, and both toasts show for the long duration.
 */
package kg.onlinetaxi.utils

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import kg.onlinetaxi.BuildConfig

/**
 * Helper functions shared by the screens.
 */
object HF {
    @JvmField
    val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, so the result is false, as it is for a network that exists
        // but is not connected.
        return cm.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun showToast(context: Context, resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_LONG).show()

    @JvmStatic
    fun showToast(context: Context, text: String?) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    /** Shown in debug builds only. */
    @JvmStatic
    fun showDebugToast(context: Context, text: String?) {
        if (BuildConfig.DEBUG) showToast(context, text)
    }
}
