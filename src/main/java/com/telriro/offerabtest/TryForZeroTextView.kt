/*
 * Shows a zero amount formatted in the currency of the offer's loaded product, for example "0,00
 * €" for EUR under a German locale. It gets the price by collecting states from the host's offer
 * view model while the host is at least STARTED. The text changes only on Loaded states, and any
 * other state leaves the current text in place.
 */
package com.telriro.offerabtest

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import oi.OfferHost
import oi.PriceState
import oi.ProductInfo

import java.text.NumberFormat
import java.util.Currency

class TryForZeroTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    private var collector: Job? = null

    /**
     * Works only when the context is an OfferHost. Each attach launches a collector in the host's
     * lifecycleScope, and detaching cancels it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? OfferHost)?.apply {
            collector = lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    launch {
                        // repeatOnLifecycle cancels this collection when the host drops below
                        // STARTED and restarts it on the next start, so prices are collected again
                        // after each return.
                        getOfferViewModel().state.prices.collect {
                            if (it is PriceState.Loaded<*>) {
                                val price = try {
                                    (it.value as? ProductInfo)?.currencyCode?.let { currencyCode ->
                                        val locales = ConfigurationCompat.getLocales(context.resources.configuration)
                                        // locales[0] is null for an empty locale list, in which
                                        // case the default-locale currency format is used.
                                        val theLocale = locales[0]
                                        val format = theLocale?.let { locale -> NumberFormat.getCurrencyInstance(locale) }
                                            ?: NumberFormat.getCurrencyInstance()
                                        // Currency.getInstance throws for a code that isn't ISO
                                        // 4217, and the catch turns that into the plain "0.00"; a
                                        // non-ProductInfo value or a null code also gives "0.00".
                                        format.currency = Currency.getInstance(currencyCode)
                                        format.format(0.0)
                                    } ?: "0.00"
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    "0.00"
                                }
                                // post queues the text change on the view's message queue instead
                                // of setting it inside the collector.
                                this@TryForZeroTextView.post {
                                    text = price
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling the job ends the collector launched at attach, so a later reattach doesn't
        // leave two collectors running.
        collector?.cancel()
        super.onDetachedFromWindow()
    }
}
