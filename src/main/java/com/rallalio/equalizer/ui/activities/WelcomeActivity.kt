/*
 * Forwards straight to MainActivity and finishes at once, so it never shows a screen of its own
 * and Back from MainActivity skips it.
 */
package com.rallalio.equalizer.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The launcher entry named in the premium SDK's configuration; it leads to the main screen. */
class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
