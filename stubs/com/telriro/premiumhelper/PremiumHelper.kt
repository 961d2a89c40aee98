// Stand-in for the premium/ads SDK's PremiumHelper (the SDK itself is not to be had here): it keeps
// the configuration it is given, answers "not premium" and records the events tracked. It shows
// no ads and sells nothing.
package com.telriro.premiumhelper

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration

/** The SDK's obfuscated name for PremiumHelper. */
typealias c_2 = PremiumHelper

class PremiumHelper private constructor(
    val application: Application,
    val configuration: PremiumHelperConfiguration
) {
    val preferences: SharedPreferences = application.getSharedPreferences("premium_helper", Context.MODE_PRIVATE)

    /** Never set by the app: only a test's own call makes the user premium. */
    var premium = false

    val trackedEvents = mutableListOf<String>()

    var happyMoments = 0

    /** Tracks an analytics event. */
    fun Z(event: String) {
        trackedEvents += event
    }

    /** The SDK's initializer, reached as c_2.D. */
    object Initializer {
        fun b(application: Application, configuration: PremiumHelperConfiguration) {
            instance = PremiumHelper(application, configuration)
        }
    }

    companion object {
        @JvmField
        val D = Initializer

        private var instance: PremiumHelper? = null

        @JvmStatic
        fun getInstance(): PremiumHelper = checkNotNull(instance) { "PremiumHelper is not configured" }
    }
}
