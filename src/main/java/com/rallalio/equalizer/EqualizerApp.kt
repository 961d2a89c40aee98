package com.rallalio.equalizer

import android.app.Application
import app.convert.EqualizerPrefs
import app.convert.PremiumHelperFacade

class EqualizerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        EqualizerPrefs.initialize(this)
        // The rate prompt waits for enough launches.
        EqualizerPrefs.launchCount++
        PremiumHelperFacade.configurePremiumHelper(this)
    }
}
