/*
 * Tests SupportActivity with a billing client whose static flowResponseCode and flowPurchases set
 * the result of the next purchase flow. open() builds the screen and polls until the purchase
 * button is enabled, for at most ten seconds. The tests cover the price texts, highlighting a
 * plan, the sale countdown kept in AppPrefs and the rejection of a purchase that fails
 * verification. tearDown puts back a cancelled flow with no purchases, so the statics do not carry
 * over into other tests.
 */
package com.rallalio.equalizer.ui.activities.support

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.card.MaterialCardView
import com.rallalio.equalizer.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.AppPrefs

@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {
    @After
    fun tearDown() {
        BillingClient.flowResponseCode = BillingClient.BillingResponseCode.USER_CANCELED
        BillingClient.flowPurchases = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the screen and waits for the prices, which the billing queries fetch off the main thread. */
    private fun open(): SupportActivity {
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        // There is no assertion when the deadline passes. A test that needs the prices checks the
        // button itself.
        val end = System.currentTimeMillis() + 10_000
        while (!activity.findViewById<Button>(R.id.purchase_button).isEnabled && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        return activity
    }

    private fun text(activity: SupportActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun pricesFromBillingFillTheCards() {
        val activity = open()
        assertTrue(activity.findViewById<Button>(R.id.purchase_button).isEnabled)
        assertEquals("$29.99 charged yearly", text(activity, R.id.annual_charge))
        // The monthly figure is the yearly price over twelve: 29.99 / 12 is about 2.50. The
        // one-time price of 39.99 against 79.99 is shown as 50% off.
        assertEquals("or $2.50 a month", text(activity, R.id.annual_monthly))
        assertEquals("$4.99 a month", text(activity, R.id.monthly_charge))
        assertEquals("$39.99 once", text(activity, R.id.one_time_text))
        assertEquals("$79.99", text(activity, R.id.strikethrough_price))
        assertEquals("50% off", text(activity, R.id.discount_text))
    }

    @Test
    fun tappedPlanIsHighlightedAndACancelledFlowShowsTheButtonAgain() {
        val activity = open()
        val monthly = activity.findViewById<MaterialCardView>(R.id.monthly_card)
        val annual = activity.findViewById<MaterialCardView>(R.id.annual_card)
        assertTrue(annual.strokeWidth > monthly.strokeWidth)
        // Tapping a plan highlights it and starts the flow. The flow is cancelled by default,
        // which shows the error toast and brings the button back.
        monthly.performClick()
        idle()
        assertTrue(monthly.strokeWidth > annual.strokeWidth)
        assertEquals(activity.getColor(R.color.primary_5), monthly.cardBackgroundColor.defaultColor)
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.purchase_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun countdownTicksAndResumesFromTheSavedRemainder() {
        // Billing prefs are registered before the countdown values are written, so the activity
        // reads these values.
        AppPrefs.registerBilling(ApplicationProvider.getApplicationContext())
        AppPrefs.countdownRemaining = Duration.ofHours(5).toMillis()
        AppPrefs.countdownStart = System.currentTimeMillis() - Duration.ofHours(2).toMillis()
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        // About three hours are left: five saved, two of them gone since.
        val first = text(activity, R.id.sale_timer)
        assertTrue(first, first == "Sale ends in 03:00:00" || first.startsWith("Sale ends in 02:59:5"))
        // Advancing the looper clock by one second must tick the timer to a new value below three
        // hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = text(activity, R.id.sale_timer)
        assertTrue(next, next != first && next.startsWith("Sale ends in 02:59:5"))
    }

    @Test
    fun purchaseWithABadSignatureIsRejected() {
        BillingClient.flowResponseCode = BillingClient.BillingResponseCode.OK
        // The purchase carries a signature that fails verification. It must show the error toast,
        // leave premium off and keep the screen open.
        BillingClient.flowPurchases = listOf(Purchase("""{"purchaseState":0,"purchaseToken":"token"}""", "c2lnbmF0dXJl"))
        val activity = open()
        activity.findViewById<Button>(R.id.purchase_button).performClick()
        idle()
        assertEquals("The purchase could not be verified, please try again", ShadowToast.getTextOfLatestToast())
        assertFalse(AppPrefs.isPremium())
        assertFalse(activity.isFinishing)
    }
}
