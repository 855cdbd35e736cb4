// Stand-in for the CropImage.activity() API of the com.canhub.cropper image cropper, which no
// served version still has. Its activity asks the system for an image, crops the centre to the
// aspect ratio, scales it to fit the requested size and returns a JPEG in the cache.
package com.canhub.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    const val CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    fun activity() = ActivityBuilder()

    fun getActivityResult(data: Intent?): ActivityResult? = data?.let {
        ActivityResult(it.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT), it.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR) as Exception?)
    }

    class ActivityResult(val uriContent: Uri?, val error: Exception?)

    class ActivityBuilder {
        private val options = Bundle()

        /**
         * These three setters ignore their argument, whereas the library's builder applies
         * flipping, menu icon colour and guidelines to its crop screen.
         */
        fun setAllowFlipping(allow: Boolean) = this
        fun setActivityMenuIconColor(color: Int) = this
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this
        fun setActivityTitle(title: CharSequence) = apply { options.putCharSequence("title", title) }
        fun setAspectRatio(x: Int, y: Int) = apply { options.putInt("aspectX", x); options.putInt("aspectY", y) }
        /**
         * The resize option is ignored, so every request acts as RESIZE_FIT, while the library
         * also has other modes.
         */
        fun setRequestedSize(width: Int, height: Int, options: CropImageView.RequestSizeOptions) =
            apply { this.options.putInt("width", width); this.options.putInt("height", height) }

        fun getIntent(context: Context) = Intent(context, CropImageActivity::class.java).putExtras(options)
    }
}

object CropImageView {
    enum class RequestSizeOptions { RESIZE_FIT }
    enum class Guidelines { ON_TOUCH }
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("title")
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val source = data?.data
        if (resultCode != RESULT_OK || source == null) {
            setResult(RESULT_CANCELED)
        } else try {
            setResult(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, crop(source)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e))
        }
        finish()
    }

    /**
     * The crop is always the largest centred rectangle of the aspect ratio (4000×3000 at 1:1 gives
     * 3000×3000 from x 500), with no user adjustment as in the library.
     */
    private fun crop(source: Uri): Uri {
        val image = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Not an image: $source")
        val ax = intent.getIntExtra("aspectX", 1).toDouble()
        val ay = intent.getIntExtra("aspectY", 1).toDouble()
        var w = image.width
        var h = (w * ay / ax).toInt()
        if (h > image.height) {
            h = image.height
            w = (h * ax / ay).toInt()
        }
        var cropped = Bitmap.createBitmap(image, (image.width - w) / 2, (image.height - h) / 2, w, h)
        val scale = minOf(1.0, intent.getIntExtra("width", w).toDouble() / w, intent.getIntExtra("height", h).toDouble() / h)
        if (scale < 1.0) {
            cropped = Bitmap.createScaledBitmap(cropped, maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), true)
        }
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}
