/*
 * Collects a recipe's ordered cooking steps, each with an optional picked image, and posts them to
 * Firebase as the last screen of adding a recipe. The rows live in a StepsAddAdapter that starts
 * with one blank step or is rebuilt from the saved state. Choosing post runs validateForm, which
 * fills the steps field, and then postRecipe, which hands that list to uploadMultipleFile. That
 * method clears the recipe's step node and writes every step, uploading its image to Storage first
 * when it has one, and a shared counter opens the completion sheet once all writes have succeeded.
 * Picking an image stores the row position in onItemClicked so that onActivityResult can write the
 * returned URI into that row.
 */
package com.evdavik.recipe.ui.recipe.add.steps

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Step
import com.evdavik.recipe.util.adapter.StepsAddAdapter
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.isInternetAvailable
import com.evdavik.recipe.util.extension.showMessage
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.marcoscg.dialogsheet.DialogSheet

/**
 * Rows report their menu clicks back through onItemClicked because this fragment registers itself
 * as the adapter's listener.
 */
class StepFragment : Fragment(), StepsAddAdapter.OnItemClickListener {

    private lateinit var stepViewModel: StepViewModel
    /**
     * Read from the "recipeId" argument and used as the database key and the Storage name prefix;
     * the uploads use recipeId!!, so posting without that argument throws.
     */
    private var recipeId: String? = null
    private var adapterStep: StepsAddAdapter? = null
    /**
     * A single dialog is shared by postRecipe and every upload callback, which is why each branch
     * checks isShowing before showing or dismissing it.
     */
    private lateinit var progressDialog: ProgressDialog

    private val mDatabase = FirebaseDatabase.getInstance()
    /**
     * Every step is written as a pushed child under recipe/<recipeId>/step.
     */
    val recipeDatabase: DatabaseReference = mDatabase.reference.child("recipe")
    private var storageReference: StorageReference = FirebaseStorage.getInstance().reference

    /**
     * Keeps the typed steps and picked image URIs across recreation under "stepList", which
     * onViewCreated reads back; nothing is saved if the adapter was never created.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (adapterStep != null) {
            outState.putParcelableArrayList("stepList", adapterStep?.step)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        stepViewModel =
            ViewModelProviders.of(this).get(StepViewModel::class.java)   // Getting Views Model

        /*
        Getting new recipeId from the previous Fragment
         */
        recipeId = arguments?.getString("recipeId")  // Get Unique id from previous Fragment

        /*
        Initializing Progress Dialog
         */
        progressDialog = ProgressDialog(requireContext())
        // Made non-cancelable so the user cannot dismiss the dialog while uploads and writes are
        // still running.
        progressDialog.setCancelable(false)  // To disable the cancel feature

        /*
        Initializing Adapter for Step adding Recyler View
        // With first item please enter first step
         */
        val rvStep: RecyclerView = view.findViewById(R.id.rvStep)
        adapterStep = StepsAddAdapter(requireContext())
        adapterStep!!.setOnItemClickListener(this@StepFragment)
        rvStep.adapter = adapterStep
        rvStep.layoutManager = LinearLayoutManager(rvStep.context)
        // On a fresh start the list gets one blank Step so there is always a first row; on
        // recreation the adapter keeps its own default if the bundle has no "stepList".
        if (savedInstanceState != null) {
            val savedSteps: ArrayList<Step>? = savedInstanceState.getParcelableArrayList("stepList")
            if (savedSteps != null) {
                adapterStep?.setSteps(savedSteps)
            }
        } else {
            adapterStep?.setSteps(arrayListOf(Step("", "")))
        }


