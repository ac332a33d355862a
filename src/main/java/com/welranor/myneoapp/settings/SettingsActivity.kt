/*
 * Settings menu screen that wires up four buttons. Back closes it, About and Application Language
 * open their own activities, and Contact fills in the shared GlobalVar title and URL before
 * opening WebViewActivity. FLAG_ACTIVITY_SINGLE_TOP stops a second copy of the target from being
 * created when that target is already on top of the task.
 */
package com.welranor.myneoapp.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.util.GlobalVar

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initListener()
    }

    fun initListener(){

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.buttonAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        findViewById<Button>(R.id.buttonContact).setOnClickListener {
            // The title and URL are passed through shared GlobalVar fields, not Intent extras, so
            // they are assigned before startActivity and overwrite any earlier values.
            GlobalVar.WEBVIEW_TITLE = resources.getString(R.string.contact)
            GlobalVar.URL_NOW = "https://app.example/contact-us"
            startActivity(Intent(this, WebViewActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        findViewById<Button>(R.id.buttonApplicationLanguage).setOnClickListener {
            startActivity(Intent(this, ApplicationLanguageActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        
    }
}
