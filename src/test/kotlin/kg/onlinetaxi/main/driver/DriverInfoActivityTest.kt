/*
 * Robolectric tests of DriverInfoActivity against a MockWebServer on the port of ApiUrl.Base_Url,
 * so the app's requests reach it. The dispatcher reads profileCode, profile and uploadAnswer as
 * each request arrives, so a test changes them before the next request. Each test launches the
 * screen, idles until the profile has loaded, and then checks views, started intents, toasts,
 * dialogs, broadcasts, entities and preferences.
 */
package kg.onlinetaxi.main.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import kg.onlinetaxi.R
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Tariff
import kg.onlinetaxi.idleUntil
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.MyApp
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DriverInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MyApp
    private val server = MockWebServer()
    /**
     * HTTP status of /api/driver/info; 401 is the expired-session case.
     */
    private var profileCode = 200
    /**
     * Profile JSON: the three photo fields hold a name containing missing.png, null and an empty
     * string, and tariff_id 2 selects the tariff that is shown.
     */
    private var profile = """{"success":true,"board":"17","telephone":"0555123456","balance":"350","rating":"4.8",
        |"car_image_url":"images/missing.png","id_image_url":null,"tp_image_url":"","driver_name":"Асанов Бакыт","tariff_id":2}""".trimMargin()
    /**
     * Answer to /api/driver/update, replaced for each case in the photo test.
     */
    private var uploadAnswer = MockResponse().setBody("""{"success":true}""")
    /**
     * The generic failure toast; matches against it are exact, trailing space included.
     */
    private val errorToast = "Произошла ошибка! Попробуйте позже. "

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            // Fields are read at dispatch time; any other path, such as a photo URL, gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/driver/info" -> MockResponse().setResponseCode(profileCode).setBody(profile)
                "/api/driver/update" -> uploadAnswer
                "/api/driver/companion" -> MockResponse().setBody("""{"success":true}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Binds loopback only; the port comes from the URL the app is built with.
        server.start(InetAddress.getByName("127.0.0.1"), URI(ApiUrl.Base_Url).port)
        // MyApp's interceptor reads this token on each request.
        prefs("auth_prefs").edit().putString("auth_token", "tok-1").commit()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(DriverInfoActivity::class.java).setup().get()

    /**
     * Fails unless the balance text shows within idleUntil's default of 10 seconds.
     */
    private fun launchLoaded() = launch().also { a -> assertTrue(idleUntil { a.text(R.id.balance).isNotEmpty() }) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Finds views by the text of the string resource; single() fails when none or several match.
     */
    private fun Activity.clickText(text: Int) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, getString(text), View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /**
     * Reads recorded requests in arrival order, waiting up to 10 s for each and skipping other
     * paths; a timeout yields null, which ends the sequence, so first() throws.
     */
    private fun request(path: String): RecordedRequest =
        generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.path == path }

    /**
     * Removes and returns an intent the activity started, or null when none is left, so repeated
     * calls do not see the same intent.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun profileShowsDriverAndTariffs() {
        val tariffs = app.boxStore.boxFor(Tariff::class.java)
        // Tariffs 2 and 3 end in true and appear in my_tariffs_layout; tariff 4 ends in false and
        // does not.
        tariffs.put(Tariff(2, "Эконом", 50.9, 12.0, 2.0, 0.0, 0.0, 0.0, true))
        tariffs.put(Tariff(3, "Комфорт", 80.0, 15.5, 2.0, 0.0, 0.0, 0.0, true))
        tariffs.put(Tariff(4, "VIP", 150.0, 20.0, 2.0, 0.0, 0.0, 0.0, false))
        val a = launchLoaded()
        // The first request on that path; its header is the bare token.
        assertEquals("tok-1", request("/api/driver/info").getHeader("Authorization"))
        // The telephone fills both the phone field and the account number field, and the balance
        // gets a suffix.
        assertEquals(listOf("350 Сом", "4.8", "Асанов Бакыт", "0555123456", "0555123456", "17", "Эконом"),
            listOf(R.id.balance, R.id.rating, R.id.driver_fio, R.id.yourPhoneTV, R.id.yourAccountNumber, R.id.yourBortNumTV, R.id.tariff_text).map { a.text(it) })
        val lines = a.findViewById<android.widget.LinearLayout>(R.id.my_tariffs_layout)
        // Prices are cut to whole numbers, not rounded: 50.9 shows as 50 and 15.5 as 15.
        assertEquals(listOf("Эконом 50 / 12", "Комфорт 80 / 15"), (0 until lines.childCount).map { (lines.getChildAt(it) as TextView).text })
        // a photo URL holding missing.png is not fetched
        generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.forEach { assertFalse(it.path.contains("missing.png")) }
    }

    @Test
    fun profileErrors() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        // Asserted right after launch, before any idling, so the dialog is already up without a
        // server answer.
        assertEquals("Пожалуйста, проверьте интернет-соединение.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        shadowOf(connectivity).setActiveNetworkInfo(online)

        // Status 200 with success false ends in the generic toast.
        profile = """{"success":false}"""
        launch()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == errorToast })

        // Clears the last toast; otherwise the next wait would pass on the old toast, which has
        // the same text.
        ShadowToast.reset()
        // The body stays success false; status 401 adds the session-expired broadcast.
        profileCode = 401
        launch()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == errorToast })
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "show_session_expired" })
    }

    @Test
    fun badgeCountsUnreadEventsAndMessages() {
        val messages = app.boxStore.boxFor(Message::class.java)
        // The siteIds are distinct, as the unique index requires, and two of the messages are
        // unread.
        messages.put(listOf(Message().apply { siteId = 1 }, Message().apply { siteId = 2 }, Message().apply { siteId = 3; read = true }))
        val events = prefs("events")
        events.edit().putInt("unread_events_count", 3).commit()
        val a = launchLoaded()
        val badge = a.findViewById<TextView>(R.id.count_badge)
        // Two unread messages plus three unread events make 5.
        assertEquals("5" to View.VISIBLE, badge.text.toString() to badge.visibility)

        // 120 events plus two messages make 122, which shows capped at 99.
        events.edit().putInt("unread_events_count", 120).commit()
        a.sendBroadcast(Intent("new_message"))
        assertTrue(idleUntil { badge.text.toString() == "99" })

        events.edit().putInt("unread_events_count", 0).commit()
        messages.removeAll()
        a.sendBroadcast(Intent("new_message"))
        assertTrue(idleUntil { badge.visibility == View.GONE })
    }

    @Test
    fun menuButtonsAndLinksLeadWhereTheySay() {
        val a = launchLoaded()
        // The app's store page, opened by both the refresh item and the version line.
        val store = Uri.parse("https://play.google.com/store/apps/details?id=kg.onlinetaxi.ultraosh")
        shadowOf(a).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, started(a).component!!.className)
        shadowOf(a).clickMenuItem(R.id.action_event)
        assertEquals(TSChatActivity::class.java.name, started(a).component!!.className)
        (a.findViewById<View>(R.id.count_badge).parent as View).performClick()
        assertEquals(TSChatActivity::class.java.name, started(a).component!!.className)
        shadowOf(a).clickMenuItem(R.id.action_refresh)
        assertEquals(Intent.ACTION_VIEW to store, started(a).let { it.action to it.data })

        assertTrue(a.text(R.id.versionInfo).contains("4.4.115"))
        a.findViewById<View>(R.id.versionInfo).performClick()
        assertEquals(store, started(a).data)
        a.findViewById<View>(R.id.region_layout).performClick()
        assertEquals(a.getString(R.string.how_to_change_region), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        mapOf(R.string.order_history to HistoryActivity::class.java, R.string.tech_support to TechSupportActivity::class.java,
            R.string.balance_history to BalanceHistoryActivity::class.java).forEach { (text, screen) ->
            a.clickText(text)
            assertEquals(screen.name, started(a).component!!.className)
        }
        a.findViewById<View>(R.id.button_exit_app).performClick()
        assertTrue(a.isFinishing)
        // The first screen is finishing, so a fresh one is used to check the home button.
        val back = launchLoaded()
        shadowOf(back).clickMenuItem(android.R.id.home)
        assertTrue(back.isFinishing)
    }

    @Test
    fun photoIsReuploadedOnlyWhenRequired() {
        val a = launchLoaded()
        // With no photo marked required, a tap starts nothing.
        a.findViewById<View>(kg.onlinetaxi.ultraosh.R.id.img_car).performClick()
        assertNull(started(a))

        // Marking the car and id photos required makes a tap open the cropper, with request code
        // 37.
        prefs("auth_prefs").edit().putBoolean("car_photo_required", true).putBoolean("id_photo_required", true).commit()
        a.findViewById<View>(kg.onlinetaxi.ultraosh.R.id.img_car).performClick()
        val crop = shadowOf(a).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name to 37, crop.intent.component!!.className to crop.requestCode)

        // A 28 by 16 JPEG in the cache dir is handed back as the crop result.
        val jpeg = File(a.cacheDir, "cropped.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(28, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val cropped = Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(jpeg))
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, cropped)
        val upload = request("/api/driver/update")
        assertEquals("PATCH" to "tok-1", upload.method to upload.getHeader("Authorization"))
        // the part holds a JPEG (it starts with FF D8)
        val part = upload.body.readString(Charsets.ISO_8859_1).substringAfter("name=\"driver[car]\"; filename=\"cropped.jpg\"")
        assertTrue(part.startsWith("\r\nContent-Type: image/jpeg\r\n") && part.contains("\r\n\r\n\u00ff\u00d8"))
        // A successful upload clears the car flag.
        assertTrue(idleUntil { !prefs("auth_prefs").getBoolean("car_photo_required", true) })

        // no answer: the error is shown and the photo is still required
        uploadAnswer = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        // Set again so the check below shows that the failure left the flag set.
        prefs("auth_prefs").edit().putBoolean("car_photo_required", true).commit()
        a.findViewById<View>(kg.onlinetaxi.ultraosh.R.id.img_car).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, cropped)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == errorToast })
        assertTrue(prefs("auth_prefs").getBoolean("car_photo_required", false))

        // The server's data text becomes the toast.
        uploadAnswer = MockResponse().setResponseCode(422).setBody("""{"success":false,"data":"Фото должно быть JPEG"}""")
        // The id flag is still set from above, so a tap on img_id opens the cropper.
        a.findViewById<View>(kg.onlinetaxi.ultraosh.R.id.img_id).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, cropped)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Фото должно быть JPEG" })
        // A refused upload keeps the id photo required.
        assertTrue(prefs("auth_prefs").getBoolean("id_photo_required", false))

        a.findViewById<View>(kg.onlinetaxi.ultraosh.R.id.img_id).performClick()
        val failed = Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, IllegalStateException("Нет доступа к фото"))
        // A cropper error carries its exception, and the exception's message appears in the toast.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, failed)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Нет доступа к фото"))
    }

    @Test
    fun companionFeature() {
        val appPrefs = prefs("kg.onlinetaxi.ultraosh_app_prefs")
        // Filter settings stored while the feature flag is absent.
        appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", true).putString("FILTER_ORDERS_TO_MY_POINT_LAT", "40.5")
            .putString("FILTER_ORDERS_TO_MY_POINT_LON", "72.8").putString("FILTER_ORDERS_TO_MY_POINT_TITLE", "Дом").commit()
        val off = launchLoaded()
        assertEquals(View.GONE, off.findViewById<View>(R.id.companionOrderFeatureContainer).visibility)
        // Without USE_FEATURE_ORDER_TO_MY_POINT, the block is hidden and the whole preferences
        // file is cleared.
        assertTrue(appPrefs.all.isEmpty())

        appPrefs.edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", true).commit()
        val on = launchLoaded()
        val block = on.findViewById<View>(R.id.companionOrderFeatureContainer)
        assertEquals(View.VISIBLE, block.visibility)
        block.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.findViewById<CheckBox>(kg.onlinetaxi.ultraosh.R.id.standard_taxi_cb).isChecked)
        // Checking the orders-to-point-B box sends companion=true at once.
        dialog.findViewById<CheckBox>(kg.onlinetaxi.ultraosh.R.id.orders_to_point_b_cb).performClick()
        val sent = request("/api/driver/companion")
        // Form encoding escapes the brackets as %5B and %5D.
        assertEquals("tok-1" to "driver%5Bcompanion%5D=true", sent.getHeader("Authorization") to sent.body.readUtf8())
        assertTrue(idleUntil { on.isFinishing })
        // The first launch emptied the file and nothing stored this key since, so this true was
        // written during the second screen's run.
        assertTrue(appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false))
    }
}
