// Stand-in for the premium/ads SDK's logger (obfuscated name).
package A6

import android.util.Log

object a_2 {
    @JvmStatic
    fun a(message: String, vararg args: Any?) {
        Log.d("PremiumHelper", message.format(*args))
    }
}
