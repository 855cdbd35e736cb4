/*
 * Shows the signed-in driver's profile: balance, rating, phone, board number, tariffs and three
 * document photos, fetched again each time the screen resumes. onResume calls refresh, which runs
 * getDriverInfo; its onPostExecute fills the views and builds tariff rows from the local ObjectBox
 * Tariff table. Each photo tile opens the cropper with its own request code (37, 38, 39).
 * onActivityResult stores the cropped Uri in a field and starts the matching upload task, which
 * reads that field; a successful upload clears the matching "required" flag and refreshes. The
 * companion dialog sends the choice through Retrofit and, only on success, changes
 * FILTER_ORDERS_TO_MY_POINT and finishes.
 */
package kg.onlinetaxi.main.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

import io.objectbox.Box

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kg.onlinetaxi.R
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.db.Tariff
import kg.onlinetaxi.db.Tariff_
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views and preferences are bound once in onCreate; onResume, the menu and the async tasks all
 * assume that binding has already happened.
 */
class DriverInfoActivity : MyAppCompatActivity() {

    /**
     * Holds auth_token and the car, id and tp *_photo_required flags; it is assigned in onCreate,
     * and later code dereferences it with !!, so it must never be read before onCreate.
     */
    private var mAuthPrefs: SharedPreferences? = null
    private lateinit var appPrefs: SharedPreferences
    private lateinit var statusPrefs: SharedPreferences
    private lateinit var balanceText: TextView
    private lateinit var messageBox: Box<Message>
    private lateinit var driverFIOText: TextView
    private lateinit var regionLayout: LinearLayout
    private lateinit var ratingText: TextView
    private lateinit var btnExit: Button
    private lateinit var phoneText: TextView
    private lateinit var accountNumberText: TextView
    private lateinit var imgDriverId: ImageView
    private lateinit var imgDriverCar: ImageView
    private lateinit var imgTechPasp: ImageView
    /**
     * Nullable on purpose. If it is null, a successful driver-info response takes the error-toast
     * branch in onPostExecute instead of filling the screen.
     */
    private var myTariffsLayout: LinearLayout? = null
    private lateinit var btnHistory: Button
    private lateinit var tariffText: TextView
    private lateinit var cityPrefs: SharedPreferences
    private lateinit var boardText: TextView
    /**
     * Stays null until onCreateOptionsMenu binds the badge, so any setBadge call made before the
     * menu exists returns without doing anything.
     */
    private var textEventCount: TextView? = null
    /**
     * These three Uris carry a cropped image from onActivityResult to its upload task. Each is set
     * just before execute(), and doInBackground reads it with !!.
     */
    private var mCropCarImageUri: Uri? = null
    private var mCropIdImageUri: Uri? = null
    private var mCropTPImageUri: Uri? = null
    /**
     * A RESULT_OK carrying this request code makes onActivityResult run onResume again, which
     * refetches driver info and rechecks the companion container.
     */
    private val CHOOSE_ADDRESS_CODE = 4231


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cityPrefs = getSharedPreferences("city_prefs", MODE_PRIVATE)
        mAuthPrefs = getSharedPreferences("auth_prefs", MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.ultraosh_app_prefs", MODE_PRIVATE)
        statusPrefs = getSharedPreferences("status_prefs", MODE_PRIVATE)
        // The cast assumes the application class is MyApp. Its boxStore serves both the Message
        // queries behind the badge and the Tariff queries in getDriverInfo.
        val boxStore = (application as MyApp).boxStore
        messageBox = boxStore.boxFor(Message::class.java)
        setContentView(R.layout.activity_driver_info)
        // The !! requires the theme to supply an action bar; without one the activity crashes
        // here.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = ""
        regionLayout = findViewById(R.id.region_layout)
        myTariffsLayout = findViewById(R.id.my_tariffs_layout)
        tariffText = findViewById(R.id.tariff_text)
        balanceText = findViewById(R.id.balance)
        ratingText = findViewById(R.id.rating)
        driverFIOText = findViewById(R.id.driver_fio)
        boardText = findViewById(R.id.yourBortNumTV)
        phoneText = findViewById(R.id.yourPhoneTV)
        accountNumberText = findViewById(R.id.yourAccountNumber)
        imgDriverCar = findViewById(kg.onlinetaxi.ultraosh.R.id.img_car)
        imgDriverId = findViewById(kg.onlinetaxi.ultraosh.R.id.img_id)
        imgTechPasp = findViewById(kg.onlinetaxi.ultraosh.R.id.img_teh_pasp)
        btnExit = findViewById(R.id.button_exit_app)
        val curVersionName = getString(R.string.full_version)
        // The version string resource is read as HTML and converted by spannedText before it is
        // shown.
        findViewById<TextView>(R.id.versionInfo).text = spannedText(getString(R.string.app_version_update_txt, curVersionName))
        findViewById<TextView>(R.id.versionInfo).setOnClickListener {
            val appPackageName = "kg.onlinetaxi.ultraosh"
            // Opens the store listing for the hard-coded package. If no app can handle the view
            // intent, the exception is swallowed and the tap does nothing.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
            }
        }

