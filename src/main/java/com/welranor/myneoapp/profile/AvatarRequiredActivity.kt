/*
 * Runs one step of a required-profile sequence: the user sets an avatar, and the flow then moves
 * on to the next step. Tapping the browse area opens a camera-or-storage chooser, which asks for
 * the permission and then opens the matching picker. The chosen image is shown circle-cropped,
 * stored in `file` and enables upload. A successful upload, or a skip or exit, asks the server for
 * the requirement list. Using `stepIndex`, the flow then opens the password step or finishes the
 * login and opens the main or walkthrough screen.
 */
package com.welranor.myneoapp.profile

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welranor.myneoapp.MainActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.changepassword.ChangePasswordRequiredActivity
import com.welranor.myneoapp.listener.ChangeAvatarRequiredListener
import com.welranor.myneoapp.listener.CheckRequiredProfileListener
import com.welranor.myneoapp.model.ProfileRequirement
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.ImagePickerUtil
import com.welranor.myneoapp.util.InputDialog
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import com.welranor.myneoapp.walkthrough.WalkthroughActivity
import java.io.File
import java.util.ArrayList

class AvatarRequiredActivity : AppCompatActivity() {
    private lateinit var imagePickerUtil: ImagePickerUtil
    private lateinit var inputDialog: InputDialog
    private lateinit var networkManager: NetworkManager
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var sessionManager: SessionManager
    private lateinit var messageToast: MessageToast
    private lateinit var dialogBuilder: AlertDialog.Builder
    private lateinit var stepAction: String
    /**
     * Position of this step in the server's requirement list, taken from the intent; it is 0 when
     * the extra is absent.
     */
    private var stepIndex = 0
    /**
     * Stays null until a picker returns an image; uploadAvatar sends nothing while it is null.
     */
    private var file: File? = null

    /**
     * GetContent gives a null Uri when the user cancels, so uri?.run skips the preview and leaves
     * `file` unchanged. Inside run, `this` is the Uri, so Glide loads the Uri itself.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.run {
            Glide.with(this@AvatarRequiredActivity)
                .load(this)
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<ImageView>(R.id.image_view_avatar))

            // Decodes the full-size bitmap from the content resolver and passes it to
            // AppUtil.toFile; the result becomes the upload source.
            file = AppUtil.toFile(this@AvatarRequiredActivity,
                MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    uri
                ))

            imageLoaded()
        }
    }

    /**
     * TakePicturePreview returns a small in-memory Bitmap, or null on cancel, so the camera path
     * uploads that preview image rather than a full photo.
     */
    private val takeImage = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        bitmap?.run {
            Glide.with(this@AvatarRequiredActivity)
                .load(this)
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<ImageView>(R.id.image_view_avatar))

            file = AppUtil.toFile(this@AvatarRequiredActivity, this)