        // On Click add next step
        requireView().findViewById<MaterialButton>(R.id.bntAddStep).setOnClickListener {
            adapterStep?.addSteps()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_add_menu, menu)
        // This screen shares its menu resource with other screens; dropping settings and next
        // leaves post as this screen's action.
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_next)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button asks for confirmation instead of leaving at once.
            android.R.id.home -> {
                showOnBackPressed()
            }


            // validateForm must run first because it fills the steps field that postRecipe
            // uploads; otherwise the initial empty list would be sent.
            R.id.action_post -> {
                if (validateForm()) {
                    postRecipe()
                } else {
                    context?.showMessage(
                        "Warning",
                        "Please fill all required details"
                    )
                }
            }
        }
        // Returns true for every item, so even items handled by neither branch are consumed here.
        return true
    }

    /*
        Post Recipe into firebase
     */
    private fun postRecipe() {
        // Hides the soft keyboard first, so it is not left covering the progress dialog.
        view?.hideKeyboard()


        progressDialog.setTitle("Uploading...")
        progressDialog.setMessage("Connecting with sever...")
        progressDialog.show()  // Show the Loading progress dialog

        // Connectivity is checked once here; if it fails, the dialog is hidden and nothing is
        // written.
        if (requireContext().isInternetAvailable()) {
            uploadMultipleFile(steps)
        } else {
            progressDialog.hide()

            context?.showMessage(
                "Warning",
                "Check your internet connection & try again"
            )
        }

    }

    /*
    Multiple file upload into firebase
     */
    private fun uploadMultipleFile(stepList: ArrayList<Step>) {

        progressDialog.setMessage("Uploading image...")

        if (!progressDialog.isShowing) {
            progressDialog.show()  // Show the Loading progress dialog
        }
        // Posting again after a failed step replaces the steps saved so far
        recipeDatabase.child(recipeId!!).child("step").removeValue()
        // Counts successful database writes from both branches, and only reaching stepList.size
        // opens the completion sheet. For example, with 3 steps where one image write fails, saved
        // stops at 2, so only the failure message appears. Task listeners run on the main thread,
        // so the increments do not interleave.
        var saved = 0
        // Google Firebase (Image upload)
        stepList.forEachIndexed { i, step ->
            if (step.imageURL.isNotBlank()) {

                if (!progressDialog.isShowing) {
                    progressDialog.show()  // Show the Loading progress dialog
                }

                // The name is the recipe id plus the list index; for recipe "abc" the third step
                // is "abc_step2", so posting again writes to the same name.
                val fileReference =
                    storageReference.child("${recipeId}_step${i}")

                // Add file to upload
                val fileUri: Uri = Uri.parse(step.imageURL)

                // Three chained stages run here: the upload, fetching the download URL, and
                // pushing the step. A failure at any stage dismisses the dialog and shows the
                // exception message when there is one.
                fileReference.putFile(fileUri)
                    // Get a URL to the uploaded content
                    .addOnSuccessListener {
                        fileReference.downloadUrl.addOnSuccessListener { downloadUrl ->

                            // The list keeps the picked file, so a post again uploads it again
                            val uploaded = Step(step.description, downloadUrl.toString()) // Set image uri string
                            // Uploads finish in any order, so the list index stored as id is what
                            // records the step's position.
                            uploaded.id = i.toString()

                            progressDialog.setMessage("Update recipe details...")

                            recipeDatabase.child(recipeId!!).child("step").push().setValue(uploaded)
                                .addOnSuccessListener {

                                    if (++saved == stepList.size) {
                                        if (progressDialog.isShowing) {
                                            progressDialog.dismiss()
                                        }
                                        showUploadDone()
                                    }

                                }.addOnFailureListener {
                                    if (progressDialog.isShowing) {
                                        progressDialog.dismiss()
                                    }
                                    it.message?.let { message ->
                                        context?.showMessage(
                                            "Warning",
                                            message
                                        )
                                    }
                                }

                        }.addOnFailureListener {
                            if (progressDialog.isShowing) {
                                progressDialog.dismiss()
                            }
                            it.message?.let { message ->
                                context?.showMessage(
                                    "Warning",
                                    message
                                )
                            }
                        }
                    }
                    // Handle unsuccessful uploads
                    .addOnFailureListener {
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                        it.message?.let { message ->
                            context?.showMessage(
                                "Warning",
                                message
                            )
                        }
                    }
                    // Progress Listener for loading
                    // percentage on the dialog box
                    .addOnProgressListener { taskSnapshot ->

                        val progress: Double = 100.0 * taskSnapshot.bytesTransferred /
                                taskSnapshot.totalByteCount

                        // Shows the step number counting from 1 and a whole percentage; 1,048,576
                        // of 4,194,304 bytes on the third of 4 steps reads "3/4" and "25%".
                        // Parallel uploads share this dialog, so the last listener to fire sets
                        // the text.
                        progressDialog.setMessage(
                            "File to be upload: ${i + 1}/${stepList.size}" +
                                    "\nCurrent file progress: ${progress.toInt()}%"
                        )

                    }
            } else {

                progressDialog.setMessage("Update recipe details...")  // change the message

                if (!progressDialog.isShowing) {
                    progressDialog.show()  // Show the Loading progress dialog
                }

                // Also turns a blank-but-not-empty value such as "  " into "", since isNotBlank
                // sent that value to this branch; this changes the step in the list itself.
                step.imageURL = ""
                step.id = i.toString()

                recipeDatabase.child(recipeId!!).child("step").push().setValue(step)
                    .addOnSuccessListener {
                        if (++saved == stepList.size) {
                            if (progressDialog.isShowing) {
                                progressDialog.dismiss()
                            }
                            showUploadDone()
                        }
                    }.addOnFailureListener {
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                        it.message?.let { message ->
                            context?.showMessage(
                                "Warning",
                                message
                            )
                        }
                    }
            }
        }
    }

    /*
    Handle Step Recycler view event
    */
    private var position: Int = -2
    /**
     * Stored together with position because the image picker result arrives later without either
     * value.
     */
    private var itemId: Int = 0
    override fun onItemClicked(position: Int, itemId: Int) {
        this.itemId = itemId
        this.position = position
        when (itemId) {
            R.id.step_ctx_menu_add_img -> showImageChooser()
            R.id.step_ctx_menu_remove_img -> {
                if (requireContext().isInternetAvailable()) {
                    // Deletes the Storage object with the same name scheme the upload uses, only
                    // when online and without waiting for the result; the row's image is cleared
                    // in either case.
                    storageReference.child("${recipeId}_step${position}").delete()
                }
                adapterStep?.removeImage(position)
            }
        }

    }

    /*
        OnActivity result get the image from gallery and camera
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode is checked, so camera and gallery results are handled the same way.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val fileUri = ImagePicker.getFile(data)
                val filePath = ImagePicker.getFilePath(data)
                val imgUri = data?.data
                // The URI string goes into the row remembered by onItemClicked; uploadMultipleFile
                // later reads it back with Uri.parse.
                adapterStep?.setImageFile(
                    position,
                    imgUri.toString()
                )
            }
            ImagePicker.RESULT_ERROR -> {
                context?.showMessage(
                    "Warning",
                    ImagePicker.getError(data)
                )
            }
            else -> {
                // Any other result code, such as a cancelled picker, ends up here.
                context?.showMessage("Warning", "Task Cancelled")
            }
        }
    }

    /*
   Show Bottom dialog
    */
    private val OPEN_CAMERA = 234
    /**
     * These request codes are passed to start and come back in onActivityResult.
     */
    private val OPEN_GALLERY = 235
    /**
     * Both options crop to 16:9, compress to about 256 KB, and cap the size at 512x288, which is
     * itself 16:9 (512/288 = 16/9).
     */
    private fun showImageChooser() {
        val dialogSheet = DialogSheet(context)
        dialogSheet.setView(R.layout.image_chooser)
        val camera = dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.open_camera)
        val gallery = dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.open_gallery)
        camera.setOnClickListener {
            dialogSheet.dismiss()

            ImagePicker.with(this)
                .cameraOnly()  //Camera only
                .crop(16f, 9f)
                .compress(256)
                .maxResultSize(512, 288)  // Final image resolution
                .start(OPEN_CAMERA)
        }
        gallery.setOnClickListener {

            dialogSheet.dismiss()
            ImagePicker.with(this)
                .galleryOnly()  //Gallery only
                .crop(16f, 9f)
                .compress(256)
                .maxResultSize(512, 288)  // Final image resolution
                .start(OPEN_GALLERY)
        }
        dialogSheet.show()
    }


    /*
    Call when user press on back button
     */
    private fun showOnBackPressed() {
        // NO only closes the sheet, while YES navigates to nav_home without saving the steps
        // entered here.
        val sheet = DialogSheet(requireContext())
        sheet.setTitle("Warning")
            .setMessage("Are you sure you want to cancel this process?")
            .setColoredNavigationBar(true)
            .setTitleTextSize(20)
            .setCancelable(false)
            .setPositiveButton("NO", true) {
                sheet.dismiss()
            }
            .setNegativeButton("YES", true) {
                findNavController().navigate(R.id.nav_home)
            }
            .setButtonsColorRes(R.color.color_primary)
        sheet.show()
    }

    /*
       After complete the upload show the message Dialog
     */
    fun showUploadDone() {
        // Reached only once every step write has succeeded, and since the sheet cannot be
        // cancelled, OK is the only way on to nav_home.
        val dialogSheet = DialogSheet(requireContext())
        dialogSheet.setTitle("Upload Complete")
            .setMessage("Thanks for your contribution. The recipe will be publish soon after review by admin")
            .setColoredNavigationBar(true)
            .setTitleTextSize(20)
            .setCancelable(false)
            .setPositiveButton("OK", true) {
                dialogSheet.dismiss()
                findNavController().navigate(R.id.nav_home)  // Navigate to home page
            }
            .setButtonsColorRes(R.color.color_primary)
        dialogSheet.show()
    }


    /*
    This method can be used to form validation
    @return true if form is correct otherwise false
    */
    private var steps: ArrayList<Step> = ArrayList()
    /**
     * Only the last row is checked, and one trailing blank row is dropped when more exist.
     * ["Boil", ""] becomes ["Boil"] and passes, ["Boil", "", ""] fails because the new last row is
     * still empty, and [""] fails. Blank rows in the middle pass.
     */
    private fun validateForm(): Boolean {
        var valid = true
        // Check if there is empty step
        steps = adapterStep?.step!!
        // isEmpty is true only for null or "", so a description of spaces counts as filled in.
        if (TextUtils.isEmpty(steps.last().description)) {
            if (steps.size > 1) {
                steps.removeAt(steps.lastIndex)
                if (TextUtils.isEmpty(steps.last().description)) {
                    valid = false
                }
            } else {
                valid = false
            }
        }
        return valid
    }


    /*
    Static variable
     */
    companion object {
        @JvmStatic
        private val TAG = StepFragment::class.simpleName

        /**
         * Sets no arguments, so recipeId stays null unless arguments are supplied some other way.
         */
        fun newInstance() = StepFragment()
    }

}