        btnExit.setOnClickListener(ExitClickListener(this))
        // The tap only explains how to change the region; nothing on this screen changes it.
        regionLayout.setOnClickListener {
            AlertDialog.Builder(mContext)
                .setTitle(R.string.change_region)
                .setMessage(R.string.how_to_change_region)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * On API 24 and above this uses the two-argument fromHtml with compact mode; older devices get
     * the single-argument form, which is the only one they have.
     */
    private fun spannedText(html: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(html)



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_driver, menu)
        val item = menu.findItem(R.id.action_event)
        // The badge lives inside the item's custom action view, not in the menu item itself.
        textEventCount = item.actionView.findViewById(R.id.count_badge)
        setBadge() // count unread messages
        // A custom action view does not pass taps on to onOptionsItemSelected, so the click is
        // forwarded by hand to open the chat screen.
        item.actionView.setOnClickListener { onOptionsItemSelected(item) }
        return true
    }

    /**
     * Runs on every return to this screen, so the badge and the server data are refreshed each
     * time, not just on creation.
     */
    override fun onResume() {
        super.onResume()
        setBadge()
        refresh()
        // The container is hidden first and shown again only while USE_FEATURE_ORDER_TO_MY_POINT
        // is true.
        findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.GONE
        if (appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.VISIBLE
        } else {
            // When the feature is off, all four filter keys are removed so no stale destination
            // filter is left behind. commit() writes them synchronously.
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
        }
    }

