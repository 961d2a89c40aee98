/*
 * Shows a background image picked by the offer configuration's appearance settings, applied once
 * during construction. A null resource id leaves the view empty, and a failing load is recorded to
 * Crashlytics and printed rather than thrown.
 */
package com.telriro.offerabtest

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telriro.premiumhelper.PremiumHelper

class BackgroundImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        val imageResource = PremiumHelper.getInstance().getOfferConfiguration().getAppearance().getBackgroundImage()
        setupImage(imageResource)
    }

    private fun setupImage(resId: Int?) {
        resId ?: return
        try {
            setImageResource(resId)
            // Lets the drawable flip in right-to-left layouts; the safe call skips this when no
            // drawable was set.
            drawable?.isAutoMirrored = true
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }
}
