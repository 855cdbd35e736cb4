/*
 * Writes the sign-in preferences from system properties and launches the launcher activity. It
 * then waits up to 15 seconds for a balance, toast or dialog, and 3 seconds more. It prints the
 * visible texts and any toast or showing dialog, then saves a PNG of the window in the working
 * directory. Work posted to the main looper, such as Retrofit callbacks, runs only inside
 * idleUntil.
 */
package kg.onlinetaxi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start (see README): runs the app in Robolectric, its host here. It stores what sign-in
 * would leave, launches the manifest's launcher activity, waits for the profile and prints the
 * screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val auth = app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
            .putString("auth_token", System.getProperty("token", ""))
        // A photo flag is written only when its property is given; toBoolean makes any text other
        // than true, in any case, false.
        listOf("car_photo_required", "id_photo_required", "tp_photo_required").forEach { flag ->
            System.getProperty(flag)?.let { auth.putBoolean(flag, it.toBoolean()) }
        }
        // commit writes synchronously, so the activity reads these values when it is created.
        auth.commit()
        System.getProperty("USE_FEATURE_ORDER_TO_MY_POINT")?.let {
            app.getSharedPreferences("kg.onlinetaxi.ultraosh_app_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", it.toBoolean()).commit()
        }
        // Throws NullPointerException if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        idleUntil(15000) {
            activity.findViewById<TextView>(R.id.balance).text.isNotEmpty() ||
                ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null
        }
        // A condition that never holds makes idleUntil run for its whole timeout.
        idleUntil(3000) { false } // the photos

        println("== screen")
        printTexts(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        // A dialog that was already dismissed is not printed.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("== dialog: ${shadowOf(it).message}") }

        val root = activity.window.decorView
        // createBitmap throws if the laid-out window has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $png")
    }

    /**
     * Walks depth first in child order; a view that is not shown is skipped together with its
     * whole subtree.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
