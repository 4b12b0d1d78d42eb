// Replacement for the ImagePicker library (com.github.dhaval2404.imagepicker), which no registry
// serves: with the members the app calls, it starts the camera or a gallery picker for a fragment,
// fits the picture to the requested crop ratio, size and file size (a centred crop, where the
// library lets the person draw the crop), saves it as a JPEG in the app's cache dir and hands it
// to the fragment's onActivityResult with the request code given to start(): the file's Uri in
// data.data, RESULT_ERROR with a message when no picture came back, RESULT_CANCELED when the
// person backed out.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object ImagePicker {
    const val RESULT_ERROR = 64

    internal const val EXTRA_FILE_PATH = "extra.file_path"
    internal const val EXTRA_ERROR = "extra.error"

    @JvmStatic
    fun with(fragment: Fragment) = Builder(fragment)

    /** The message of a RESULT_ERROR result. */
    @JvmStatic
    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"

    @JvmStatic
    fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

    @JvmStatic
    fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }

    class Builder internal constructor(private val fragment: Fragment) {
        private val options = Bundle()

        fun cameraOnly() = apply { options.putBoolean("camera", true) }

        fun galleryOnly() = apply { options.putBoolean("camera", false) }

        /** Width to height ratio of the result. */
        fun crop(x: Float, y: Float) = apply {
            options.putFloat("cropX", x)
            options.putFloat("cropY", y)
        }

        /** Largest file size of the result, in KB. */
        fun compress(maxSize: Int) = apply { options.putInt("maxSizeKb", maxSize) }

        /** Largest width and height of the result, in pixels. */
        fun maxResultSize(width: Int, height: Int) = apply {
            options.putInt("maxWidth", width)
            options.putInt("maxHeight", height)
        }

        fun start(reqCode: Int) {
            options.putInt("requestCode", reqCode)
            fragment.childFragmentManager.beginTransaction()
                .add(ImagePickerFragment().apply { arguments = options }, "image_picker")
                .commit()
        }
    }
}

/** Runs one pick as a child of the asking fragment, answers it and removes itself. */
internal class ImagePickerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // With neither cameraOnly nor galleryOnly called, this opens the gallery, where the
        // library first asks the person to choose. The camera intent sets no output file, so only
        // the camera's small thumbnail comes back.
        val intent = if (requireArguments().getBoolean("camera")) Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        try {
            startActivityForResult(intent, 1)
        } catch (e: ActivityNotFoundException) {
            finish(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, "No app can provide a picture"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return finish(resultCode, null)
        try {
            val file = save(fit(decode(data)))
            finish(
                Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(file)).putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath)
            )
        } catch (e: IOException) {
            finish(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, e.message))
        }
    }

    private fun finish(resultCode: Int, data: Intent?) {
        parentFragment?.onActivityResult(requireArguments().getInt("requestCode"), resultCode, data)
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /** The picked picture (data.data), or the camera's thumbnail (extra "data") when it sent no Uri. */
    private fun decode(data: Intent?): Bitmap {
        val uri = data?.data ?: return data?.extras?.get("data") as? Bitmap
            ?: throw IOException("No picture was returned")
        val resolver = requireContext().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Decode at the smallest power-of-two reduction that still covers the requested size.
        val maxWidth = requireArguments().getInt("maxWidth").takeIf { it > 0 } ?: bounds.outWidth
        val maxHeight = requireArguments().getInt("maxHeight").takeIf { it > 0 } ?: bounds.outHeight
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("The picked file is not a picture")
    }

    /** A centred crop to the crop ratio, then scaled down to fit the maximum size. */
    private fun fit(source: Bitmap): Bitmap {
        val args = requireArguments()
        var bitmap = source
        val ratio = args.getFloat("cropX") / args.getFloat("cropY")
        if (ratio > 0 && ratio.isFinite()) {
            val width = minOf(bitmap.width, (bitmap.height * ratio).toInt()).coerceAtLeast(1)
            val height = minOf(bitmap.height, (bitmap.width / ratio).toInt()).coerceAtLeast(1)
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        val maxWidth = args.getInt("maxWidth")
        val maxHeight = args.getInt("maxHeight")
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceIn(1, maxWidth),
                (bitmap.height * scale).roundToInt().coerceIn(1, maxHeight),
                true
            )
        }
        return bitmap
    }

    /** JPEG at the best quality (from 100 down, by 10) within the file size limit. */
    private fun save(bitmap: Bitmap): File {
        val maxBytes = requireArguments().getInt("maxSizeKb").takeIf { it > 0 }?.let { it * 1024 }
        val bytes = ByteArrayOutputStream()
        var quality = 100
        do {
            bytes.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes)
            quality -= 10
        } while (maxBytes != null && bytes.size() > maxBytes && quality > 0)
        val dir = File(requireContext().cacheDir, "image_picker").apply { mkdirs() }
        return File(dir, "IMG_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes.toByteArray()) }
    }
}
