package com.welranor.myneoapp.startup

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.R
import com.welranor.myneoapp.signupsignin.LogInActivity
import com.welranor.myneoapp.signupsignin.SignUpActivity

/**
 * The logged-out entry: opens sign in or sign up. Both screens come back here on back or close,
 * so this one steps aside when it opens them.
 */
class FirstScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_screen)

        findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            startActivity(Intent(this, LogInActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.buttonSignUp).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
            finish()
        }
    }
}
