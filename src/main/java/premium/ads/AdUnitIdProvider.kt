/*
 * Supplies an ad unit ID for each ad format. When isDebug is true, each method returns a fixed
 * literal ID. Otherwise it returns the string that c_2.D.a().M().i gives for a format-specific
 * ConfigKeys key, covering banner, secondary banner, native, secondary native, interstitial and
 * rewarded.
 */
package premium.ads

import com.telriro.ads.e_2
import com.telriro.premiumhelper.c_2
import config.ConfigKeys

class AdUnitIdProvider : e_2() {
    public override fun c(isDebug: Boolean): String {
        // The primary and secondary banner methods return the same debug ID.
        return if (isDebug) "ca-app-pub-3940256099942544/6300978111" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_BANNER)
    }

    public override fun d(isDebug: Boolean): String {
        return if (isDebug) "ca-app-pub-3940256099942544/6300978111" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_BANNER_SECONDARY)
    }

    public override fun e(isDebug: Boolean): String {
        // The secondary native method uses the same debug ID as the primary native method.
        return if (isDebug) "ca-app-pub-3940256099942544/2247696110" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_NATIVE_SECONDARY)
    }

    public override fun f(isDebug: Boolean): String {
        return if (isDebug) "ca-app-pub-3940256099942544/8691691433" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_INTERSTITIAL)
    }

    public override fun g(isDebug: Boolean): String {
        // g has no key of its own and returns exactly what c returns, the banner ID, in both
        // modes.
        return c(isDebug)
    }

    public override fun h(isDebug: Boolean): String {
        return if (isDebug) "ca-app-pub-3940256099942544/2247696110" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_NATIVE)
    }

    public override fun i(isDebug: Boolean): String {
        return if (isDebug) "ca-app-pub-3940256099942544/5224354917" else c_2.D.a().M().i(ConfigKeys.AD_UNIT_REWARDED)
    }

    companion object
}
