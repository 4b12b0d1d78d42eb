/*
 * Collects a name, feedback text and an optional picked image, then hands them to an email chooser
 * with device-info and log files attached. Tapping the image area runs a storage permission check
 * through EasyPermissions, then a document picker, whose result is stored in pickedImage and
 * previewed. The send menu item validates both fields, writes two text files to the external
 * cache, shares them through FileProvider and navigates up. emailTo and deviceInfo are set in
 * onViewCreated and read with !! in sendEmail, so sending depends on that order.
 */
package com.evdavik.recipe.ui.setting.feedback

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.evdavik.recipe.R
import com.evdavik.recipe.util.DeviceInfo
import com.evdavik.recipe.util.SystemLog
import com.evdavik.recipe.util.Utils
import com.evdavik.recipe.util.extension.afterTextChanged
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class FeedbackFragment : Fragment(), EasyPermissions.PermissionCallbacks {

    companion object {
        fun newInstance() = FeedbackFragment()
        private val TAG = FeedbackFragment::class.java.simpleName
        private const val EXTERNAL_STORAGE = 101
        private const val PICK_IMAGE_REQUEST = 125

        /**
         * Captured once, when the class's statics are initialized, so log lines written after that
         * point are not in the attached log file.
         */
        private val LOG_TO_STRING = SystemLog.extractLogToString()
    }

    private val withInfo = true
    private var deviceInfo: String? = null
    private var feedbackViewModel: FeedbackViewModel? = null
    private var emailTo: String? = null
    /**
     * Null means no image is attached. It is cleared each time the picker opens and set only by a
     * successful pick.
     */
    private var pickedImage: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.feedback_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both fields read by sendEmail are filled here, before any menu action can run.
        emailTo = "feedback@app.example"
        deviceInfo = DeviceInfo.getAllDeviceInfo(context, false)
        requireView().findViewById<FrameLayout>(R.id.selectImage).setOnClickListener {
            checkGalleryPermissions()
        }
        // The error updates on every edit. Blank text, including text of only spaces, shows the
        // message, and an empty string clears it.
        requireView().findViewById<TextInputEditText>(R.id.edtNameText).afterTextChanged {
            requireView().findViewById<TextInputLayout>(R.id.edtName).error =
                if (requireView().findViewById<TextInputEditText>(R.id.edtNameText).text.isNullOrBlank()) getString(
                    R.string.name_field_error
                ) else ""
        }
        requireView().findViewById<TextInputEditText>(R.id.edtFeedbackText).afterTextChanged {
            requireView().findViewById<TextInputLayout>(R.id.edtFeedback).error =
                if (requireView().findViewById<TextInputEditText>(R.id.edtFeedbackText).text.isNullOrBlank()) getString(
                    R.string.required_field
                ) else ""
        }

        requireView().findViewById<MaterialButton>(R.id.btnLearnMore).setOnClickListener {
            this@FeedbackFragment.context?.showMessage("Information", getString(R.string.under_development))
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feedback_send_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_send -> {
                val textFeedback = requireView().findViewById<TextInputEditText>(R.id.edtFeedbackText).text.toString()
                val textName = requireView().findViewById<TextInputEditText>(R.id.edtNameText).text.toString()

                // Both fields are checked before the send decision, so each empty one shows its
                // error at once. This check is length-based, unlike the live isNullOrBlank one, so
                // text of only spaces passes here.
                if (TextUtils.isEmpty(textName)) {
                    requireView().findViewById<TextInputLayout>(R.id.edtName).error = getString(R.string.name_field_error)
                }
                if (TextUtils.isEmpty(textFeedback)) {
                    requireView().findViewById<TextInputLayout>(R.id.edtFeedback).error = getString(R.string.required_field)
                }
                // Sending happens only when both fields are non-empty. The keyboard is hidden
                // before the chooser opens and the screen is popped.
                if (!TextUtils.isEmpty(textName) && !TextUtils.isEmpty(textFeedback)) {
                    view?.hideKeyboard()
                    sendEmail(textFeedback)
                    findNavController().navigateUp()
                }


                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * EasyPermissions calls this method again once every permission requested with code 101 has
     * been granted.
     */
    @AfterPermissionGranted(EXTERNAL_STORAGE)
    private fun checkGalleryPermissions() {
        val galleryPerms = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // If both storage permissions are already held, the picker opens directly. Otherwise the
        // system dialog is requested with the rationale text.
        if (EasyPermissions.hasPermissions(
                requireContext(),
                *galleryPerms
            )
        ) {
            //Got Permission
            selectPicture()
        } else {
            //Ask for the permissions
            EasyPermissions.requestPermissions(
                this,
                "Please grant permission",
                EXTERNAL_STORAGE,
                *galleryPerms
            )
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        selectPicture()
    }

    /**
     * The settings dialog is shown only when a permission was denied with "don't ask again". A
     * plain denial does nothing, and the user can tap the image area again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(
                this,
                perms
            )
        ) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    private fun selectPicture() {
        pickedImage = null
        // OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be opened as a
        // stream, limited here to image types.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions route the result to onPermissionsGranted or
        // onPermissionsDenied and to the annotated method.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful pick that carries data is handled. A cancelled pick leaves pickedImage
        // null from selectPicture.
        if (requestCode == PICK_IMAGE_REQUEST
            && resultCode == Activity.RESULT_OK && data != null) {
            pickedImage = data.data
            requireView().findViewById<ImageView>(R.id.selectedImageView).setImageURI(pickedImage)
            // If the URI could not be decoded into a drawable, the placeholder stays visible so
            // the user can pick again.
            if (requireView().findViewById<ImageView>(R.id.selectedImageView).hasImage()) {
                requireView().findViewById<LinearLayout>(R.id.selectContainer).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.selectContainer).visibility = View.VISIBLE
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    // A BitmapDrawable only counts as an image when it actually holds a bitmap
    private fun ImageView.hasImage(): Boolean {
        // Any drawable that is not a BitmapDrawable counts as an image as soon as it is non-null.
        val drawable = drawable
        val hasImage = drawable != null
        if (hasImage && drawable is BitmapDrawable) {
            return drawable.bitmap != null
        }
        return hasImage
    }


    private fun sendEmail(textBody: String) {
        // SEND_MULTIPLE carries every attachment in EXTRA_STREAM. That is always the two text
        // files, plus the image when one was picked, so 2 or 3 URIs.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo!!))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject, appLabel))
        intent.putExtra(Intent.EXTRA_TEXT, textBody)
        val uriList = ArrayList<Uri>()
        uriList.add(createFileFromString(deviceInfo!!, getString(R.string.file_name_device_info)))
        uriList.add(createFileFromString(LOG_TO_STRING, getString(R.string.file_name_device_log)))
        pickedImage?.let { uriList.add(it) }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
        // The flag lets the receiving app read the FileProvider URIs and the picked document URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The intent is passed through Utils.createEmailOnlyChooserIntent with the chooser title,
        // and the result is what gets started.
        startActivity(Utils.createEmailOnlyChooserIntent(requireContext(), intent, getString(R.string.send_feedback_two)))
    }


    /**
     * Each call writes to a fixed file name in the external cache dir and truncates it first, so
     * each send replaces the previous file. IO errors are printed rather than thrown, and a URI is
     * returned either way.
     */
    private fun createFileFromString(text: String, name: String): Uri {
        val outDirectory = requireContext().externalCacheDir
        val file = File(outDirectory, name)
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        try {
            val writer = BufferedWriter(FileWriter(file, false))
            writer.write(text)
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(requireContext(), requireActivity().packageName + ".provider", file)
    }


    /**
     * Read from resources on every access, so it needs the fragment to be attached.
     */
    private val appLabel: String
        get() = resources.getString(R.string.app_name)

}
