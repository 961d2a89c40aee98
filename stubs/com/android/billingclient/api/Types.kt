// Stand-in for Play Billing's value classes and listeners, as the support screen calls them.
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Currency
import org.json.JSONObject

class BillingResult(val responseCode: Int)

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetails(val sku: String, val type: String, val priceAmountMicros: Long, val priceCurrencyCode: String) {
    /**
     * Formatted here in the device's default locale; in Play Billing the price is the store's own
     * formatted text.
     */
    val price: String
        get() = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(priceCurrencyCode) }
            .format(priceAmountMicros / 1_000_000.0)
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = ""

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(checkNotNull(skuDetails))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""

        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A purchase as Play reports it: its JSON and the signature over that JSON. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val purchaseState: Int get() = if (json.optInt("purchaseState") == 0) PurchaseState.PURCHASED else PurchaseState.PENDING

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
