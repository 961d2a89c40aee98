/*
 * Wraps one private SharedPreferences file under fixed keys. Writes use apply, so memory updates
 * at once and disk in the background. Missing keys read as 0 or false.
 */
package util

import android.content.Context
import android.content.SharedPreferences

/** The support screen's stored state: the sale countdown and the premium flag. */
object AppPrefs {
    /**
     * Set only by registerBilling; any getter or setter used before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun registerBilling(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }

    var countdownRemaining: Long
        get() = prefs.getLong("countdown_remaining", 0L)
        set(value) = prefs.edit().putLong("countdown_remaining", value).apply()

    var countdownStart: Long
        get() = prefs.getLong("countdown_start", 0L)
        set(value) = prefs.edit().putLong("countdown_start", value).apply()

    fun isPremium(): Boolean = prefs.getBoolean("premium", false)

    fun setPremium(premium: Boolean) = prefs.edit().putBoolean("premium", premium).apply()
}
