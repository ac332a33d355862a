/*
 * Shows the profile held in UserProfile on two tabs, lets the user edit name, gender, birth date
 * and phone, and sends those fields as a JSON string through NetworkManager.postEditProfile. It
 * also lets the user replace the avatar with an image from the camera or the SD card picker.
 * onCreate must run initMandatory before initLayout and initListener: setContentView happens
 * there, and the later steps look up views and attach to the date picker that initLayout builds.
 * The four listener objects handed to NetworkManager all drive the shared LoadingDialog and
 * MessageToast and repaint views on the UI thread. onActivityResult fills the bitmap and file
 * fields, and the avatar success callback reads them back.
 */
package com.welranor.myneoapp.profile

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.changepassword.ChangePasswordActivity
import com.welranor.myneoapp.listener.CountriesListener
import com.welranor.myneoapp.listener.EditProfileListener
import com.welranor.myneoapp.listener.UpdateAvatarListener
import com.welranor.myneoapp.listener.UserProfileListener
import com.welranor.myneoapp.model.Country
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.util.AppUtil
import com.welranor.myneoapp.util.ImagePickerUtil
import com.welranor.myneoapp.util.InputDialog
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ProfileActivity : AppCompatActivity() {

    lateinit var tabInfo: TabHost.TabSpec
    lateinit var tabPackage: TabHost.TabSpec

    lateinit var textViewInfoTitle: TextView
    lateinit var textViewPackageTitle: TextView

    lateinit var datePickerDialog: DatePickerDialog
    lateinit var loadingDialog: LoadingDialog
    lateinit var inputDialog: InputDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    lateinit var m_session: SessionManager
    lateinit var imagePickerUtil: ImagePickerUtil
    /**
     * Guards the birth date field against opening the picker a second time while it is showing;
     * the dialog's dismiss listener clears it.
     */
    var isClicked = false

    lateinit var imageViewProfilePic: ImageView
    lateinit var dateFormat : SimpleDateFormat
    /**
     * One calendar shared by initDatePicker, the birth date click handler and the picker callback,
     * so it holds whichever date was set last.
     */
    var calendar = Calendar.getInstance()

    private val storagePermission = READ_EXTERNAL_STORAGE
    private val cameraPermission = CAMERA
    /**
     * These two codes serve both the runtime permission requests and the AppSettingsDialog, and
     * onActivityResult matches on them to retry the matching picker.
     */
    private val cameraPermCode = 123
    private val storagePermCode = 456
    /**
     * Both are assigned only after an image is picked, and the avatar success callback reads them,
     * so an upload must follow a pick.
     */
    lateinit var bitmap : Bitmap
    lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initLayout()
        initListener()
        // The profile request is made last, after all views and listeners exist; the views keep
        // their layout values until the profile success callback runs initContent.
        networkManager.getUserProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        Log.d("profileActivity", "onActivityResult: $requestCode - $resultCode - $resultData")
        // Only a result that carries an intent is handled as a picked image; with no intent the
        // permission retry branch runs.
        if (resultData != null) {
            when (requestCode) {
                // REQUEST_SD_CARD delivers a content URI, so the full image is decoded from the
                // stream; any other code reads the "data" extra bitmap.
                ImagePickerUtil.REQUEST_SD_CARD -> {
                    val selectedImage = resultData.data
                    bitmap = contentResolver.openInputStream(selectedImage!!).use { BitmapFactory.decodeStream(it) }
                }
                else -> {
                    bitmap = resultData.extras?.get("data") as Bitmap
                }
            }

            // The local file shadows the field. The field is assigned only when the user presses
            // OK, so cancelling leaves the earlier value in place.
            val file = AppUtil.toFile(this, bitmap)
            if (file != null) {
                AlertDialog.Builder(this)
                    .setTitle("Are you sure?")
                    .setMessage("This photo will be displayed on your future English Certificates and you will not be able to change it")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        this.file = file
                        // The upload starts only after explicit confirmation, and the dialog is
                        // not cancelable, so the user must choose one of the two buttons.
                        networkManager.updateAvatar(this.file)
                    }
                    .setNegativeButton("CANCEL") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()
            } else {
                runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        "Unable To Update Profile Picture",
                        MessageToast.ALERT, MessageToast.LONG
                    )
                )
            }

        } else {
            // Returning from AppSettingsDialog uses the request code given to it in
            // showImageSourceChooserDialog, so 123 retries the camera and 456 retries the storage
            // picker, once settings has granted the permission (settings returns no result).
            when (requestCode) {
                cameraPermCode -> if (EasyPermissions.hasPermissions(this, cameraPermission)) imagePickerUtil.startCameraPickerActivity()
                storagePermCode -> if (EasyPermissions.hasPermissions(this, storagePermission)) imagePickerUtil.startSDCardPickerActivity()
            }
        }
        // The superclass call comes after the image or retry has been handled.
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant result to EasyPermissions so it can process the requests made through it
        // in showImageSourceChooserDialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun initMandatory(){
        imagePickerUtil = ImagePickerUtil.getInstance(this, null)
        inputDialog = InputDialog(this)
        m_session = SessionManager(this)
        // The listeners are built here before loadingDialog and messageToast are assigned below.
        // This works because their methods read those fields only when they are called.
        networkManager = NetworkManager(this, getEditProfileListener(), getUpdateAvatarListener(), getUserProfileListener(), getDialCodesListener())
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The layout is set here so every findViewById in initLayout and initListener finds its
        // view.
        setContentView(R.layout.activity_profile)
    }

    fun initLayout(){
        imageViewProfilePic = findViewById(R.id.imageViewProfilePic)
        // Each tab indicator is a TextView inflated without a parent and given its title. The left
        // and right border selectors style the two ends of the tab row.
        textViewInfoTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewInfoTitle.text = "Info"
        textViewInfoTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_blue_left)
        textViewPackageTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewPackageTitle.text = "Package"
        textViewPackageTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_blue_right)

        // setup must be called on a TabHost found by id before any tab is added to it.
        findViewById<TabHost>(R.id.tabHost).setup()
        tabInfo = findViewById<TabHost>(R.id.tabHost).newTabSpec("Info")
            .setIndicator(textViewInfoTitle)
            .setContent(R.id.layoutInfo)
        tabPackage = findViewById<TabHost>(R.id.tabHost).newTabSpec("Package")
            .setIndicator(textViewPackageTitle)
            .setContent(R.id.layoutPackage)

        findViewById<TabHost>(R.id.tabHost).addTab(tabInfo)
        findViewById<TabHost>(R.id.tabHost).addTab(tabPackage)

        // The date picker is built here, so initListener can attach its dismiss listener
        // afterwards.
        initDatePicker()
    }

    fun initContent() {

        Glide.with(this)
            .load(UserProfile.avatar)
            .into(imageViewProfilePic)

        findViewById<TextView>(R.id.textViewName).text = UserProfile.name
        // Maps the English value stored in UserProfile to the localized label. For example, a
        // gender equal to male_in_english_locale shows R.string.male. Any other value leaves the
        // field empty. getBodyParam does the reverse mapping.
        var gender = ""
        if (resources.getString(R.string.male_in_english_locale) == UserProfile.gender)
            gender = resources.getString(R.string.male)
        else
            if (resources.getString(R.string.female_in_english_locale) == UserProfile.gender)
                gender = resources.getString(R.string.female)

        // INVISIBLE rather than GONE keeps the camera icon's space in the layout when avatar
        // editing is off.
        if (UserProfile.editables_avatars)
            findViewById<ImageView>(R.id.ic_camera).visibility = View.VISIBLE
        else
            findViewById<ImageView>(R.id.ic_camera).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textViewEmail).text = UserProfile.email
        // A disabled name field does not fire its click listener, so the edit dialog cannot open
        // when the name is not editable.
        findViewById<TextView>(R.id.textViewNameEditable).isEnabled = UserProfile.editables_name
        findViewById<TextView>(R.id.textViewNameEditable).text = UserProfile.name
        findViewById<TextView>(R.id.textViewGender).text = gender
        findViewById<TextView>(R.id.textViewDOB).text = UserProfile.dob
        findViewById<TextView>(R.id.textViewCountry).text = UserProfile.country
        findViewById<TextView>(R.id.textViewCity).text = UserProfile.city
        // Shown as "dial_code - phone". getBodyParam does not read this text back; it sends the
        // UserProfile values instead.
        findViewById<TextView>(R.id.textVIewPhoneNumber).text = "${UserProfile.dial_code} - ${UserProfile.phone}"
        findViewById<TextView>(R.id.textViewPlacement).text = UserProfile.placement_result
        findViewById<TextView>(R.id.textViewCurrentLevel).text = UserProfile.certification_level


        findViewById<TextView>(R.id.textViewGoal).text = UserProfile.goal_level
        findViewById<TextView>(R.id.textViewStartingDate).text = UserProfile.starting_date
        findViewById<TextView>(R.id.textViewDurationAndGraduationDate).text = UserProfile.duration_and_graduation_date
        findViewById<TextView>(R.id.textViewPackage).text = UserProfile.userPackage
        findViewById<TextView>(R.id.textViewPaymentMethod).text = UserProfile.payment_method
    }

    private fun initDatePicker() {
        // yyyy-MM-dd matches both the string the picker callback builds and the text that the
        // click handler parses back.
        dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // The shared calendar is moved back five years first, so latestBirthDate holds the instant
        // five years before now. That is used as the latest selectable birth date.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 5)
        // latestBirthDate is in epoch milliseconds, the unit DatePicker.maxDate expects.
        val latestBirthDate = calendar.time.time
        try {
            // If the stored birth date does not parse, the calendar stays five years back and the
            // picker opens on that date.
            calendar.time = dateFormat.parse(UserProfile.dob)
        } catch (e : ParseException) {
            Log.d("TEST", "Invalid Date")
        }
        datePickerDialog = DatePickerDialog(this, R.style.DatePickerThemeDialog,
            { _, year, month, day ->
                calendar.set(year, month, day)
                var date = "$year-"
                // month is zero-based, so one is added before padding. For example, year 1990,
                // month 2 and day 7 give "1990-03-07".
                date = if (month+1 < 10) "${date}0${month + 1}-"
                else "$date${month + 1}-"
                date =  if (day < 10) "${date}0$day"
                else "$date$day"
                findViewById<TextView>(R.id.textViewDOB).text = date
            }, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH))

        // Dates later than five years before now cannot be chosen.
        datePickerDialog.datePicker.maxDate = latestBirthDate
        // A transparent window background lets the dialog theme's own shape show.
        datePickerDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        datePickerDialog.setTitle("Date Of Birth")
    }

    fun initListener(){

        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // Saving sends the values currently shown in the views, not the values stored in
            // UserProfile.
            networkManager.postEditProfile(getBodyParam())
        }

        findViewById<TextView>(R.id.textViewChangePassword).setOnClickListener {
            startActivity(
                Intent(this, ChangePasswordActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        findViewById<TextView>(R.id.textViewNameEditable).setOnClickListener {
            inputDialog.show(InputDialog.TYPE_GENERAL, "Edit Name", findViewById<TextView>(R.id.textViewNameEditable))
        }

        findViewById<TextView>(R.id.textVIewPhoneNumber).setOnClickListener {
            // Tapping the phone number first fetches the dial codes. The phone dialog opens only
            // in onGetCountriesSuccess, once the country list is available.
            networkManager.getDialCodeList()
        }

        findViewById<TextView>(R.id.textViewGender).setOnClickListener {
            inputDialog.show(InputDialog.TYPE_OPTION, "Edit Gender", findViewById<TextView>(R.id.textViewGender))
        }

        findViewById<TextView>(R.id.textViewDOB).setOnClickListener{
            if (!isClicked) {
                isClicked = true
                try {
                    // The text is parsed again on each open, so the picker starts at the date now
                    // shown. That includes an earlier pick and a birth date loaded after
                    // initDatePicker ran. If the text does not parse, the last calendar value is
                    // kept.
                    calendar.time = dateFormat.parse(findViewById<TextView>(R.id.textViewDOB).text.toString())
                } catch (e : ParseException) {
                    Log.d("TEST", "Invalid Date")
                }
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                datePickerDialog.show()
            }
        }
        // This needs datePickerDialog, which exists only because initLayout ran before
        // initListener.
        datePickerDialog.setOnDismissListener{
            isClicked = false
        }

        findViewById<CardView>(R.id.cardView).setOnClickListener {
            // When avatars are not editable, a tap on the card does nothing.
            if (UserProfile.editables_avatars) {
                showImageSourceChooserDialog()
            }
        }
    }

    private fun getBodyParam(): String {
        val jsonBody = JSONObject()
        var genderBody = ""
        // Converts the localized label back to the English value. A label that matches neither
        // string sends an empty gender.
        if (resources.getString(R.string.male) == findViewById<TextView>(R.id.textViewGender).text)
            genderBody = resources.getString(R.string.male_in_english_locale)
        else
            if (resources.getString(R.string.female) == findViewById<TextView>(R.id.textViewGender).text)
                genderBody = resources.getString(R.string.female_in_english_locale)

        try {
            jsonBody.put("dob", findViewById<TextView>(R.id.textViewDOB).text)
            // The name is included only when the edited text differs from UserProfile.name.
            if (UserProfile.name != findViewById<TextView>(R.id.textViewNameEditable).text) {
                jsonBody.put("name", findViewById<TextView>(R.id.textViewNameEditable).text)
            }
            jsonBody.put("gender", genderBody)
            jsonBody.put("country", findViewById<TextView>(R.id.textViewCountry).text)
            jsonBody.put("city", findViewById<TextView>(R.id.textViewCity).text)
            // Phone and dial code come from UserProfile rather than from the phone text view.
            jsonBody.put("phone", UserProfile.phone)
            jsonBody.put("dial_code", UserProfile.dial_code)
        } catch (e: JSONException) {
            e.message?.let { Log.d("JSON ERROR", it) }
        }

        return jsonBody.toString().trim()
    }

    private fun showImageSourceChooserDialog() {
        val options = arrayOf("From Camera", "From SD Card")
        val adapter = ArrayAdapter(this, android.R.layout.select_dialog_item, options)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Image")
        // which is the index into options, so 0 is the camera and 1 is the SD card.
        builder.setAdapter(adapter) { dialog, which ->
            when (which) {
                0 -> {
                    if (EasyPermissions.hasPermissions(this, cameraPermission)) {
                        imagePickerUtil.startCameraPickerActivity()
                    } else {
                        // If EasyPermissions reports an earlier denial, the user is sent to app
                        // settings with the same request code. onActivityResult then retries the
                        // camera once the permission is granted. Otherwise a runtime request is
                        // made with the camera rationale.
                        if (EasyPermissions.somePermissionDenied(this, cameraPermission)) {
                            AppSettingsDialog.Builder(this)
                                .setRequestCode(cameraPermCode)
                                .build()
                                .show()
                        } else {
                            EasyPermissions.requestPermissions(
                                this,
                                getString(R.string.rationale_camera_app),
                                cameraPermCode,
                                cameraPermission
                            )
                        }
                    }

                }
                1 -> {
                    if (EasyPermissions.hasPermissions(this, storagePermission)) {
                        imagePickerUtil.startSDCardPickerActivity()
                    } else {
                        // Same flow as the camera branch, but with the storage permission, the
                        // storage rationale and storagePermCode.
                        if (EasyPermissions.somePermissionDenied(this, storagePermission)) {
                            AppSettingsDialog.Builder(this)
                                .setRequestCode(storagePermCode)
                                .build()
                                .show()
                        } else {
                            EasyPermissions.requestPermissions(
                                this,
                                getString(R.string.rationale_storage_app),
                                storagePermCode,
                                storagePermission
                            )
                        }
                    }

                }
            }
        }
        builder.show()
    }

    private fun getEditProfileListener() : EditProfileListener {
        return object : EditProfileListener {
            override fun onEditProfileStart() {
                loadingDialog.show()
            }

            override fun onEditProfileFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread ( messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG) )
            }

            override fun onEditProfileSuccess() {
                loadingDialog.dismiss()
                // The field is replaced with a newly built toast so that later calls reuse it. A
                // success toast that is already showing is cancelled first.
                messageToast = try {
                    if (messageToast.view!!.isShown) {
                        messageToast.cancel()
                    }
                    messageToast.buildToast("Profile Update Success", MessageToast.SUCCESS, MessageToast.LONG)
                } catch (e : Exception) { // view is null, never init toast
                    messageToast.buildToast("Profile Update Success", MessageToast.SUCCESS, MessageToast.LONG)
                }
                runOnUiThread {
                    messageToast.show()
                    // After a successful save, the header name is copied from the editable field,
                    // since UserProfile itself is not updated here.
                    findViewById<TextView>(R.id.textViewName).text = findViewById<TextView>(R.id.textViewNameEditable).text
                }
            }

        }
    }

    private fun getUpdateAvatarListener() : UpdateAvatarListener {
        return object : UpdateAvatarListener {
            override fun onStart() {
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread ( messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG) )
            }

            override fun onSuccess() {
                loadingDialog.dismiss()
                runOnUiThread ( messageToast.getMessageToastRunnable("Profil Picture Updated", MessageToast.SUCCESS, MessageToast.LONG ) )
                // The picked bitmap is shown directly rather than reloaded from the server, and
                // its file path is stored in UserProfile.avatar_cache.
                runOnUiThread { imageViewProfilePic.setImageBitmap(bitmap) }
                UserProfile.avatar_cache = file.path
            }

        }
    }

    private fun getUserProfileListener() : UserProfileListener {
        return object : UserProfileListener {
            override fun onGetUserProfileStart() {
                loadingDialog.show()
            }

            override fun onGetUserProfileFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread( messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG )  )
            }

            override fun onGetUserProfileSuccess() {
                loadingDialog.dismiss()
                // initContent reads from UserProfile and writes to views, so it runs on the UI
                // thread.
                runOnUiThread { initContent() }
            }

        }
    }
    private fun getDialCodesListener() : CountriesListener {
        return object : CountriesListener {
            override fun onGetCountriesStart() {
                loadingDialog.show()
            }

            override fun onGetCountriesFailure(message: String) {
                loadingDialog.dismiss()
                runOnUiThread ( messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.LONG ) )
            }

            override fun onGetCountriesSuccess(countries: ArrayList<Country>) {
                loadingDialog.dismiss()
                runOnUiThread {
                    val textViewPhoneNumber = findViewById<TextView>(R.id.textVIewPhoneNumber)
                    // The fetched countries are passed to the number dialog, which edits the phone
                    // text view.
                    inputDialog.show(InputDialog.TYPE_NUMBER, "Edit Phone Number", textViewPhoneNumber, countries )
                }
            }

        }
    }

}
