/*
 * Robolectric tests of the app's PremiumHelper wiring: the configuration built at start-up,
 * premium state and events through PremiumHelperFacade, the support-mail and paywall intents, the
 * offer screens' view models, the paywall's fullscreen toggling and GradientView's drawing. Every
 * test works on the PremiumHelper singleton that was configured with this application, and some
 * tests change it (premium, configuration values).
 */
package com.telriro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import androidx.test.core.app.ApplicationProvider
import app.convert.EqualizerPrefs
import app.convert.PremiumHelperFacade
import com.rallalio.equalizer.EqualizerApp
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.MainActivity
import com.rallalio.equalizer.ui.activities.WelcomeActivity
import com.telriro.ads.config.AdManagerConfiguration
import com.telriro.offerabtest.GradientView
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity
import com.telriro.premiumhelper.ui.rate.d_2
import config.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import relaunchoffer.RelaunchViewModel
import startlikeprooffer.StartLikeProViewModel

@RunWith(RobolectricTestRunner::class)
class PremiumSdkTest {
    /**
     * Looked up when JUnit builds each test instance; getInstance throws unless PremiumHelper was
     * configured by then.
     */
    private val helper = PremiumHelper.getInstance()

    @Test
    fun appStartConfiguresTheSdkAndCountsTheLaunch() {
        // Must be the application Robolectric created for this test.
        assertEquals(ApplicationProvider.getApplicationContext<EqualizerApp>(), helper.application)
        val values = helper.configuration.values
        assertEquals(MainActivity::class.java, values["main_activity"])
        assertEquals(WelcomeActivity::class.java, values["start_activity"])
        assertEquals("ca-app-pub-3940256099942544/6300978111", (values["ads"] as AdManagerConfiguration).adUnits["banner"])
        // The rate entry is the built d_2, whose f() stored the regular support address under
        // support_email.
        assertEquals("support@presets.example", (values["rate"] as d_2).values["support_email"])
        // Exactly one launch, so the count must not carry over between tests.
        assertEquals(1, EqualizerPrefs.launchCount)
    }

    @Test
    fun sdkAnswersNotPremiumAndRecordsEvents() {
        assertFalse(PremiumHelperFacade.isPremium())
        // Setting the flag on the singleton changes the facade's next answer, so the facade reads
        // the current value on each call.
        helper.premium = true
        assertTrue(PremiumHelperFacade.isPremium())
        PremiumHelperFacade.trackEvent("preset_shared")
        // An exact list: any event tracked earlier in this application, start-up included, would
        // fail it.
        assertEquals(listOf("preset_shared"), helper.trackedEvents)
    }

    @Test
    fun supportEmailAndPaywallOpenTheirScreens() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PremiumHelperFacade.sendSupportEmail(activity)
        // Started activities are recorded, not launched; nextStartedActivity removes and returns
        // the oldest one.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertEquals(listOf("support@presets.example", "vip@presets.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        PremiumHelperFacade.showPaywall(activity, "main_menu")
        // The mail intent was already taken, so this reads the paywall's; the source extra is not
        // checked.
        assertEquals(ServerDrivenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun offerScreensStartWithTheirOwnViewModel() {
        val relaunch = Robolectric.buildActivity(RelaunchActivity::class.java).setup().get()
        // The type checks tie each screen to its own view model class, not to any offer view
        // model.
        assertTrue(relaunch.isLivePreference is RelaunchViewModel)
        val startLikePro = Robolectric.buildActivity(StartLikeProActivity::class.java).setup().get()
        assertTrue(startLikePro.isLivePreference is StartLikeProViewModel)
        assertEquals(R.layout.activity_start_like_pro, startLikePro.isLivePreference.layoutId())
    }

    @Test
    fun paywallGoesFullscreenOnlyWhileFocusedWithTheFlagOn() {
        val activity = Robolectric.buildActivity(ServerDrivenActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertEquals(1, content.childCount)
        fun barsShown(): Boolean {
            // Idles the main looper so that inset changes the activity posted are applied before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle()
            return activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
        }
        activity.onWindowFocusChanged(true)
        assertTrue(barsShown())
        // Set under the key's name, which is where key lookups read before falling back to the
        // default, false.
        helper.configuration.values[Configuration.PH_IS_PAYWALL_FULLSCREEN.name] = true
        activity.onWindowFocusChanged(true)
        assertFalse(barsShown())
        // Losing focus brings the bars back, although the flag is still true.
        activity.onWindowFocusChanged(false)
        assertTrue(barsShown())
    }

    /**
     * NATIVE mode makes Robolectric rasterise real pixels for the bitmap reads below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gradientViewDrawsEachTypeAfterLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Draws a red GradientView of the given typeGV into a 10×100 bitmap. It asserts that the
        // opaque end is exactly red at row 99 (row 0 for type 4), then returns the alphas at rows
        // 2, 80 and 97.
        fun alphas(type: Int): List<Int> {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.typeGV, type.toString())
                .addAttribute(R.attr.colorGV, "#FF0000").build()
            val view = GradientView(activity, attrs)
            view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 10, 100)
            val bitmap = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            assertEquals(Color.RED, bitmap.getPixel(5, if (type == 4) 0 else 99))
            return listOf(2, 80, 97).map { Color.alpha(bitmap.getPixel(5, it)) }
        }
        for (type in listOf(1, 2, 3, 5)) {
            val (top, middle, bottom) = alphas(type)
            // Row 80 only needs to be non-zero, so these types may reach full opacity before that
            // row.
            assertTrue("type $type: $top $middle $bottom", top == 0 && bottom == 255 && middle in 1..255)
        }
        // Type 4 runs the other way: opaque at row 2 and transparent by row 97.
        val (top, _, bottom) = alphas(4)
        assertTrue("type 4: $top $bottom", top == 255 && bottom == 0)
    }
}
