/*
 * Collects the first page of a new recipe (about text, image, cooking time, servings, name and
 * tags) and publishes it to Firebase. When the view is created, it restores a previously picked
 * image, asks DetailViewModel for the signed-in user and the known tags, and fills the header and
 * the chip suggestions. The "next" menu action runs validateForm and then postRecipe, a chain of
 * callbacks: generate a key, upload the image to Storage, fetch its download URL, write a Recipe
 * under recipe/<id>, pass the tags to the view model, and navigate to the ingredient screen with
 * the id. imageURL is shared along this path: it holds the local picked URI until the upload
 * succeeds and the remote download URL after that.
 */
package com.evdavik.recipe.ui.recipe.add.details

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.Step
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.isInternetAvailable
import com.evdavik.recipe.util.extension.setVisible
import com.evdavik.recipe.util.extension.showMessage
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask
import com.marcoscg.dialogsheet.DialogSheet
import kotlinx.android.synthetic.main.detail_fragment.view.*

class DetailFragment : Fragment() {

    // Assigned in onViewCreated. It is used by the observers there and by the final success
    // callback of postRecipe, which calls addTags.
    private lateinit var detailViewModel: DetailViewModel
    // Null means no image has been chosen, which validateForm rejects. After picking it holds the
    // Uri string, and after a successful upload it holds the download URL. It survives recreation
    // through the "image" key.
    var imageURL: String? = null
    // Created as non-cancelable in onViewCreated. postRecipe shows it first, and each outcome of
    // the chain dismisses it.
    private lateinit var progressDialog: ProgressDialog
    // Filled by push().key in postRecipe and reused as the Storage object prefix, the database
    // child and the navigation argument.
    private var recipeId: String? = null

    // Null when no user is signed in. The Recipe built in postRecipe dereferences it with !!.
    private var uid: String? = null

    // Replaced on every tagList emission and passed to addTags together with the chips the user
    // entered.
    var tagsList: ArrayList<String> = ArrayList<String>()

    private val mDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
    // push() creates keys under this node, and each recipe is written at recipe/<id>.
    val recipeDatabase: DatabaseReference = mDatabase.reference.child("recipe")
    // Root of the default Storage bucket. Recipe images sit directly under it as
    // "<id>_recipeImage".
    private var storageReference = FirebaseStorage.getInstance().reference

    companion object {
        /**
         * Request codes handed to ImagePicker.start. onActivityResult branches on resultCode only,
         * so it handles both codes the same way.
         */
        private const val OPEN_CAMERA: Int = 234
        private const val OPEN_GALLERY: Int = 235
        private val TAG = DetailFragment::class.simpleName

        fun newInstance() = DetailFragment()
    }

