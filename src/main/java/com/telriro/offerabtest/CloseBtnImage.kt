/*
 * Tints the close-button image with a color chosen by a numeric code from the offer
 * configuration's appearance, read once at construction. setupTint maps codes 1 to 6 onto Material
 * theme color attributes, each resolved through MaterialColors with white as the fallback.
 */
package com.telriro.offerabtest

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.android.material.color.MaterialColors
import com.telriro.premiumhelper.PremiumHelper

class CloseBtnImage(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    init {
        val colorSource = PremiumHelper.getInstance().getOfferConfiguration().getAppearance().getCloseButtonColor()
        setupTint(colorSource)
    }

    private fun setupTint(colorSource: Int) {
        var tintColor = ContextCompat.getColor(context, R.color.white)

        // Any code outside 1..6, such as 0, keeps white; code 3, for example, resolves
        // colorSecondary, or white if the theme does not define it.
        tintColor = when (colorSource) {
            1 -> MaterialColors.getColor(this, R.attr.colorPrimary, tintColor)
            2 -> MaterialColors.getColor(this, R.attr.colorPrimaryVariant, tintColor)
            3 -> MaterialColors.getColor(this, R.attr.colorSecondary, tintColor)
            4 -> MaterialColors.getColor(this, R.attr.colorSecondaryVariant, tintColor)
            5 -> MaterialColors.getColor(this, R.attr.colorSurface, tintColor)
            6 -> MaterialColors.getColor(this, R.attr.colorOnSurface, tintColor)
            else -> tintColor
        }

        // Applied as a color filter over the image, so the drawable's own colors are replaced by
        // the tint.
        setColorFilter(tintColor)
    }
}
