/*
 * Runs the purchase screen. It connects to Play Billing, loads in-app and subscription SKU details
 * into SupportViewModel, and applies the view model's UiState through UiStateCollector, which
 * styles the plan cards, fills in prices and launches the billing flow. Card clicks select a plan
 * and ask the view model to refresh. Purchase results arrive in onPurchasesUpdated, where they are
 * verified and acknowledged before success is reported back to the view model. A sale countdown
 * runs alongside, persisted in AppPrefs so it resumes across visits.
 */
package com.rallalio.equalizer.ui.activities.support

import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.android.material.appbar.MaterialToolbar
import com.rallalio.equalizer.R
import databinding.ActivitySupportBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.PlanType
import util.AppPrefs
import kotlin.random.Random

/**
 * Registered as the billing client's listener, so every purchase result comes back through
 * onPurchasesUpdated.
 */
class SupportActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Internal so UiStateCollector can read the discount from it.
     */
    internal val viewModel: SupportViewModel by viewModels()

    /**
     * Created in setupBillingClient; internal because UiStateCollector launches the billing flow
     * through it.
     */
    internal lateinit var billingClient: BillingClient
    /**
     * Kept so the running countdown can be cancelled before a restart and in onDestroy.
     */
    private var timer: CountDownTimer? = null
    /**
     * Shared with SaleCountdownTimer and UiStateCollector, which write directly into its views.
     */
    internal lateinit var binding: ActivitySupportBinding

    /**
     * Order matters here: binding must exist before setupViews, and billingClient must be built
     * before initListeners starts its connection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBillingClient()
        setupViews()
        initListeners()
    }

    private fun setupBillingClient() {
        AppPrefs.registerBilling(this)

        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    private fun setupViews() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar_donation)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Restores the highlight for the plan the view model already holds; a null plan leaves
        // every card unhighlighted.
        applyPlanFor(viewModel.selectedPlan())

        // The button stays disabled until a Prices state arrives and UiStateCollector enables it.
        binding.purchaseButton.isEnabled = false
        if (AppPrefs.isPremium()) {
            binding.thanksText.visibility = View.VISIBLE
            binding.thanksText.text = getString(R.string.purchase_thanks)
            binding.purchaseButton.isEnabled = false
        } else {
            binding.thanksText.text = getString(R.string.support_info_text_long)
        }

        // makes strikethrough line appear in text view
        binding.strikethroughPrice.paintFlags =
            binding.strikethroughPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        startSaleCountdown()
    }

    /**
     * Resumes a saved sale when more than a second of it is left, otherwise starts a fresh one.
     * Example: a remainder of 10,000,000 ms saved at time T and read at T+4,000,000 gives
     * 6,000,000 ms, so the sale resumes with 1h40m left. The fresh length is 24h minus a random
     * value in [0, 7h).
     */
    private fun startSaleCountdown() {
        // Zero means no start time has ever been stored; recording the current time here gives the
        // resume calculation a real timestamp.
        if (AppPrefs.countdownStart == 0L) {
            AppPrefs.countdownStart = System.currentTimeMillis()
        }
        // a fresh sale lasts between 17 and 24 hours
        var timeLeft = 24 * 60 * 60 * 1000L - Random.nextLong(7 * 60 * 60 * 1000L)
        val timeLeftIfAny =
            AppPrefs.countdownRemaining - System.currentTimeMillis() + AppPrefs.countdownStart
        // One second or less (or a negative result for an expired sale) is treated as no sale
        // left, so the random fresh length is kept.
        if (timeLeftIfAny > 1000) {
            timeLeft = timeLeftIfAny
        }
        // Cancelled first so two timers never write to the same label and preferences.
        timer?.cancel()
        timer = SaleCountdownTimer(timeLeft, this).start()
    }

    /**
     * Restarting after the finish reads the remainder saved on the last tick; when that, less the
     * time elapsed since, is 1000 ms or under, a new random sale begins.
     */
    fun onSaleTimerFinished() = startSaleCountdown()


    /**
     * Wires the card clicks, then connects to billing asynchronously. On success, in-app SKU
     * details are queried first and subscription details second, in one coroutine.
     */
    private fun initListeners() {
        binding.annualCard.setOnClickListener { onAnnualClicked(it) }
        binding.monthlyCard.setOnClickListener { onMonthlyClicked(it) }
        binding.oneTimeCard.setOnClickListener { onOneTimeClicked(it) }
        binding.purchaseButton.setOnClickListener { onRefreshClicked(it) }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    lifecycleScope.launch {
                        querySkuDetailsInApp()
                        querySkuDetailsSub()
                    }
                } else {
                    Log.d("SupportActivity", "onBillingSetupFinished: failed")
                }
            }

            override fun onBillingServiceDisconnected() {
                // Purchases cannot start without a connection, so the button is disabled until
                // prices are loaded again.
                binding.purchaseButton.isEnabled = false
            }
        })
        // launchWhenStarted suspends collection while the activity is stopped, so views are only
        // touched while the screen is visible.
        lifecycleScope.launchWhenStarted { viewModel.uiState.collect(UiStateCollector(this@SupportActivity)) }
    }

    /**
     * Resets all three cards to a 1dp border with a transparent background, then gives only the
     * selected card the 2dp primary border and tinted background. Plan types without a card, and
     * null, match no branch and leave every card in the default style.
     */
    fun applyPlanFor(plan: PlanType?) {
        val selectedTextColor = ContextCompat.getColor(this, R.color.textColorPrimary)
        val selectedBackgroundColor = ContextCompat.getColor(this, R.color.primary_5)
        val borderStrokeWidth = resources.getDimension(R.dimen.space_2dp).toInt()
        val borderStrokeColor = ContextCompat.getColor(this, R.color.textColorQuaternary)
        val borderColor = ContextCompat.getColor(this, R.color.transparent_color)
        val defaultBorderWidth = resources.getDimension(R.dimen.space_1dp).toInt()

        // Default
        binding.annualCard.strokeColor = borderStrokeColor
        binding.annualCard.strokeWidth = defaultBorderWidth
        binding.annualCard.setCardBackgroundColor(borderColor)
        binding.monthlyCard.strokeColor = borderStrokeColor
        binding.monthlyCard.strokeWidth = defaultBorderWidth
        binding.monthlyCard.setCardBackgroundColor(borderColor)
        binding.oneTimeCard.strokeColor = borderStrokeColor
        binding.oneTimeCard.strokeWidth = defaultBorderWidth
        binding.oneTimeCard.setCardBackgroundColor(borderColor)

        when (plan) {
            PlanType.ANNUAL -> {
                binding.annualCard.strokeColor = selectedTextColor
                binding.annualCard.strokeWidth = borderStrokeWidth
                binding.annualCard.setCardBackgroundColor(selectedBackgroundColor)
            }

            PlanType.MONTHLY -> {
                binding.monthlyCard.strokeColor = selectedTextColor
                binding.monthlyCard.strokeWidth = borderStrokeWidth
                binding.monthlyCard.setCardBackgroundColor(selectedBackgroundColor)
            }

            PlanType.ONE_TIME -> {
                binding.oneTimeCard.strokeColor = selectedTextColor
                binding.oneTimeCard.strokeWidth = borderStrokeWidth
                binding.oneTimeCard.setCardBackgroundColor(selectedBackgroundColor)
            }

            else -> {}
        }
    }

    /**
     * Each card click stores the plan and then refreshes, so the view model emits its next state
     * with the new selection.
     */
    private fun onAnnualClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        viewModel.selectPlan(PlanType.ANNUAL)
        viewModel.refresh()
    }

    private fun onMonthlyClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        viewModel.selectPlan(PlanType.MONTHLY)
        viewModel.refresh()
    }

    private fun onOneTimeClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        viewModel.selectPlan(PlanType.ONE_TIME)
        viewModel.refresh()
    }

    private fun onRefreshClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        viewModel.refresh()
    }

    /**
     * Runs the query on the IO dispatcher and hands the resulting list to the view model
     * unchanged, including a null list when the query returns none.
     */
    suspend fun querySkuDetailsInApp() {
        Log.d("SupportActivity", "querySkuDetails: called")

        val skuList = viewModel.inAppSkus()
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        viewModel.setSkuDetails(skuDetailsResult.skuDetailsList)
    }

    suspend fun querySkuDetailsSub() {
        val skuList = viewModel.subSkus()
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        viewModel.setSkuDetails(skuDetailsResult.skuDetailsList)
    }

    /**
     * Result codes map to outcomes as follows. OK with a list handles each purchase in its own
     * coroutine. ITEM_ALREADY_OWNED counts as success. Every other outcome, including OK with a
     * null list, hides the progress indicator, shows the purchase button again and toasts an
     * error.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                lifecycleScope.launch {
                    handlePurchase(purchase)
                }

            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            viewModel.onPurchaseSuccess(applicationContext)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user canceling the purchase flow.
            binding.progress.visibility = View.GONE
            binding.purchaseButton.visibility = View.VISIBLE
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show()
        } else {
            // Handle any other error codes.
            binding.progress.visibility = View.GONE
            binding.purchaseButton.visibility = View.VISIBLE
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Only purchases in the PURCHASED state go on; pending ones return silently. After the
     * signature check, an already-acknowledged purchase counts as success at once. Otherwise it is
     * acknowledged off the main thread, and success is reported only when that returns OK.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        val verified = viewModel.verifyPurchase(purchase.originalJson, purchase.signature, applicationContext)
        if (!verified) {
            Toast.makeText(applicationContext, getString(R.string.invalid_purchase_try_again), Toast.LENGTH_SHORT).show()
            return
        }
        if (purchase.isAcknowledged) {
            viewModel.onPurchaseSuccess(applicationContext)
            return
        }

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
        val billingResult =
            withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
            }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            viewModel.onPurchaseSuccess(applicationContext)
        }
    }

    /**
     * Ends the billing connection and stops the countdown so neither keeps using this activity
     * after it is gone.
     */
    public override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
        timer?.cancel()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
