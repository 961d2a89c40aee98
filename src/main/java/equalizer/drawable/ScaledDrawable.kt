/*
 * Wraps another drawable and draws it scaled by separate X and Y factors. Alpha, color filter,
 * opacity and animation calls are forwarded to the wrapped drawable. Intrinsic size is the child's
 * size times the matching factor, rounded. Start, stop and isRunning act only when the child is
 * Animatable; otherwise start and stop do nothing and isRunning returns false.
 */
package equalizer.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

class ScaledDrawable(private val child: Drawable, private val scaleX: Float, private val scaleY: Float) : Drawable(), Animatable {
    /**
     * Uniform scaling: the one factor is used on both axes.
     */
    constructor(child: Drawable, scale: Float) : this(child, scale, scale)

    public override fun draw(canvas: Canvas) {
        // Restoring in finally undoes the scale even if the child's draw throws, so later drawing
        // on the same canvas is not left scaled.
        val restoreToCount: Int = canvas.save()
        try {
            canvas.scale(this.scaleX, this.scaleY)
            this.child.draw(canvas)
        } finally {
            canvas.restoreToCount(restoreToCount)
        }
    }

    public override fun getIntrinsicHeight(): Int {
        // A child height of -1, meaning none, is passed through unscaled; otherwise 24 at scaleY
        // 1.5 gives 36.
        return if ((this.child.getIntrinsicHeight() == -1)) -1 else (this.child.getIntrinsicHeight() * this.scaleY).roundToInt()
    }

    public override fun getIntrinsicWidth(): Int {
        return if ((this.child.getIntrinsicWidth() == -1)) -1 else (this.child.getIntrinsicWidth() * this.scaleX).roundToInt()
    }

    public override fun getOpacity(): Int {
        return this.child.getOpacity()
    }

    public override fun isRunning(): Boolean {
        return (this.child is Animatable) && (this.child as Animatable).isRunning()
    }

    public override fun setAlpha(alpha: Int) {
        this.child.setAlpha(alpha)
    }

    public override fun setColorFilter(colorFilter: ColorFilter?) {
        this.child.setColorFilter(colorFilter)
    }

    public override fun start() {
        if (this.child is Animatable) {
            (this.child as Animatable).start()
        }
    }

    public override fun stop() {
        if (this.child is Animatable) {
            (this.child as Animatable).stop()
        }
    }
}
