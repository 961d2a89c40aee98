// Stand-in for the premium/ads SDK's configuration and its builder (obfuscated setter names as
// app/convert/PremiumHelperFacade.kt calls them); it keeps what it is given.
package com.telriro.premiumhelper.configuration.appconfig

import com.telriro.ads.config.AdManagerConfiguration
import com.telriro.premiumhelper.ui.rate.d_2
import config.Configuration

/**
 * Keeps builder settings in one map by string name; get reads a key's name or else its default, so
 * is_paywall_fullscreen, which no setter writes, gives false.
 */
class PremiumHelperConfiguration(val values: MutableMap<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: Configuration.Key<T>): T = (values[key.name] ?: key.default) as T

    class a_2(debug: Boolean) {
        private val values = mutableMapOf<String, Any?>("debug" to debug)
        private fun set(key: String, value: Any?) = apply { values[key] = value }

        fun d(activity: Class<*>) = set("start_activity", activity)
        fun e(activity: Class<*>) = set("main_activity", activity)
        fun c(sku: String) = set("main_sku", sku)
        fun r(layout: Int) = set("start_like_pro_layout", layout)
        fun j(layout: Int) = set("relaunch_layout", layout)
        fun i(layout: Int) = set("relaunch_one_time_layout", layout)
        fun k(type: T4.b_2.f_2, mode: b5.a_2.a_3) = set("rate_type", type).set("rate_mode", mode)
        fun n(value: Int) = set("n", value)
        fun h(rate: d_2) = set("rate", rate)
        fun a(ads: AdManagerConfiguration) = set("ads", ads)
        fun q(value: Boolean) = set("q", value)
        fun p(value: Long) = set("p", value)
        fun t(value: Boolean) = set("t", value)
        fun m(value: Long) = set("m", value)
        fun f(value: Boolean) = set("f", value)
        fun s(url: String) = set("terms_url", url)
        fun g(url: String) = set("privacy_url", url)
        fun b() = PremiumHelperConfiguration(values)
    }
}
