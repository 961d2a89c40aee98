/*
 * Keeps the app's calls into an external premium, rating and ad library inside one stateless
 * object. configurePremiumHelper builds a PremiumHelperConfiguration from app resources, nesting
 * the ad and rate configurations made by the two private builders, and hands it with the
 * Application to c_2.D.b. Every other public method forwards its arguments to one library call.
 */
package app.convert

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.MainActivity
import com.rallalio.equalizer.ui.activities.WelcomeActivity
import com.telriro.ads.config.AdManagerConfiguration
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import Q4.j_2
import com.telriro.premiumhelper.b_2
import com.telriro.premiumhelper.c_2
import com.telriro.premiumhelper.ui.rate.d_2
import com.telriro.premiumhelper.ui.rate.e_2

object PremiumHelperFacade {


    /**
     * Every ad unit id is read from string resources through the given context, so ids change in
     * resources without touching this code.
     */
    private fun buildAdConfiguration(context: Context): AdManagerConfiguration {
        return AdManagerConfiguration.Builder()
            .bannerAd(context.getString(R.string.ph_banner_ad_id))
            .interstitialAd(context.getString(R.string.ph_interstitial_ad_id))
            .rewardedAd(context.getString(R.string.ph_rewarded_ad_id))
            .nativeAd(context.getString(R.string.ph_native_ad_id))
            .exitBannerAd(context.getString(R.string.ph_exit_banner_ad_id))
            .exitNativeAd(context.getString(R.string.ph_exit_native_ad_id))
            .build()
    }



    /**
     * Builds the rate configuration nested into configurePremiumHelper, taking its colour from
     * R.color.primary and the normal and VIP support addresses from string resources.
     */
    private fun buildRateConfiguration(context: Context): d_2 {
        return d_2.a_2()
            .d(T4.b_2.f_2.STARS)
            .b(e_2.b_2.VALIDATE_INTENT)
            .c(
                d_2.b_2.a_2()
                    .b(R.color.primary)
                    .a()
            )
            .e(3)
            .f(context.getString(R.string.ph_support_email))
            .g(context.getString(R.string.ph_support_email_vip))
            .a()
    }


    fun isPremium(): Boolean =
        com.telriro.premiumhelper.b_2.e()

    fun hasPermission(context: Context, permission: String): Boolean =
        j_2.d(context, permission)

    fun refreshPremium() {
        com.telriro.premiumhelper.b_2.f()
    }

    /**
     * The Application is also the Context for both private builders, so all their strings resolve
     * against it. The configuration names WelcomeActivity and MainActivity, three layout ids, the
     * main SKU, and the terms and privacy links, all from resources.
     */
    fun configurePremiumHelper(application: Application) {
        c_2.D.b(
            application,
            PremiumHelperConfiguration.a_2(false)
                .d(WelcomeActivity::class.java)
                .e(MainActivity::class.java)
                .c(application.getString(R.string.ph_main_sku))
                .r(R.layout.activity_start_like_pro)
                .j(R.layout.activity_relaunch)
                .i(R.layout.activity_relaunch_one_time)
                .k(T4.b_2.y, b5.a_2.a_3.VALIDATE_INTENT)
                .n(2)
                .h(buildRateConfiguration(application))
                .a(buildAdConfiguration(application))
                .q(false)
                .p(30L)
                .t(false)
                .m(120L)
                .f(true)
                .s(application.getString(R.string.ph_terms_link))
                .g(application.getString(R.string.ph_privacy_policy_link))
                .b()
        )
    }

    fun showRateOnHappyMoment(appCompatActivity: AppCompatActivity, moment: Int) {
        // Logs the caller's simple class name, then forwards with a fixed -1 and the moment
        // unchanged.
        A6.a_2.a("onHappyMoment: Activity=%s", appCompatActivity::class.java.simpleName)
        b_2.h(appCompatActivity, -1, moment)
    }

    fun sendSupportEmail(activity: Activity) {
        // Sends the same normal and VIP addresses that buildRateConfiguration sets.
        b_2.a_2.b(
            activity, activity.getString(R.string.ph_support_email),
            activity.getString(R.string.ph_support_email_vip)
        )
    }

    fun trackEvent(eventName: String) {
        b_2.a().Z(eventName)
    }

    fun showPaywall(activity: Activity, source: String) {
        b_2.k(activity, source)
    }

    fun showDialog(fm: FragmentManager) {
        b_2.m(fm)
    }
}
