/*
 * Builds the premium screen from the layout resource that PremiumHelper's config names. When the
 * "growth_premium_testing" pref is set, it first adds a draggable panel for picking a test
 * variant. bindTestValues fills the panel's four value TextViews from config.values and gives each
 * plus/minus button a listener that holds the matching TextView and this layout. applyTestValues
 * reads those four TextViews back and does one of two things: it refills the panel, or it turns
 * the values into an AbTestConfig override, saves it and recreates the host Activity so the screen
 * is rebuilt with that variant.
 */
package com.telriro.offerabtest

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.rallalio.equalizer.R
import com.telriro.premiumhelper.PremiumHelper

import df.AnimationMinusListener
import df.AnimationPlusListener
import df.BackgroundMinusListener
import df.CtaMinusListener

import kotlin.jvm.internal.Ref

import li.AbTestConfig
import li.BackgroundPlusListener
import li.CtaPlusListener
import li.DesignMinusListener
import li.DesignPlusListener
import li.DragTouchListener

class PremiumSuperLayout : FrameLayout {

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs, 0) {
        // Turns off saving and restoring of this view's instance state across configuration
        // changes.
        isSaveEnabled = false
        // The test controls are inflated before the main layout, so they come first in child
        // order; with the pref's default of false only the main layout is added.
        setupTest(PremiumHelper.getInstance().prefs.getBoolean("growth_premium_testing", false))
        val currentLayout = PremiumHelper.getInstance().config.layout
        // Passing this as the root attaches the chosen layout's views as children of this
        // FrameLayout.
        View.inflate(context, currentLayout.layoutRes, this).isSaveEnabled = false
    }

    companion object {
        /**
         * True for a real null and for the literal text "null", which a string template produces
         * from a null value; a missing "_#CT" key, for example, makes ctaValue read "null".
         */
        fun String?.isNullString() = this == null || this == "null"
    }

    private fun setupTest(isTestMode: Boolean) {
        if (isTestMode) {
            inflate(context, R.layout.growth_abtest_controls, this)
            bindTestValues()
        }
    }

    /**
     * The ?. calls skip any id the inflated layouts lack, so only the views that exist get bound;
     * applyTestValues also calls this to refill the panel from config.values.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bindTestValues() {
        val config = PremiumHelper.getInstance().config
        val designTextView = findViewById<TextView>(R.id.designValue)
        // Each map value goes through a string template, so a missing key is shown as the text
        // "null" rather than left blank.
        designTextView?.text = "${config.values["_#LY"]}"

        val ctaTextView = findViewById<TextView>(R.id.ctaValue)
        ctaTextView?.text = "${config.values["_#CT"]}"

        val animationTextView = findViewById<TextView>(R.id.animationValue)
        animationTextView?.text = "${config.values["_#CA"]}"

        val imageTextView = findViewById<TextView>(R.id.backgroundImageValue)
        imageTextView?.text = "${config.values["_#BI"]}"

        val controlLayout = findViewById<ConstraintLayout>(R.id.mainTestContainer)
        // Drag offsets shared with the touch listener
        val dX = Ref.FloatRef()
        val dY = Ref.FloatRef()

        // The drag listener receives both shared offsets and the container view, which may be null
        // if the id is absent.
        findViewById<View>(R.id.draggableView)
            ?.setOnTouchListener(DragTouchListener(
                dX,
                controlLayout,
                dY
            ))

        // Each button's listener gets the TextView it pairs with and this layout; some
        // constructors also take the literal 1, in differing argument order.
        findViewById<ImageView>(R.id.designPlusBtn)
            ?.setOnClickListener(
                DesignPlusListener(
                    designTextView,
                    this
                )
            )

        findViewById<ImageView>(R.id.designMinusBtn)
            ?.setOnClickListener(
                DesignMinusListener(
                    designTextView,
                    this
                )
            )

        findViewById<ImageView>(R.id.ctaPlusBtn)
            ?.setOnClickListener(
                CtaPlusListener(
                    ctaTextView,
                    this
                )
            )

        findViewById<ImageView>(R.id.ctaMinusBtn)
            ?.setOnClickListener(
                CtaMinusListener(
                    1,
                    this,
                    ctaTextView
                )
            )

        findViewById<ImageView>(R.id.animationPlusBtn)
            ?.setOnClickListener(
                AnimationPlusListener(
                    1,
                    this,
                    animationTextView
                )
            )

        findViewById<ImageView>(R.id.animationMinusBtn)
            ?.setOnClickListener(
                AnimationMinusListener(
                    animationTextView,
                    this,
                    1
                )
            )

        findViewById<ImageView>(R.id.backgroundImagePlusBtn)
            ?.setOnClickListener(
                BackgroundPlusListener(
                    imageTextView,
                    this
                )
            )

        findViewById<ImageView>(R.id.backgroundImageMinusBtn)
            ?.setOnClickListener(
                BackgroundMinusListener(
                    1,
                    imageTextView,
                    this
                )
            )
    }

    /**
     * Reads back the four values the panel shows; if any is null or "null", the panel is refilled
     * instead of a partial override being stored.
     */
    fun applyTestValues() {
        PremiumHelper.getInstance().apply {
            val design = findViewById<TextView>(R.id.designValue)?.text?.toString()
            val cta = findViewById<TextView>(R.id.ctaValue)?.text?.toString()
            val animation = findViewById<TextView>(R.id.animationValue)?.text?.toString()
            val background = findViewById<TextView>(R.id.backgroundImageValue)?.text?.toString()
            if (design.isNullString() || cta.isNullString() || animation.isNullString() || background.isNullString()) {
                bindTestValues()
            } else {
                // Store the chosen variant and rebuild the screen with it
                config.testOverride = AbTestConfig.fromStrings(
                    design,
                    cta,
                    animation,
                    background
                )
                // The override is saved and config.cache cleared before the views are removed and
                // the Activity is recreated.
                config.saveTestOverride()
                config.cache = null
                // recreate is skipped when the context is not an Activity, for example a
                // ContextWrapper, because as? then yields null.
                removeAllViews()
                (this@PremiumSuperLayout.context as? Activity)?.recreate()
            }
        }
    }
}
