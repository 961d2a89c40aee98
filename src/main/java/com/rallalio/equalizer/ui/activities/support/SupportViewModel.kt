/*
 * Turns the chosen plan and the Play Billing product details into one-shot UI events for the
 * support screen. The screen first passes the loaded details to setSkuDetails, which stores them
 * and publishes formatted prices. selectPlan records the choice, and refresh then builds the
 * billing flow for it. After Play reports a purchase, the screen checks it with verifyPurchase and
 * calls onPurchaseSuccess, which stores the premium flag. Every event goes through one buffered
 * channel.
 */
package com.rallalio.equalizer.ui.activities.support

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.rallalio.equalizer.R
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import model.PlanType
import util.AppPrefs

/** The support screen's plans, their prices from Play Billing, and the purchase. */
class SupportViewModel : ViewModel() {
    /**
     * Events for the screen: a plan to highlight, prices keyed by plan, billing parameters to
     * launch, or the outcome of a finished purchase.
     */
    sealed class UiState {
        data class ShowPurchase(val plan: PlanType?) : UiState()
        data class Prices(val prices: Map<PlanType, String>) : UiState()
        data class LaunchBilling(val params: BillingFlowParams) : UiState()
        data class Success(val subscribed: Boolean) : UiState()
    }

    /**
     * Buffered, so states sent while nothing collects wait in the queue instead of suspending the
     * sender until a collector arrives.
     */
    private val states = Channel<UiState>(Channel.BUFFERED)

    /** Each state reaches the screen once. */
    val uiState: Flow<UiState> = states.receiveAsFlow()

    /**
     * Starts on ANNUAL; selectPlan is the only writer and never sets null, but every reader still
     * handles null.
     */
    private var plan: PlanType? = PlanType.ANNUAL
    /**
     * Keyed by SKU string and merged across calls, so in-app and subscription details loaded
     * separately end up side by side.
     */
    private val skuDetails = mutableMapOf<String, SkuDetails>()

    fun selectedPlan(): PlanType? = plan

    fun selectPlan(plan: PlanType) {
        this.plan = plan
        send(UiState.ShowPurchase(plan))
    }

    /** Starts buying the selected plan once its price is known. */
    fun refresh() {
        // Returns without an event while no plan is chosen or its details have not arrived, so a
        // purchase tap before prices load does nothing.
        val details = plan?.let { skuDetails[SKUS[it]] } ?: return
        send(UiState.LaunchBilling(BillingFlowParams.newBuilder().setSkuDetails(details).build()))
    }

    /**
     * getValue throws if a plan has no SKU, so these lists depend on SKUS keeping all four
     * entries.
     */
    fun inAppSkus(): List<String> = listOf(SKUS.getValue(PlanType.ONE_TIME), SKUS.getValue(PlanType.ONE_TIME_STRIKETHROUGH))

    fun subSkus(): List<String> = listOf(SKUS.getValue(PlanType.ANNUAL), SKUS.getValue(PlanType.MONTHLY))

    /**
     * A null list adds nothing but still republishes the prices already known.
     */
    fun setSkuDetails(list: List<SkuDetails>?) {
        list?.forEach { skuDetails[it.sku] = it }
        // Only plans whose details are loaded get a price, so the map can be partial or empty.
        val prices = SKUS.mapNotNull { (type, sku) -> skuDetails[sku]?.let { type to it.price } }.toMap().toMutableMap()
        // ANNUAL_MONTHLY has no SKU and is derived. An annual price of 23_990_000 micros is
        // divided by 12 as a Long, giving 1_999_166. Dividing by 1e6 gives 1.999166, which is
        // formatted in the default locale with the annual currency.
        skuDetails[SKUS[PlanType.ANNUAL]]?.let { annual ->
            prices[PlanType.ANNUAL_MONTHLY] = NumberFormat.getCurrencyInstance()
                .apply { currency = Currency.getInstance(annual.priceCurrencyCode) }
                .format(annual.priceAmountMicros / 12 / 1_000_000.0)
        }
        send(UiState.Prices(prices))
    }

    /** How much the one-time price is below its struck-through price, in percent. */
    fun discountPercent(): Int {
        // Either price missing gives 0. For example, 2_990_000 against 5_990_000 gives 1 - 0.4992
        // = 0.5008, which rounds to 50.
        val price = skuDetails[SKUS[PlanType.ONE_TIME]]?.priceAmountMicros ?: return 0
        val full = skuDetails[SKUS[PlanType.ONE_TIME_STRIKETHROUGH]]?.priceAmountMicros ?: return 0
        return ((1 - price.toDouble() / full) * 100).roundToInt()
    }

    /**
     * Checks Play's signature (SHA1withRSA over the purchase JSON) with the app's public key. With
     * no key every purchase fails.
     */
    fun verifyPurchase(json: String, signature: String, context: Context): Boolean {
        val key = context.getString(R.string.billing_public_key)
        if (key.isBlank() || signature.isBlank()) return false
        // A malformed key or signature makes decoding or key parsing throw, which ends in false
        // rather than a crash.
        return try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                update(json.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }

    fun onPurchaseSuccess(context: Context) {
        // Must come before setPremium, because AppPrefs only opens its preferences in
        // registerBilling.
        AppPrefs.registerBilling(context)
        AppPrefs.setPremium(true)
        // The result is true only when the selected plan's details are of subscription type; a
        // null plan looks up a null key and yields false.
        send(UiState.Success(subscribed = skuDetails[SKUS[plan]]?.type == BillingClient.SkuType.SUBS))
    }

    /**
     * Launched in viewModelScope so callers need not suspend; sends still pending when the view
     * model is cleared are cancelled.
     */
    private fun send(state: UiState) {
        viewModelScope.launch { states.send(state) }
    }

    private companion object {
        /**
         * ANNUAL_MONTHLY has no entry, which is why its price is computed from ANNUAL.
         */
        val SKUS = mapOf(
            PlanType.ANNUAL to "support_annual",
            PlanType.MONTHLY to "support_monthly",
            PlanType.ONE_TIME to "support_one_time",
            PlanType.ONE_TIME_STRIKETHROUGH to "support_one_time_full"
        )
    }
}
