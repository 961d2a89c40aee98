/*
 * A settings item whose click runs a manage-subscriptions action. It does not require premium, and
 * it is shown only when both the caller and the remote configuration allow it.
 */
package com.telriro.premiumhelper.ui.preferences.common

import android.content.Context
import android.util.AttributeSet

import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.preferences.PremiumPreference

import config.Configuration

import subscriptions.ManageSubscriptionsAction

class ManageSubscriptionsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PremiumPreference(context, attrs) {
    init {
        preferenceHelper.requiresPremium = false
        clickAction = ManageSubscriptionsAction(context)
    }

    override fun updateVisibility(visible: Boolean) {
        val configuration = PremiumHelper.getInstance().configuration
        // Both must hold. For example, visible true with the flag false passes false.
        A(visible && configuration.get(Configuration.PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM))
    }
}
