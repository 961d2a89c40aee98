// Stand-in for the premium/ads SDK's static entry points, under the obfuscated name that
// app/convert/PremiumHelperFacade.kt calls.
package com.telriro.premiumhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity

object b_2 {
    @JvmStatic
    fun a(): PremiumHelper = PremiumHelper.getInstance()

    /** Whether the user is premium. */
    @JvmStatic
    fun e(): Boolean = a().premium

    /** Refreshes the purchase state: the stand-in has no store to ask. */
    @JvmStatic
    fun f() = Unit

    /** A happy moment, on which the SDK may ask for a rating; the stand-in counts them. */
    @JvmStatic
    fun h(activity: AppCompatActivity, theme: Int, moment: Int) {
        a().happyMoments++
    }

    /** Opens the paywall, the SDK's server-driven screen. */
    @JvmStatic
    fun k(activity: Activity, source: String) {
        activity.startActivity(Intent(activity, ServerDrivenActivity::class.java).putExtra("source", source))
    }

    /** The SDK's premium dialog: the stand-in sells nothing, so it shows none. */
    @JvmStatic
    fun m(fm: FragmentManager) = Unit

    object a_2 {
        /** Sends a support e-mail to both addresses. */
        @JvmStatic
        fun b(activity: Activity, email: String, vipEmail: String) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(email, vipEmail))
            activity.startActivity(intent)
        }
    }
}
