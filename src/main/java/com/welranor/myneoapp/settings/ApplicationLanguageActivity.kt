/*
 * Lets the user pick the app language from eight radio buttons. After confirmation it saves a
 * two-letter code through SessionManager and relaunches SplashScreenActivity in a fresh task.
 * initMandatory must run first: it creates the session and dialog, works out the current language
 * and sets the layout that initRadio and initListener look up. initRadio preselects the button for
 * that language, and each row forwards taps to its button. Apply reads the radio group's checked
 * id only once the user confirms.
 */
package com.welranor.myneoapp.settings

import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.R
import com.welranor.myneoapp.startup.SplashScreenActivity
import com.welranor.myneoapp.util.ConfirmationDialog
import com.welranor.myneoapp.util.SessionManager

import java.util.Locale

class ApplicationLanguageActivity: AppCompatActivity() {
    lateinit var m_session: SessionManager
    lateinit var confirmationDialog: ConfirmationDialog
    /**
     * Two-letter language code used only to preselect a button; initRadio compares it in upper
     * case.
     */
    lateinit var deviceLang: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initRadio()
        initListener()
    }

    fun initMandatory(){
        m_session = SessionManager(this)
        confirmationDialog = ConfirmationDialog(this)
        // The saved app language, or else the device's system locale. The locales list exists from
        // API 24; older versions have a single locale field.
        deviceLang = m_session.appLanguage.ifEmpty { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales[0].language else Resources.getSystem().configuration.locale.language }
        // Set after the fields but before initRadio, whose findViewById calls need this layout.
        setContentView(R.layout.activity_app_language)
    }

    fun initRadio(){
        // A language outside these eight, say "fr", matches no branch, and no button is checked
        // here.
        when(deviceLang.uppercase(Locale.getDefault())){
            "EN" -> findViewById<RadioButton>(R.id.radioButtonEnglish).isChecked = true
            "ES" -> findViewById<RadioButton>(R.id.radioButtonSpain).isChecked = true
            "IN" -> findViewById<RadioButton>(R.id.radioButtonIndonesia).isChecked = true
            "JA" -> findViewById<RadioButton>(R.id.radioButtonJapanese).isChecked = true
            "KO" -> findViewById<RadioButton>(R.id.radioButtonKorean).isChecked = true
            "PT" -> findViewById<RadioButton>(R.id.radioButtonPortuguese).isChecked = true
            "TH" -> findViewById<RadioButton>(R.id.radioButtonThai).isChecked = true
            "ZH" -> findViewById<RadioButton>(R.id.radioButtonChinese).isChecked = true
        }
    }

    fun initListener(){
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        // Each row is a tap target for its radio button, so tapping the label also selects it.
        findViewById<LinearLayout>(R.id.buttonEnglish).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonEnglish).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonIndonesia).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonIndonesia).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonEspanol).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonSpain).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonKorean).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonKorean).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonChinese).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonChinese).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonThai).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonThai).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonPortuguese).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonPortuguese).isChecked = true }
        findViewById<LinearLayout>(R.id.buttonJapanese).setOnClickListener { findViewById<RadioButton>(R.id.radioButtonJapanese).isChecked = true }
        findViewById<Button>(R.id.buttonApply).setOnClickListener {
            val title = resources.getString(R.string.information)
            val message = resources.getString(R.string.are_you_sure_to_change_language)
            // The first lambda saves the choice and restarts; the second only closes the dialog,
            // leaving the language unchanged.
            confirmationDialog.show(title, message, {
                val checkedId = findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId
                // The when compares checkedId to each button's id at runtime. If nothing is
                // checked the group returns -1, so no branch saves a language, yet the restart
                // below still runs.
                when (checkedId) {
                    // These codes must match the ones initRadio tests, or the saved language would
                    // preselect no button next time.
                    findViewById<RadioButton>(R.id.radioButtonEnglish).id -> m_session.setAppLanguage("EN")
                    findViewById<RadioButton>(R.id.radioButtonIndonesia).id -> m_session.setAppLanguage("IN")
                    findViewById<RadioButton>(R.id.radioButtonSpain).id -> m_session.setAppLanguage("ES")
                    findViewById<RadioButton>(R.id.radioButtonKorean).id -> m_session.setAppLanguage("KO")
                    findViewById<RadioButton>(R.id.radioButtonChinese).id -> m_session.setAppLanguage("ZH")
                    findViewById<RadioButton>(R.id.radioButtonThai).id -> m_session.setAppLanguage("TH")
                    findViewById<RadioButton>(R.id.radioButtonPortuguese).id -> m_session.setAppLanguage("PT")
                    findViewById<RadioButton>(R.id.radioButtonJapanese).id -> m_session.setAppLanguage("JA")
                }
                val intent = Intent(this, SplashScreenActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes every activity in the current task, so the
                // splash screen starts a fresh task with no back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }, {
                confirmationDialog.dismiss()
            })
        }
    }
}
