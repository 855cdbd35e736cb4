/*
 * Base activity where onCreate sets mContext to the activity itself; one loading dialog, made
 * non-cancelable on the first show, is reused by later shows.
 */
package kg.onlinetaxi.includes.model

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: the screen as a context and one progress dialog. */
open class MyAppCompatActivity : AppCompatActivity() {
    /**
     * Unset until onCreate, so reading it earlier throws.
     */
    lateinit var mContext: Context
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
    }

    fun showProgressDialog() {
        val dialog = progressDialog ?: ProgressDialog(this).also {
            it.setMessage("Загрузка...")
            it.setCancelable(false)
            progressDialog = it
        }
        dialog.show()
    }

    fun dismissProgressDialog() {
        // Does nothing if the dialog was never shown.
        progressDialog?.dismiss()
    }
}