            imageLoaded()
        }
    }

    /**
     * A denied permission does nothing and shows no message; the user can only pick again from the
     * chooser.
     */
    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted)
            // TakePicturePreview takes no input, so null is passed.
            takeImage.launch(null)
    }

    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted)
            pickImage.launch("image/*")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_required)

        init()
        setClickListener()
    }

    private fun init() {
        imagePickerUtil = ImagePickerUtil.getInstance(this, null)
        inputDialog = InputDialog(this)
        sessionManager = SessionManager(this)
        networkManager = NetworkManager(this)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        dialogBuilder = AlertDialog.Builder(this@AvatarRequiredActivity)

        // A missing "action" extra becomes an empty string, which counts as mandatory: the exit
        // and skip buttons stay hidden.
        stepAction = intent.getStringExtra("action") ?: ""
        stepIndex = intent.getIntExtra("stepIndex", 0)

        // Only the exact value "optional" shows the exit and skip buttons; both run the same
        // requirement check.
        if (stepAction == "optional") {
            findViewById<ImageView>(R.id.button_exit).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_skip).visibility = View.VISIBLE
        }
    }

    private fun setClickListener() {
        findViewById<ConstraintLayout>(R.id.layout_browse).setOnClickListener {
            showImageSourceChooserDialog()
        }

        findViewById<ImageView>(R.id.button_exit).setOnClickListener {
            checkProfileRequirement()
        }

        findViewById<Button>(R.id.button_skip).setOnClickListener {
            checkProfileRequirement()
        }

        findViewById<Button>(R.id.button_upload).setOnClickListener { uploadAvatar() }
    }

    private fun uploadAvatar() {
        // With no image chosen, a short alert toast is shown instead of a network call.
        file?.run {
            networkManager.changeAvatarRequired(this, changeAvatarRequiredListener())
        } ?: run {
            runOnUiThread(
                messageToast.getMessageToastRunnable(
                    "Image not valid",
                    MessageToast.ALERT,
                    MessageToast.SHORT
                )
            )
        }
    }

    /**
     * Runs only after `file` has been set, so the upload button is never enabled without an image.
     */
    private fun imageLoaded(){
        findViewById<Button>(R.id.button_upload).isEnabled = true
        findViewById<TextView>(R.id.text_browse).text = "Edit"
    }

    private fun showImageSourceChooserDialog() {
        val options = arrayOf("From Camera", "From SD Card")
        val adapter = ArrayAdapter(this, android.R.layout.select_dialog_item, options)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Image")
        // `which` follows the order of `options`: 0 is the camera and 1 is storage. Any other
        // index does nothing.
        builder.setAdapter(adapter) { _, which ->
            when (which) {
                0 -> {
                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                }
                1 -> {
                    requestStoragePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }
        builder.show()
    }

    private fun checkProfileRequirement() {
        // Move on to the next required profile step, once however often this runs
        stepIndex = intent.getIntExtra("stepIndex", 0) + 1

        // A new listener object is built for each request. Its callbacks read `stepIndex` when
        // they run, not when the request starts.
        networkManager.checkProfileRequirement(checkRequiredProfileListener())
    }

    private fun checkRequiredProfileListener() : CheckRequiredProfileListener = object :
        CheckRequiredProfileListener {
        override fun onCheckRequiredProfileStart() {
            if(!loadingDialog.isShowing){
                loadingDialog.show()
            }
        }

        override fun onCheckRequiredProfileSuccess(profileRequirementList: ArrayList<ProfileRequirement>) {
            if(loadingDialog.isShowing){
                loadingDialog.dismiss()
            }

            // The next step is used only if it exists. For example, with stepIndex 1 and three
            // requirements, entry 1 is checked. With a single requirement, stepIndex 1 is out of
            // range and the flow ends.
            if (profileRequirementList.size != 0 && stepIndex < profileRequirementList.size) {
                // "password" is the only step name that opens another step. Any other name ends
                // the sequence through goToNextActivity.
                if (profileRequirementList[stepIndex].stepName == "password") {
                    // Passes the step's action and this stepIndex on, so the password screen can
                    // continue counting from this position.
                    startActivity(
                        Intent(applicationContext, ChangePasswordRequiredActivity::class.java)
                            .putExtra("action", profileRequirementList[stepIndex].action)
                            .putExtra("stepIndex", stepIndex)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                } else {
                    goToNextActivity()
                }
            } else {
                goToNextActivity()
            }
        }

        override fun onCheckRequiredProfileFailed(errorMessage: String) {
            if(loadingDialog.isShowing){
                loadingDialog.dismiss()
            }

            // The shared dialogBuilder is reused, so each failure overwrites its message and
            // button before a new dialog is created. Try Again repeats only the request and does
            // not advance stepIndex again.
            val dialog = dialogBuilder
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton("Try Again") { dialog, _ ->
                    dialog.dismiss()
                    networkManager.checkProfileRequirement(checkRequiredProfileListener())
                }
                .create()

            // Not shown once the activity is finishing, which avoids showing a window for a
            // closing activity.
            if (!isFinishing && !dialog.isShowing) {
                dialog.show()
            }
        }

        override fun onCheckRequiredProfileSkipped() {
            if(loadingDialog.isShowing){
                loadingDialog.dismiss()
            }

            goToNextActivity()
        }
    }

    private fun changeAvatarRequiredListener(): ChangeAvatarRequiredListener = object :
        ChangeAvatarRequiredListener {
        override fun onChangeAvatarRequiredStart() {
            if(!loadingDialog.isShowing){
                loadingDialog.show()
            }
        }

        // The loading dialog is left open here. The following check sees it already showing and
        // dismisses it when its result arrives.
        override fun onChangeAvatarRequiredSuccess() {
            checkProfileRequirement()
        }

        override fun onChangeAvatarRequiredFailed(message: String) {
            if(loadingDialog.isShowing){
                loadingDialog.dismiss()
            }

            // The toast is skipped once the activity is finishing. runOnUiThread lets the callback
            // run on any thread.
            if (!isFinishing) {
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.SHORT
                    )
                )
            }
        }
    }

    private fun goToNextActivity() {
        // The session is marked as logged in before navigating, so leaving this flow by any path
        // completes the login.
        sessionManager.setIsLogin()

        // Users who have finished the walkthrough go to the main screen; all others see the
        // walkthrough first.
        if (sessionManager.getIsWalkthroughDone()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, WalkthroughActivity::class.java))
        }

        finish()
    }

    /**
     * The back button is ignored. The screen can only be left by uploading, skipping or exiting,
     * and each of these goes through the requirement check.
     */
    override fun onBackPressed() {}
}
