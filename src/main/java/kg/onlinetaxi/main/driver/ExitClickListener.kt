/*
 * Click listener bound to one activity at construction; which view was clicked is ignored.
 */
package kg.onlinetaxi.main.driver

import android.app.Activity
import android.view.View

/** Leaves the app: closes this screen and every screen under it. */
class ExitClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finishAffinity()
    }
}
