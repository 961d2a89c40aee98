// Stand-in for the ads SDK's ad-unit configuration: it only keeps the ad unit ids.
package com.telriro.ads.config

class AdManagerConfiguration(val adUnits: Map<String, String>) {
    class Builder {
        private val adUnits = mutableMapOf<String, String>()
        private fun set(key: String, id: String) = apply { adUnits[key] = id }

        fun bannerAd(id: String) = set("banner", id)
        fun interstitialAd(id: String) = set("interstitial", id)
        fun rewardedAd(id: String) = set("rewarded", id)
        fun nativeAd(id: String) = set("native", id)
        fun exitBannerAd(id: String) = set("exit_banner", id)
        fun exitNativeAd(id: String) = set("exit_native", id)
        fun build() = AdManagerConfiguration(adUnits)
    }
}
