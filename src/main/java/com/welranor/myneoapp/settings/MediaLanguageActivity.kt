/*
 * Shows nine on/off switches for media languages, each seeded from the matching SessionManager
 * flag, and writes all nine back in a single setMediaLanguage call when Apply is pressed. onCreate
 * runs initMandatory, initContent and initListener in that order. Toggling a switch changes only
 * the view until Apply is pressed, and Back closes the screen without saving.
 */
package com.welranor.myneoapp.settings

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.SessionManager

class MediaLanguageActivity : AppCompatActivity() {
    /**
     * Assigned in initMandatory; any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_session: SessionManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the session and the layout must exist before initContent reads the flags
        // and looks up the switches.
        initMandatory()
        initContent()
        initListener()
    }

    fun initMandatory(){
        m_session = SessionManager(this)
        // The layout must be set before any findViewById call, or the lookups find no views.
        setContentView(R.layout.activity_media_language)
    }

    fun initContent(){
        // The switches have no change listeners, so their state is read again from the views only
        // when Apply is pressed.
        findViewById<SwitchCompat>(R.id.switchEnglish).isChecked = m_session.isMediaLanguageEnglish
        findViewById<SwitchCompat>(R.id.switchChinese).isChecked = m_session.isMediaLanguageChinese
        findViewById<SwitchCompat>(R.id.switchSpanish).isChecked = m_session.isMediaLanguageSpanish
        findViewById<SwitchCompat>(R.id.switchTurkish).isChecked = m_session.isMediaLanguageTurkish
        findViewById<SwitchCompat>(R.id.switchPortuguese).isChecked = m_session.isMediaLanguagePotuguese
        findViewById<SwitchCompat>(R.id.switchJapanese).isChecked = m_session.isMediaLanguageJapanese
        findViewById<SwitchCompat>(R.id.switchIndonesia).isChecked = m_session.isMediaLanguageIndonesia
        findViewById<SwitchCompat>(R.id.switchChechRepublic).isChecked = m_session.isMediaLanguageChechRepublic
        findViewById<SwitchCompat>(R.id.switchItalian).isChecked = m_session.isMediaLanguageItalian
    }

    fun initListener(){
        findViewById<Button>(R.id.buttonApply).setOnClickListener {
            // The values are passed by position, so this list must stay in the same order as
            // setMediaLanguage's Boolean parameters, English first and Italian last.
            m_session.setMediaLanguage(
                findViewById<SwitchCompat>(R.id.switchEnglish).isChecked,
                findViewById<SwitchCompat>(R.id.switchChinese).isChecked,
                findViewById<SwitchCompat>(R.id.switchSpanish).isChecked,
                findViewById<SwitchCompat>(R.id.switchTurkish).isChecked,
                findViewById<SwitchCompat>(R.id.switchPortuguese).isChecked,
                findViewById<SwitchCompat>(R.id.switchJapanese).isChecked,
                findViewById<SwitchCompat>(R.id.switchIndonesia).isChecked,
                findViewById<SwitchCompat>(R.id.switchChechRepublic).isChecked,
                findViewById<SwitchCompat>(R.id.switchItalian).isChecked)
            finish()
        }
        // Closes the screen without calling setMediaLanguage, so any toggles made here are
        // dropped.
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }


    }
}
