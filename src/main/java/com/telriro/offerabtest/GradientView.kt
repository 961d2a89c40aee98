/*
 * Fills its whole area with a vertical transparency gradient of one color, drawn as a rectangle
 * path. The color and gradient type come from XML attributes once in init. onSizeChanged builds
 * the shader for the current height and stores it in the paint, and onDraw then fills the
 * rectangle with that paint. Type codes 1 to 5 select a gradient, and any other code leaves the
 * paint without a shader.
 */
package com.telriro.offerabtest

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

class GradientView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Shared by every draw; its shader is replaced on each size change.
     */
    private val _paint = Paint().apply {
        style = Paint.Style.FILL
    }

    /**
     * Gradient selector read from typeGV; it defaults to 1, the soft fade-down.
     */
    private var _type: Int = 1
    private var _defaultColor: Int = ContextCompat.getColor(context, R.color.purple_200)
    private var _color: Int = _defaultColor

    /**
     * Reused across draws and rewound each frame rather than reallocated.
     */
    private var _path = Path()

    init {
        attrs?.let {
            // The typed array must be recycled after reading; missing attributes fall back to
            // purple_200 and type 1.
            with(context.obtainStyledAttributes(it, R.styleable.GradientView)) {
                _color = getColor(R.styleable.GradientView_colorGV, _defaultColor)
                _type = getInt(R.styleable.GradientView_typeGV, 1)
                recycle()
            }
        }
    }

    /**
     * Stops are fractions of the height: transparent until 55%, 50% alpha (127) at 70%, 80% (204)
     * at 75%, and opaque from 85% down. On a 1000px view, alpha starts rising at y=550 and is full
     * at y=850.
     */
    private fun createFadeDownGradient(): LinearGradient {
        return LinearGradient(
            0f, 0f, 0f, height.toFloat(), intArrayOf(
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 127),
                ColorUtils.setAlphaComponent(_color, 204),
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 255)
            ), floatArrayOf(0.0f, 0.55f, 0.7f, 0.75f, 0.85f, 1f), Shader.TileMode.CLAMP
        )
    }

    /**
     * Mirror of the fade-down: opaque until 15% of the height, then fading to transparent by 45%
     * and staying clear to the bottom.
     */
    private fun createFadeUpGradient(): LinearGradient {
        return LinearGradient(
            0f, 0f, 0f, height.toFloat(), intArrayOf(
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 204),
                ColorUtils.setAlphaComponent(_color, 127),
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 0)
            ), floatArrayOf(0.0f, 0.15f, 0.25f, 0.3f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
    }

    /**
     * Same alpha steps as the other fade-downs but with earlier stops, so the color is opaque from
     * half the height.
     */
    private fun createSoftFadeDownGradient(): LinearGradient {
        return LinearGradient(
            0f, 0f, 0f, height.toFloat(), intArrayOf(
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 127),
                ColorUtils.setAlphaComponent(_color, 204),
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 255)
            ), floatArrayOf(0.0f, 0.15f, 0.25f, 0.35f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
    }

    private fun createSharpFadeDownGradient(): LinearGradient {
        return LinearGradient(
            0f, 0f, 0f, height.toFloat(), intArrayOf(
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 127),
                ColorUtils.setAlphaComponent(_color, 204),
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 255)
            ), floatArrayOf(0.0f, 0.2f, 0.35f, 0.5f, 0.65f, 1f), Shader.TileMode.CLAMP
        )
    }

    private fun createMidFadeDownGradient(): LinearGradient {
        return LinearGradient(
            0f, 0f, 0f, height.toFloat(), intArrayOf(
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 0),
                ColorUtils.setAlphaComponent(_color, 127),
                ColorUtils.setAlphaComponent(_color, 204),
                ColorUtils.setAlphaComponent(_color, 255),
                ColorUtils.setAlphaComponent(_color, 255)
            ), floatArrayOf(0.0f, 0.25f, 0.35f, 0.45f, 0.65f, 1f), Shader.TileMode.CLAMP
        )
    }


    /**
     * Returns null for unknown types, so no shader is ever set for them.
     */
    private fun getGradient(): LinearGradient? {
        return when (_type) {
            1 -> createSoftFadeDownGradient()
            2 -> createMidFadeDownGradient()
            3 -> createSharpFadeDownGradient()
            4 -> createFadeUpGradient()
            5 -> createFadeDownGradient()
            else -> null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        _path.rewind()
        _path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CCW)
        canvas.drawPath(_path, _paint)
    }

    /**
     * Gradient coordinates depend on the height, so the shader is rebuilt here whenever the size
     * changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        getGradient()?.let {
            _paint.shader = it
        }
    }

}