    // Keeps the chosen image across recreation. onViewCreated reads the same "image" key back.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("image", imageURL)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.detail_fragment, container, false)
    }

    // The dialog and the view model are set up before the observers that use them. The observers
    // are bound to viewLifecycleOwner, so their requireView calls run only while the view exists.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressDialog = ProgressDialog(requireContext())
        progressDialog.setCancelable(false)
        detailViewModel = ViewModelProviders.of(this).get(DetailViewModel::class.java)
        // On first creation savedInstanceState is null, so imageURL starts as null and no image is
        // loaded.
        imageURL = savedInstanceState?.getString("image")
        if (!imageURL.isNullOrBlank()) {
            Glide.with(requireView().imgRecipe.context).load(imageURL)
                .into(requireView().imgRecipe)
            // Hides the placeholder once a real image is displayed.
            setVisible(requireView().imgRecipePlaceholder, false)
        }
        uid = FirebaseAuth.getInstance().currentUser?.uid
        // Starts the lookup whose result reaches the user observer below. A null uid is passed
        // through unchanged.
        detailViewModel.getUserById(uid)
        detailViewModel.user.observe(viewLifecycleOwner, object : Observer<User> {
            override fun onChanged(user: User?) {
                // Shows, for example, "by Alex". The avatar is circle-cropped and falls back to
                // R.drawable.avatar if loading fails.
                requireView().txtName.text = "by ${user!!.name}"
                Glide.with(requireView().imgUser.context).load(user.imageUrl)
                    .error(R.drawable.avatar).apply(RequestOptions.circleCropTransform())
                    .into(requireView().imgUser)
            }
        })
        detailViewModel.tagList.observe(viewLifecycleOwner, object : Observer<List<String>> {
            override fun onChanged(it: List<String>?) {
                Log.e(TAG, "tagList: $it")
                // Each emission rebuilds the adapter, so the dropdown suggestions always match the
                // latest tag list. The same list is kept in tagsList for addTags.
                tagsList = it as ArrayList<String>
                val arrayAdapter =
                    ArrayAdapter<String>(
                        requireContext(),
                        android.R.layout.simple_dropdown_item_1line,
                        it
                    )
                requireView().chipTextField.setAdapter(arrayAdapter)
                // A space character closes the current chip.
                requireView().chipTextField.addChipTerminator(' ', 2)
                requireView().chipTextField.enableEditChipOnTouch(true, false)
            }
        })
        // Tapping anywhere in the image area opens the camera/gallery chooser sheet.
        requireView().imgRecipeArea.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showImageChooser()
            }

        })
    }

    // Reuses the shared add-recipe menu but removes the settings and post items, so only next
    // (plus home) applies to this step.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_add_menu, menu)
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_post)
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Returns true for every item, matched or not, so this fragment consumes all menu selections.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_next -> {
                // On failure the per-field errors have already been set by validateForm; this only
                // adds a general warning dialog.
                if (validateForm()) {
                    postRecipe()
                } else {
                    context?.let {
                        showMessage(it, "Warning", "Please fill all required details")
                    }
                }
            }

            android.R.id.home -> {
                showOnBackPressed()
            }
        }
        return true
    }

    // Only resultCode decides the branch, so a camera result and a gallery result are handled
    // identically.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                ImagePicker.getFile(data)
                ImagePicker.getFilePath(data)

                // Stores the picked content Uri as a string. It is uploaded only later, in
                // postRecipe.
                imageURL = data?.data.toString()
                Glide.with(requireView().imgRecipe.context).load(imageURL)
                    .placeholder(R.drawable.img_background).error(R.drawable.img_background)
                    .into(requireView().imgRecipe)
                setVisible(requireView().imgRecipePlaceholder, false)
            }
            // RESULT_ERROR shows the picker's own message. Any other code, such as a cancel,
            // reports "Task Cancelled".
            ImagePicker.RESULT_ERROR -> {
                context?.let {
                    showMessage(it, "Warning", ImagePicker.getError(data))
                }
            }
            else -> {
                context?.let {
                    showMessage(it, "Warning", "Task Cancelled")
                }
            }
        }
    }

    // Each step starts only after the previous one succeeds. Every failure branch dismisses the
    // dialog and shows the exception message, but only when a message exists and the fragment
    // still has a context.
    private fun postRecipe() {
        view?.let { hideKeyboard(it) }
        progressDialog.setTitle("Uploading...")
        progressDialog.setMessage("Connecting with sever...")
        progressDialog.show()
        if (isInternetAvailable(requireContext())) {
            progressDialog.setMessage("Retrieving unique id...")
            // push().key generates a unique key on the client without writing anything. A null or
            // blank key ends the flow at the else branch below.
            recipeId = recipeDatabase.push().key

            if (!recipeId.isNullOrBlank()) {
                progressDialog.setMessage("Uploading recipe image...")
                // The object name is derived from the key; for example, key "abc" becomes
                // "abc_recipeImage".
                val ref = storageReference.child("${recipeId}_recipeImage")
                // The form is kept, as the view may be gone when the upload ends
                val form = requireView()
                ref.putFile(Uri.parse(imageURL!!)).addOnSuccessListener(object :
                        OnSuccessListener<UploadTask.TaskSnapshot> {
                        override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
                            progressDialog.setMessage("Uploading recipe details...")
                            // The download URL is requested only after putFile succeeds, because
                            // the object must exist first.
                            ref.downloadUrl.addOnSuccessListener(object :
                                    OnSuccessListener<Uri> {
                                    override fun onSuccess(it: Uri?) {
                                        // Replaces the local Uri with the remote URL, so the
                                        // stored Recipe points at Storage.
                                        imageURL = it.toString()
                                        // Time and serving text are parsed with toInt, so "45"
                                        // becomes 45. The name is lowercased, so "Apple Pie" is
                                        // stored as "apple pie". Ingredients start empty, steps
                                        // start as an empty map, and the creation time is the
                                        // current epoch milliseconds.
                                        val recipe = Recipe(
                                            recipeId!!,
                                            form.edtAboutText.text.toString(),
                                            imageURL!!,
                                            listOf(),
                                            form.edtTime.text.toString().toInt(),
                                            System.currentTimeMillis(),
                                            form.edtServing.text.toString().toInt(),
                                            HashMap<String, Step>(),
                                            form.chipTextField.chipValues,
                                            form.edtRecipeName.text.toString()
                                                .toLowerCase(),
                                            uid!!
                                        )
                                        // recipe.id equals recipeId, so the record lands at the
                                        // same key that was reserved by push().
                                        recipeDatabase.child(recipe.id).setValue(recipe)
                                            .addOnSuccessListener(object :
                                                    OnSuccessListener<Void> {
                                                    override fun onSuccess(p0: Void?) {
                                                        if (progressDialog.isShowing) {
                                                            progressDialog.dismiss()
                                                        }
                                                        // Runs only after the recipe write succeeds. It
                                                        // passes the chips the user chose and the tag list
                                                        // last received from the view model.
                                                        detailViewModel.addTags(
                                                            recipe.tags,
                                                            tagsList
                                                        )

                                                        // Navigates only if the fragment still has a view,
                                                        // passing the key under "recipeId" so the ingredient
                                                        // step can continue the same recipe.
                                                        if (view != null) findNavController().navigate(
                                                            R.id.action_detailFragment_to_ingredientFragment,
                                                            bundleOf("recipeId" to recipeId)
                                                        )
                                                    }

                                                }).addOnFailureListener(object :
                                                    OnFailureListener {
                                                    // A failed database write leaves the uploaded image
                                                    // in Storage and reports the error.
                                                    override fun onFailure(ex: Exception) {
                                                        progressDialog.dismiss()
                                                        ex.message?.let { message ->
                                                            context?.let {
                                                                showMessage(
                                                                    it,
                                                                    "Warning",
                                                                    message
                                                                )
                                                            }
                                                        }
                                                    }
                                                })
                                    }
                                }).addOnFailureListener(object :
                                    OnFailureListener {
                                    override fun onFailure(exception: Exception) {
                                        if (progressDialog.isShowing) {
                                            progressDialog.dismiss()
                                        }
                                        exception.message?.let { message ->
                                            context?.let {
                                                showMessage(
                                                    it,
                                                    "Warning",
                                                    message
                                                )
                                            }
                                        }
                                    }
                                })
                        }
                    }).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(it: Exception) {
                            if (progressDialog.isShowing) {
                                progressDialog.dismiss()
                            }
                            it.message?.let { message ->
                                context?.let {
                                    showMessage(it, "Warning", message)
                                }
                            }
                        }
                    }).addOnProgressListener(object :
                        OnProgressListener<UploadTask.TaskSnapshot> {
                        override fun onProgress(it: UploadTask.TaskSnapshot) {
                            // For example, 512 of 2048 bytes transferred gives 25.0, which is
                            // shown as "25%".
                            val progress: Double =
                                (100.0 * it.bytesTransferred) / it.totalByteCount
                            progressDialog.setMessage("Uploading progress: ${progress.toInt()}%")
                        }
                    })
            } else {
                // Reached when push() returns no usable key; nothing has been uploaded at this
                // point.
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                context?.let {
                    showMessage(
                        it,
                        "Warning",
                        "Failed retrieving unique id"
                    )
                }
            }
        } else {
            // The dialog was shown before the connectivity check, so it is dismissed here before
            // the warning appears.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            context?.let {
                showMessage(
                    it,
                    "Warning",
                    "Check your internet connection & try again"
                )
            }
        }
    }

    // Runs every check without stopping at the first failure, so all missing fields are marked at
    // once. It returns false if any check fails.
    private fun validateForm(): Boolean {
        var result = true

        if (TextUtils.isEmpty(requireView().edtAboutText.text.toString())) {
            requireView().edtAbout.error = getString(R.string.required_field)
            result = false
        }
        // Only null counts as missing. The add icon and its label are tinted with the error color
        // to flag the image area.
        if (imageURL == null) {
            requireView().imgRecipeAdd.setColorFilter(resources.getColor(R.color.color_error))
            requireView().txtRecipeAdd.setTextColor(resources.getColor(R.color.color_error))
            result = false
        }
        if (TextUtils.isEmpty(requireView().edtTime.text.toString())) {
            requireView().edtTime.error = getString(R.string.required_field)
            result = false
        }
        if (TextUtils.isEmpty(requireView().edtServing.text.toString())) {
            requireView().edtServing.error = getString(R.string.required_field)
            result = false
        }
        if (TextUtils.isEmpty(requireView().edtRecipeName.text.toString())) {
            requireView().edtRecipeName.error = getString(R.string.required_field)
            result = false
        }
        // At least one tag chip is required.
        if (requireView().chipTextField.chipValues.isEmpty()) {
            requireView().chipTextField.error = getString(R.string.required_field)
            result = false
        }
        return result
    }

    // Both options dismiss the sheet and start ImagePicker with a 16:9 crop. The maximum size of
    // 512×288 is also 16:9 (512/16 = 288/9 = 32). The result comes back through onActivityResult.
    private fun showImageChooser() {
        val dialogSheet = DialogSheet(context)
        dialogSheet.setView(R.layout.image_chooser)
        dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.open_camera).setOnClickListener {
            dialogSheet.dismiss()
            ImagePicker.with(this@DetailFragment).cameraOnly()
                .crop(16f, 9f).compress(256).maxResultSize(512, 288)
                .start(OPEN_CAMERA);
        }
        dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.open_gallery).setOnClickListener {
            dialogSheet.dismiss()
            ImagePicker.with(this@DetailFragment).galleryOnly()	//User can only select image from Gallery
                .crop(16f, 9f).compress(256).maxResultSize(512, 288)
                .start(OPEN_GALLERY);
        }
        dialogSheet.show()
    }

    // "NO" is wired as the positive button and only closes the sheet. "YES" is the negative button
    // and navigates to nav_home, leaving this form.
    private fun showOnBackPressed() {
        var sheet: DialogSheet = DialogSheet(requireContext())
        sheet.setTitle("Warning").setMessage("Are you sure you want to cancel this process?")
            .setColoredNavigationBar(true).setTitleTextSize(20).setCancelable(false)
            .setPositiveButton("NO", true, object :
                DialogSheet.OnPositiveClickListener {
                override fun onClick(v: View?) {
                    sheet.dismiss()
                }
            }).setNegativeButton("YES", true, object :
                DialogSheet.OnNegativeClickListener {
                override fun onClick(v: View?) {
                    findNavController().navigate(
                        R.id.nav_home
                    )
                }
            }).setButtonsColorRes(R.color.color_primary)
        sheet.show()
    }

}
