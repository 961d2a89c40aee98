// Stand-in for Play Billing's client (the Play Store service is absent here). It connects at once,
// serves SKU details from the small product list below, and answers unpaid: a billing flow ends
// without a purchase unless a test's own call sets flowResponseCode / flowPurchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Answers OK at once, inside this call; Play Billing reports setup later, and here no
        // disconnect is ever reported.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() = Unit

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val code = flowResponseCode
        val purchases = flowPurchases
        Handler(Looper.getMainLooper()).post { listener?.onPurchasesUpdated(BillingResult(code), purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(
        BillingResult(BillingResponseCode.OK),
        PRODUCTS.filter { it.type == params.type && it.sku in params.skus }
    )

    companion object {
        /** What a billing flow ends with: a test's own call may set these. */
        var flowResponseCode = BillingResponseCode.USER_CANCELED
        var flowPurchases: List<Purchase>? = null

        private val PRODUCTS = listOf(
            SkuDetails("support_annual", SkuType.SUBS, 29_990_000, "USD"),
            SkuDetails("support_monthly", SkuType.SUBS, 4_990_000, "USD"),
            SkuDetails("support_one_time", SkuType.INAPP, 39_990_000, "USD"),
            SkuDetails("support_one_time_full", SkuType.INAPP, 79_990_000, "USD")
        )

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = querySkuDetails(params)

/**
 * Always OK, whatever the token; Play Billing returns the store's answer.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.OK)