    /**
     * The count is the unread_events_count preference plus the number of ObjectBox messages whose
     * read flag is false. For example, 3 + 120 = 123 displays as "99", because the text is capped
     * at 99 while visibility uses the raw total; a total of 0 hides the badge.
     */
    private fun setBadge() {
        val eventsPrefs = getSharedPreferences("events", Context.MODE_PRIVATE)
        // While the badge view is unbound, the method returns before touching either store.
        val eventsCount = if (textEventCount != null) {
            eventsPrefs.getInt("unread_events_count", 0) + messageBox.query().equal(Message_.read, false).build().count().toInt()
        } else {
            return
        }

        textEventCount!!.text = Math.min(eventsCount, 99).toString()
        if (eventsCount == 0) {
            textEventCount!!.visibility = View.GONE
        } else {
            textEventCount!!.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Registration is tied to the visible lifetime and paired with the unregister in
            // onStop. Exceptions are swallowed, so a repeated register or an unregister of an
            // unregistered receiver does not crash.
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {
        }

    }

    override fun onStop() {
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {
        }

        super.onStop()
    }

    /**
     * The action string must match whatever broadcasts new messages; only this action reaches the
     * receiver.
     */
    private val mIntentFilter: IntentFilter = IntentFilter("new_message")

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents with no action are ignored. "new_message" only recounts the badge and does
            // not reload driver info.
            if (intent.action == null)
                return
            if (intent.action == "new_message") {
                setBadge()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(mContext, SettingsActivity::class.java))
                true
            }
            // This item opens the store listing, not a reload of driver data; reloading happens in
            // onResume.
            R.id.action_refresh -> {
                val appPackageName = "kg.onlinetaxi.ultraosh"
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                }
                true
            }
            R.id.action_event -> {
                startActivity(Intent(mContext, TSChatActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When HF.isOnline passes, a fresh getDriverInfo instance is created and run, because an
     * AsyncTask can be executed only once. Otherwise a dialog asks the user to check the
     * connection.
     */
    private fun refresh() {
        if (HF.isOnline(mContext)) {
            getDriverInfo().execute()
        } else {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage("Пожалуйста, проверьте интернет-соединение.")
            builder.setPositiveButton("Ok ", null)
            builder.create().show()
        }
    }

    fun clickOrderHistory(view: View?) {
        startActivity(Intent(mContext, HistoryActivity::class.java))
    }

    fun clickTechSupport(view: View?) {
        startActivity(Intent(mContext, TechSupportActivity::class.java))
    }

    fun clickBalanceHistory(view: View?) {
        startActivity(Intent(mContext, BalanceHistoryActivity::class.java))
    }

    /**
     * Does nothing unless the server-driven car_photo_required flag is set. The crop is capped at
     * 1000×1000 (fit), fixed at 14:8 and returns under request code 37. Without storage permission
     * it requests it with code 100, and onRequestPermissionsResult calls this method again.
     */
    fun clickCarPhoto(view: View?) {
        if (mAuthPrefs!!.getBoolean("car_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(14, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.car_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext).let {
                        startActivityForResult(it, 37)
                    }
            } else {
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 100)
            }
        }
    }

    /**
     * Same flow as the car photo, but with aspect 13:8, result code 38, permission code 101 and
     * the id_photo_required flag.
     */
    fun clickIdPhoto(view: View?) {
        if (mAuthPrefs!!.getBoolean("id_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(13, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.id_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext).let {
                        startActivityForResult(it, 38)
                    }
            } else {
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 101)
            }
        }
    }

    /**
     * True on API levels below 23, where permissions are granted at install, and on API 29 and up,
     * where no check is made. Only API 23–28 checks the runtime WRITE_EXTERNAL_STORAGE grant.
     */
    private fun hasWriteStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Same flow with a square 1:1 crop, result code 39, permission code 102 and the
     * tp_photo_required flag.
     */
    fun clickTehPasp(view: View?) {
        if (mAuthPrefs!!.getBoolean("tp_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(1, 1)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.tp_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext).let {
                        startActivityForResult(it, 39)
                    }
            } else {
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 102)
            }
        }
    }

    /**
     * Dispatches on request code. 37, 38 and 39 are the crop results started by the three photo
     * handlers. Any result code other than RESULT_OK or the cropper's error code, such as a
     * cancel, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                // The upload starts only when both the crop result and its content Uri are
                // present; otherwise the result is dropped without a message.
                result?.let { activityResult ->
                    activityResult.uriContent?.let { uri ->
                        mCropCarImageUri = uri
                        uploadCarImage().execute()
                        HF.showToast(mContext, R.string.updating_car_photo)
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == 38) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                // The field is assigned even when the Uri is null, but the upload starts only when
                // it is non-null.
                mCropIdImageUri = result?.uriContent
                if (mCropIdImageUri != null) {
                    uploadIdImage().execute()
                    HF.showToast(mContext, R.string.updating_id_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == 39) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                result?.let { activityResult ->
                    activityResult.uriContent?.let { uri ->
                        mCropTPImageUri = uri
                        uploadTPImage().execute()
                        HF.showToast(mContext, R.string.updating_tp_photo)
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, result?.error.toString())
            }
        } else if (requestCode == CHOOSE_ADDRESS_CODE) {
            if (resultCode == RESULT_OK) {
                onResume()
            }
        }
    }

    /**
     * Retries the original tap only when every requested permission was granted. An empty result
     * array, as from an interrupted request, counts as a denial, and a later tap asks again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    clickCarPhoto(null)
                }
            }
            101 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    clickIdPhoto(null)
                }
            }
            102 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    clickTehPasp(null)
                }
            }
        }
    }

    /**
     * Clears all four filter keys, committed synchronously so the next screen reads the new state,
     * then closes this screen.
     */
    fun disableCompanionFeature(view: View?) {
        appPrefs.edit()
            .remove("FILTER_ORDERS_TO_MY_POINT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LON")
            .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
            .commit()
        finish()
    }

    /**
     * Sets only the boolean; any stored LAT, LON or TITLE values are left as they are.
     */
    fun enableCompanionFeature(view: View?) {

        appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", true).commit()
        finish()
    }

    /**
     * The two checkboxes start as opposites of the stored FILTER_ORDERS_TO_MY_POINT flag. Any
     * change closes the dialog, but only a change to checked calls the server, so unchecking a box
     * does nothing else.
     */
    fun showDialogCompanionDriverSettings(view: View) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.choose_driver_companion_dialog, null)
        val standardTaxi = layout.findViewById<CheckBox>(kg.onlinetaxi.ultraosh.R.id.standard_taxi_cb)
        val ordersToPointB = layout.findViewById<CheckBox>(kg.onlinetaxi.ultraosh.R.id.orders_to_point_b_cb)
        standardTaxi.isChecked = !appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)
        ordersToPointB.isChecked = appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)
        // Declared before the listeners so their lambdas can capture it. It is assigned before
        // show(), so by the time a user taps, the dismiss call has a dialog to close.
        var dialog: AlertDialog? = null


        standardTaxi.setOnCheckedChangeListener { buttonView, isChecked ->
            dialog?.dismiss()
            if (isChecked) {
                httpSetCompanion(false)
            }
        }
        ordersToPointB.setOnCheckedChangeListener { buttonView, isChecked ->
            dialog?.dismiss()
            if (isChecked) {
                httpSetCompanion(true)
            }
        }

        dialog = AlertDialog.Builder(mContext)
            .setView(layout)
            .setPositiveButton(R.string.close, null)
            .create()
        dialog!!.show()
    }

    fun httpSetCompanion(companionDriver: Boolean) {
        //true - заказы на конечную точку вкл
        //false - заказы на конечную точку выкл
        val apiService = (application as MyApp).apiService!!
        // The !! requires MyApp to have built its apiService before this screen is used. The local
        // prefs change only in onResponse, after the server answers.
        val call = apiService.updateDriverCompanion(companionDriver)
        showProgressDialog()
        call.enqueue(object : Callback<DefaultApiResponse> {
            override fun onResponse(
                call: Call<DefaultApiResponse>,
                response: Response<DefaultApiResponse>
            ) {
                // A success status applies the local setting and finishes the activity. An error
                // status, like a transport failure, leaves prefs unchanged.
                dismissProgressDialog()
                if (!response.isSuccessful) {
                    HF.showDebugToast(mContext, response.message())
                    return
                }
                if (companionDriver) {
                    enableCompanionFeature(null)
                } else {
                    disableCompanionFeature(null)
                }
                HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call" + response.body().toString())
            }

            override fun onFailure(call: Call<DefaultApiResponse>, t: Throwable) {
                dismissProgressDialog()
                // A transport failure only shows the throwable's message; the dialog is already
                // closed and the stored flag is unchanged.
                HF.showDebugToast(mContext, t.message)
            }
        })
    }

    /**
     * An inner AsyncTask that holds a reference to the activity, which is what the lint
     * suppression covers. Its result string is raw JSON, or an empty string, that onPostExecute
     * parses.
     */
    @SuppressLint("StaticFieldLeak")
    internal inner class getDriverInfo : AsyncTask<String, String, String>() {
        lateinit var httpURLConnection: HttpURLConnection

        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun doInBackground(vararg args: String): String {
            val result = StringBuilder()
            // A missing token falls back to the default "", and the value goes into the
            // Authorization header as it is, with no scheme prefix.
            val token = mAuthPrefs?.getString("auth_token", "")
            try {
                httpURLConnection = (URL(ApiUrl.CHECK_BALANCE_API).openConnection() as HttpURLConnection).also {
                    it.setRequestProperty("Authorization", token)
                }
                // Reading responseCode sends the request, a GET by default, and blocks this worker
                // thread until the status arrives.
                val statusCode = httpURLConnection.responseCode
                Log.d("rcode", statusCode.toString())
                when (statusCode) {
                    HttpURLConnection.HTTP_OK -> {

                        val inputStream = httpURLConnection.inputStream
                        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                        var line: String?
                        while (bufferedReader.readLine().also { line = it } != null) {
                            result.append(line)
                        }
                        bufferedReader.close()
                        return result.toString()
                    }
                    // On 401 or 403 a session-expired broadcast goes out. The empty result then
                    // fails JSON parsing in onPostExecute, which shows the error toast.
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                        sendBroadcast(Intent("show_session_expired"))
                        return ""
                    }
                    else -> {
                        // Error-status bodies are returned too, so a server reply like
                        // {"success":false} is still parsed and reaches the failure branch.
                        val errorStream = httpURLConnection.errorStream
                        val bufferedReader = BufferedReader(InputStreamReader(errorStream))
                        var line: String?
                        while (bufferedReader.readLine().also { line = it } != null) {
                            result.append(line)
                        }
                        bufferedReader.close()
                        return result.toString()
                    }
                }
            } catch (e: Exception) {
                // Returns whatever was read before the exception, usually an empty string, which
                // onPostExecute then rejects.
                e.printStackTrace()
                return result.toString()
            } finally {
                httpURLConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Skips all view updates once the activity is finishing.
            if (isFinishing) {
                return
            }
            dismissProgressDialog()
            try {
                val jsonObject = JSONObject(result)
                val success = jsonObject.getBoolean("success")
                if (success && myTariffsLayout != null) {
                    // Old tariff rows are cleared first, so repeated refreshes from onResume or
                    // uploads do not stack duplicates.
                    myTariffsLayout!!.removeAllViews()
                    val board = jsonObject.getString("board")
                    val telephone = jsonObject.getString("telephone")
                    val balance = jsonObject.getString("balance")
                    // A null rating shows as an empty field rather than the text "null".
                    var rating = ""
                    if (!jsonObject.isNull("rating")) {
                        rating = jsonObject.getString("rating")
                    }
                    // A null URL, or one naming missing.png, becomes empty, so Glide is asked for
                    // ApiUrl.Base_Url alone. The placeholder shows while it loads and the error
                    // drawable if the load fails.
                    var car_img_url = ""
                    if (!jsonObject.isNull("car_image_url")) {
                        car_img_url = jsonObject.getString("car_image_url")
                        if (car_img_url.contains("missing.png")) {
                            car_img_url = ""
                        }
                    }
                    var id_img_url = ""
                    if (!jsonObject.isNull("id_image_url")) {
                        id_img_url = jsonObject.getString("id_image_url")
                        if (id_img_url.contains("missing.png")) {
                            id_img_url = ""
                        }
                    }
                    var tp_img_url = ""
                    if (!jsonObject.isNull("tp_image_url")) {
                        tp_img_url = jsonObject.getString("tp_image_url")
                        if (tp_img_url.contains("missing.png")) {
                            tp_img_url = ""
                        }
                    }
                    // board, telephone, balance and driver_name are required. If any is missing,
                    // getString throws before a view is set, and only the error toast appears,
                    // with the tariff rows already cleared.
                    val driver_fio = jsonObject.getString("driver_name")

                    balanceText.text = "$balance Сом"

                    ratingText.text = rating
                    driverFIOText.text = driver_fio
                    phoneText.text = telephone
                    // The account-number field shows the telephone value as well.
                    accountNumberText.text = telephone
                    boardText.text = board

                    Glide.with(mContext)
                        .load(ApiUrl.Base_Url + car_img_url)
                        .placeholder(R.drawable.car_placeholder_text)
                        .error(R.drawable.car_placeholder_text)
                        .into(imgDriverCar)

                    Glide.with(mContext)
                        .load(ApiUrl.Base_Url + id_img_url)
                        .placeholder(R.drawable.id_card_text)
                        .error(R.drawable.id_card_text)
                        .into(imgDriverId)

                    Glide.with(mContext)
                        .load(ApiUrl.Base_Url + tp_img_url)
                        .placeholder(R.drawable.teh_pasp_text)
                        .error(R.drawable.teh_pasp_text)
                        .into(imgTechPasp)


                    // A null tariff_id is mapped to 0, which skips the whole tariff section.
                    val tariff_id = if (!jsonObject.isNull("tariff_id")) {
                        jsonObject.getInt("tariff_id")
                    } else {
                        0
                    }
                    if (tariff_id != 0) {
                        val tariffsBox = (application as MyApp).boxStore.boxFor(Tariff::class.java)
                        val queryBuilder = tariffsBox.query()
                        // The driver's tariff is looked up locally by siteId, and the first match
                        // is used. With no local match, the tariff text and rows stay empty and
                        // the region row keeps its previous visibility.
                        queryBuilder.equal(Tariff_.siteId, tariff_id.toLong()).build().find().let { tariffs ->
                            if (tariffs.size > 0) {
                                val tariff = tariffs[0]
                                tariffText.text = tariff.title
                                regionLayout.visibility = View.VISIBLE
                                val textView = TextView(mContext)
                                textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                textView.setTextColor(resources.getColor(R.color.black))
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                                textView.gravity = Gravity.CENTER
                                // Row format is title, initial price and per-km price joined with
                                // a slash. For example, a tariff titled Standard with prices 80
                                // and 12 shows as "Standard 80 / 12".
                                textView.text = tariff.title + " " + tariff.initial_price.toInt() + " / " +
                                    tariff.per_km_price.toInt()
                                myTariffsLayout!!.addView(textView)
                                val queryBuilder2 = tariffsBox.query()
                                // Adds every other tariff flagged all_driver, leaving out the
                                // driver's own so it is not listed twice.
                                queryBuilder2.notEqual(Tariff_.siteId, tariff.siteId.toLong()).and().equal(Tariff_.all_driver, true).build()
                                    .find().let { tariffs ->
                                        for (tariff2 in tariffs) {
                                            val subTv = TextView(mContext)
                                            subTv.setTextColor(resources.getColor(R.color.black))
                                            subTv.gravity = Gravity.CENTER
                                            subTv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                            subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                                            subTv.text = tariff2.title + " " + tariff2.initial_price.toInt() + " / " + tariff2.per_km_price.toInt()
                                            myTariffsLayout!!.addView(subTv)
                                        }
                                    }
                            }
                        }
                    }
                } else {
                    // A parsed reply whose success is false, or a missing tariffs layout, ends
                    // here.
                    Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uploads the cropped car photo. It reads the image behind mCropCarImageUri, re-encodes it as
     * JPEG and PATCHes it as multipart field driver[car] with the auth token. On success it clears
     * car_photo_required, which hides the tap action, and calls refresh so the new image URL is
     * loaded.
     */
    private inner class uploadCarImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (isFinishing) {
                return
            }
            try {
                val jsonResult = JSONObject(result)
                val successResult = jsonResult.getBoolean("success")
                if (successResult) {
                    mAuthPrefs!!.edit().putBoolean("car_photo_required", false).apply()
                    refresh()
                } else {
                    val message = jsonResult.getString("data")
                    HF.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }

        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()
            // The whole file is read into memory; the crop step's 1000×1000 limit keeps it
            // bounded.
            val bytes = contentResolver.openInputStream(mCropCarImageUri!!)!!.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val fos = ByteArrayOutputStream()
            // Re-encoding at quality 70 sends a JPEG whatever format the cropper wrote, matching
            // the image/jpeg part type.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            val requestBody: RequestBody = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[car]", File(mCropCarImageUri!!.path).name,
                    RequestBody.create(MediaType.parse("image/jpeg"), fos.toByteArray())
                )
                .build()
            val request = Request.Builder()
                .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody)
                .build()
            try {
                val response = client.newCall(request).execute()
                // The answer is read whatever the status, so a refusal shows the server's message.
                return response.body()!!.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Nothing came back: the empty result fails to parse and onPostExecute shows the error.
            return ""
        }
    }

    /**
     * Same request shape as the car upload, sent as field driver[license]; success clears
     * id_photo_required and refreshes.
     */
    private inner class uploadIdImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (isFinishing) {
                return
            }
            try {
                val jsonResult = JSONObject(result)
                val successResult = jsonResult.getBoolean("success")
                if (successResult) {
                    mAuthPrefs!!.edit().putBoolean("id_photo_required", false).apply()
                    refresh()
                } else {
                    val message = jsonResult.getString("data")
                    HF.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }

        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()
            val bytes = contentResolver.openInputStream(mCropIdImageUri!!)!!.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val fos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            val requestBody: RequestBody = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[license]", File(mCropIdImageUri!!.path).name,
                    RequestBody.create(MediaType.parse("image/jpeg"), fos.toByteArray())
                )
                .build()
            val request = Request.Builder()
                .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody)
                .build()
            try {
                val response = client.newCall(request).execute()
                // The answer is read whatever the status, so a refusal shows the server's message.
                return response.body()!!.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Nothing came back: the empty result fails to parse and onPostExecute shows the error.
            return ""
        }
    }

    /**
     * Same request shape again, with the part named driver[avatar]; success clears
     * tp_photo_required and refreshes.
     */
    private inner class uploadTPImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (isFinishing) {
                return
            }
            try {
                val jsonResult = JSONObject(result)
                val successResult = jsonResult.getBoolean("success")
                if (successResult) {
                    mAuthPrefs!!.edit().putBoolean("tp_photo_required", false).apply()
                    refresh()
                } else {
                    val message = jsonResult.getString("data")
                    HF.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }

        override fun doInBackground(vararg params: String): String {
            val client = OkHttpClient()
            val bytes = contentResolver.openInputStream(mCropTPImageUri!!)!!.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val fos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            val requestBody: RequestBody = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[avatar]", File(mCropTPImageUri!!.path).name,
                    RequestBody.create(MediaType.parse("image/jpeg"), fos.toByteArray())
                )
                .build()
            val request = Request.Builder()
                .addHeader("Authorization", mAuthPrefs?.getString("auth_token", "")!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody)
                .build()
            try {
                val response = client.newCall(request).execute()
                // The answer is read whatever the status, so a refusal shows the server's message.
                return response.body()!!.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Nothing came back: the empty result fails to parse and onPostExecute shows the error.
            return ""
        }
    }
}
