/*
 * Holds stateless helpers for an equalizer screen: integer conversions between band levels,
 * percentages and decibels, frequency and preset tables for five- or ten-band layouts, and view
 * styling. Frequencies are in thousandths of a hertz. getFrequencies treats any size other than 5
 * as ten bands, while getEqualizerPresets treats any size other than 10 as five bands.
 * averagePairs and interpolateBands convert levels between the two layouts. The styling path
 * builds a rounded GradientDrawable background first and then wraps it in a ripple foreground, so
 * the ripple step must run after the background is set.
 */
package app.convert

import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.option.OptionItem
import app.preset.FrequencySetting
import kotlin.math.roundToInt

object UiHelper {
    /**
     * An empty state set matches every view state, so the list returns this one color whatever the
     * state.
     */
    private fun createColorStateList(color: Int): ColorStateList {
        val states = arrayOf(intArrayOf())
        val colors = intArrayOf(color)
        return ColorStateList(states, colors)
    }

    /**
     * The view's current background becomes the ripple's content, so it must be set before this
     * runs, as setRoundedBackground does. View.foreground exists only from API 23, so older
     * devices get no ripple.
     */
    private fun applyRippleForeground(view: View) {
        val surface = androidx.core.content.ContextCompat.getColor(view.context, R.color.palette_neutral_10)
        val ripple = RippleDrawable(
            createColorStateList(surface),
            null,
            view.background
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) view.foreground = ripple
    }

    /**
     * パッケージ名からアプリの表示名を取得します。
     * 取得できない場合は "Global Mix" または "Music Player" を返します。
     */
    @JvmStatic
    fun getAppName(context: Context, packageName: String?): String {
        return try {
            val manager = context.packageManager
            // A null packageName throws at !! and lands in the catch like an unknown package.
            val appInfo = manager.getApplicationInfo(packageName!!, android.content.pm.PackageManager.GET_META_DATA)
            manager.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // Only a package name equal to "Global Mix" is echoed back; null and every other
            // failure give "Music Player".
            if (packageName == "Global Mix") "Global Mix" else "Music Player"
        }
    }

    /**
     * 指定したサービスがフォアグラウンドで動作中かを判定します。
     */
    @JvmStatic
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service the system reports.
        val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)

        for (service in runningServices) {
            // Both the class name match and the foreground flag are required, so a matching
            // background service returns false.
            if (serviceClass.name == service.service.className && service.foreground) {
                return true
            }
        }
        return false
    }

    /**
     * ミリヘルツ単位の周波数を表示用の文字列にします。
     * バンド数が5以下なら単位付き、それ以外は数値（kHz帯は "k" 付き）のみ。
     */
    @JvmStatic
    fun formatFrequency(hz: Int, size: Int): String {
        // Anything under 1000, which is below 1 Hz, gives an empty label.
        if (hz < 1000) return ""

        // Integer division truncates: 62_500 gives "62Hz" for five or fewer bands or "62"
        // otherwise, and 14_000_000 gives "14kHz" or "14k".
        return if (size <= 5) {
            if (hz < 1_000_000) "${hz / 1000}Hz" else "${hz / 1_000_000}kHz"
        } else {
            if (hz < 1_000_000) "${hz / 1000}" else "${hz / 1_000_000}k"
        }
    }

    fun toPercentFromTenThousandths(value: Int): Int {
        // The net effect is value times 100: 3 gives 300.
        return (value * 10000.0 / 100).roundToInt()
    }

    fun toPercentFromThousandths(value: Int): Int {
        // The net effect is value times 10: 45 gives 450.
        return (value * 1000.0 / 100).roundToInt()
    }

    fun applyGain(value: Int, db: Int): Float {
        // Scales db by value in thousandths: value 500 and db 20 give 10.0.
        return (db.toFloat() * value) / 1000
    }

    /**
     * start から end までを 0〜3000 の段階 t で線形補間します。
     */
    fun interpolate(start: Int, end: Int, t: Int): Int {
        // Multiplying before dividing keeps integer precision; start 0, end 1000, t 1500 gives
        // 500, and the result truncates toward zero.
        return start + (t * (end - start)) / 3000
    }

    fun applyRatio(value: Int, max: Int = 20): Float {
        // Reads value as ten-thousandths of max: 5000 with the default 20 gives 10.0.
        return (max.toFloat() * value) / 10000
    }

    /**
     * 角丸の背景色を設定し、リップルを前景に付けます。
     */
    fun setRoundedBackground(view: View?, function: Int, corners: List<Float>) {
        if (view == null) return
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(function)
            // function is the fill color; setCornerRadii reads eight values, an x and a y radius
            // for each corner in the order top-left, top-right, bottom-right, bottom-left.
            setCornerRadii(corners.toFloatArray())
        }
        // The background is assigned first because applyRippleForeground reads it as the ripple
        // content.
        view.background = background
        applyRippleForeground(view)
    }

    /**
     * 四隅すべてに同じ半径を使って角丸の背景を設定します。
     */
    fun setUniformCornerRadius(view: View?, function: Int, cornerRadius: Float) {
        if (view == null) return
        // Eight copies give every corner the same x and y radius.
        setRoundedBackground(view, function, listOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius))
    }

    fun setImageTint(imageView: ImageView, function: Int) {
        // A single-color tint list applies the color in every state.
        androidx.core.widget.ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(function))
    }

    fun toAttenuation(value: Float): Float {
        // Positive values become a negative level 20 times larger: 0.5 gives -10.0; zero and
        // negatives give 0.
        return if (value <= 0f) 0f else -value * 20
    }

    fun formatPercentLabel(value: Float): String {
        // Reads value as the fraction removed: 0.25 gives "75%", and zero or less gives "100%".
        return if (value <= 0f) "100%" else "${100 - (value * 100).roundToInt()}%"
    }

    fun toDecibels(value: Float): Float {
        // Mirrors toAttenuation for negative input: -0.5 gives -10.0; zero or more gives 0.
        return if (value >= 0f) 0f else value * 20
    }

    fun formatNegatedPercentLabel(value: Float): String {
        // -0.25 gives "75%"; zero or more gives "100%".
        return if (value >= 0f) "100%" else "${100 - (-value * 100).roundToInt()}%"
    }

    /**
     * 10バンドの値を隣り合う2つずつ平均して5バンドにします。
     */
    fun averagePairs(values: List<Int>): List<Int> {
        // Any size but ten yields five zeros instead of throwing.
        return if (values.size != 10) {
            listOf(0, 0, 0, 0, 0)
        } else {
            // Integer division truncates toward zero: 3 and 4 average to 3, and -3 and -4 average
            // to -3.
            listOf(
                (values[0] + values[1]) / 2,
                (values[2] + values[3]) / 2,
                (values[4] + values[5]) / 2,
                (values[6] + values[7]) / 2,
                (values[8] + values[9]) / 2
            )
        }
    }

    fun toPercentInt(value: Int): Int {
        // Thousandths to a rounded percent: 1234 gives 123.
        return ((value.toDouble() / 1000) * 100).roundToInt()
    }

    fun toPercentFromThousandth(value: Int): Int {
        // Same arithmetic as toPercentInt: 456 gives 46.
        return ((value.toDouble() / 1000) * 100).roundToInt()
    }

    fun roundToPercent(value: Double): Int {
        // A fraction to a rounded percent: 0.456 gives 46.
        return (value * 100).roundToInt()
    }

    /**
     * 値を小数点以下1桁のデシベル値にします。
     */
    fun toDecimalDecibels(value: Int): Double {
        // The Float quotient is widened to Double: 1234 gives 123.4, rounded to 123, then 12.3.
        val raw = (value / 100f) * 10.0
        return raw.roundToInt() / 10.0
    }

    /**
     * interpolate の逆変換で、value の位置を 0〜3000 の段階で返します。
     */
    fun inverseInterpolate(start: Int, end: Int, value: Int): Int {
        // Integer division truncates: start 0, end 1000, value 500 gives 1500. When end equals
        // start, the division by zero throws ArithmeticException.
        return (3000 * (value - start)) / (end - start)
    }

    fun fadeIn(view: View) {
        view.visibility = View.VISIBLE
        // Alpha is reset to 0 so the fade starts from invisible even if the view was already
        // showing; translationY also animates back to 0, and clearing the listener drops any
        // listener left by an earlier animation on this view.
        view.alpha = 0f
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setListener(null)
    }

    /**
     * 5バンドの値を補間して10バンドにします。
     */
    fun interpolateBands(originalBands: List<Int>): List<Int> {
        if (originalBands.size != 5) {
            // Any size but five yields ten zeros.
            return listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }

        return mutableListOf<Int>().apply {
            add(originalBands[0])
            // Two points are inserted a third and two thirds of the way between the first two
            // bands; the third is truncated before doubling, so 0 and 100 give 33 and 66.
            add(originalBands[0] + ((originalBands[1] - originalBands[0]) / 3f).toInt())
            add(originalBands[0] + ((originalBands[1] - originalBands[0]) / 3f).toInt() * 2)
            add(originalBands[1])
            // Each remaining gap gets one integer-averaged midpoint: 300 and 500 give 400.
            add((originalBands[1] + originalBands[2]) / 2)
            add(originalBands[2])
            add((originalBands[2] + originalBands[3]) / 2)
            add(originalBands[3])
            add((originalBands[3] + originalBands[4]) / 2)
            add(originalBands[4])
        }
    }

    /**
     * 番号に対応する文字列リソースIDを返します。
     */
    fun getFadeLabelRes(preset: Int): Int {
        // Values 1 to 8 pick specific curves; 0, negatives and anything above 8 fall to the in-out
        // label.
        val resId = when (preset) {
            1 -> R.string.fade_quad_in
            2 -> R.string.fade_quad_out
            3 -> R.string.fade_quint_in
            4 -> R.string.fade_cubic_in
            5 -> R.string.fade_cubic_out
            6 -> R.string.fade_quint_out
            7 -> R.string.fade_expo_in
            8 -> R.string.fade_expo_out
            else -> R.string.fade_quad_in_out
        }
        return resId
    }

    /**
     * 選択できるカラーテーマの一覧を返します。
     */
    fun getColorThemes(context: Context): List<OptionItem> {
        // Ids run 0 to 8 in list order, and each color is resolved from the context at call time.
        return listOf(
            OptionItem(0, "Default", ContextCompat.getColor(context, R.color.theme_another_common)),
            OptionItem(1, "Strawberry", ContextCompat.getColor(context, R.color.theme_regular)),
            OptionItem(2, "Plum", ContextCompat.getColor(context, R.color.theme_classical)),
            OptionItem(3, "Elder", ContextCompat.getColor(context, R.color.theme_dance)),
            OptionItem(4, "Cerulean", ContextCompat.getColor(context, R.color.theme_another_long)),
            OptionItem(5, "Teal", ContextCompat.getColor(context, R.color.theme_another_clean)),
            OptionItem(6, "Sushi", ContextCompat.getColor(context, R.color.theme_deep_house)),
            OptionItem(7, "Orange", ContextCompat.getColor(context, R.color.theme_another_basic)),
            OptionItem(8, "Contrast", ContextCompat.getColor(context, R.color.theme_heavy_metal))
        )
    }

    /**
     * 番号に対応する文字列リソースIDを返します。
     */
    fun getRepeatLabelRes(preset: Int): Int {
        // As with fades, values outside 1 to 8 get the no-repeat label.
        val resId = when (preset) {
            1 -> R.string.repeat_linear
            2 -> R.string.repeat_one
            3 -> R.string.repeat_quint_in
            4 -> R.string.repeat_quad_in
            5 -> R.string.repeat_quad_in_out
            6 -> R.string.repeat_quint_out
            7 -> R.string.repeat_expo_in
            8 -> R.string.repeat_expo_out
            else -> R.string.repeat_none
        }
        return resId
    }

    /**
     * バンド数に応じた中心周波数（ミリヘルツ）の一覧を返します。
     */
    fun getFrequencies(size: Int): List<Int> {
        // In thousandths of a hertz 60_000 is 60 Hz; every size other than 5 gets the ten-band
        // list.
        return if (size == 5) {
            listOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
        } else {
            listOf(31_250, 62_500, 125_000, 250_000, 500_000, 1_000_000, 2_000_000, 4_000_000, 8_000_000, 16_000_000)
        }
    }

    fun getFrequencyLabels(size: Int): List<String> {
        // Labels come from formatFrequency with the same size, so ten bands give "31", "62", "125"
        // up to "1k" and "16k", and five bands give "60Hz" up to "14kHz".
        return getFrequencies(size).map { formatFrequency(it, size) }
    }

    /**
     * バンド数（10または5）に応じたイコライザーのプリセット一覧を返します。
     */
    fun getEqualizerPresets(size: Int): List<FrequencySetting> {
        // Each call builds fresh lists, and toMutableList gives each preset its own copy, so
        // editing one preset leaves the others and later calls unchanged.
        val presets = mutableListOf<FrequencySetting>()
        fun eq(name: String, values: List<Int>) = presets.add(FrequencySetting(name, values.toMutableList()))

        // Every size other than 10 takes the five-value list; formatDecibels would show 300 as
        // "+3.0".
        eq("Normal", if (size == 10) {
            listOf(300, 0, 0, 0, 0, 0, 0, 0, 0, 300)
        } else {
            listOf(300, 0, 0, 0, 300)
        })

        eq("Classical", if (size == 10) {
            listOf(500, 400, 300, 100, -200, 100, 300, 400, 400, 500)
        } else {
            listOf(500, 300, -200, 400, 400)
        })

        eq("Dance", if (size == 10) {
            listOf(600, 500, 300, 100, 0, 200, 300, 400, 200, 100)
        } else {
            listOf(600, 0, 200, 400, 100)
        })

        eq("Flat", if (size == 10) {
            listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        } else {
            listOf(0, 0, 0, 0, 0)
        })

        eq("Folk", if (size == 10) {
            listOf(300, 200, 100, 50, 0, 0, 200, 200, 0, -100)
        } else {
            listOf(300, 0, 0, 200, -100)
        })

        eq("Heavy Metal", if (size == 10) {
            listOf(400, 300, 200, 100, 500, 900, 800, 500, 300, 0)
        } else {
            listOf(400, 100, 900, 300, 0)
        })

        eq("Hip Hop", if (size == 10) {
            listOf(500, 400, 360, 320, 300, 0, 50, 100, 200, 300)
        } else {
            listOf(500, 300, 0, 100, 300)
        })

        eq("Jazz", if (size == 10) {
            listOf(400, 300, 200, 100, 0, -200, 0, 200, 400, 500)
        } else {
            listOf(400, 200, -200, 200, 500)
        })

        eq("Pop", if (size == 10) {
            listOf(-100, 0, 200, 300, 400, 500, 300, 100, 0, -200)
        } else {
            listOf(-100, 200, 500, 100, -200)
        })

        eq("Rock", if (size == 10) {
            listOf(500, 450, 400, 300, 100, -100, 100, 300, 400, 500)
        } else {
            listOf(500, 300, -100, 300, 500)
        })

        eq("Acoustic", if (size == 10) {
            listOf(700, 600, 500, 300, 100, 0, 200, 400, 400, 400)
        } else {
            listOf(700, 300, 0, 400, 400)
        })

        eq("Vocal Boost", if (size == 10) {
            listOf(-300, -200, -150, -100, 100, 400, 350, 300, 250, 200)
        } else {
            listOf(-300, -100, 400, 300, 200)
        })

        eq("Bass Boost", if (size == 10) {
            listOf(1000, 700, 400, 300, 200, 0, 0, 0, 0, 0)
        } else {
            listOf(1000, 300, 0, 0, 0)
        })

        eq("Treble Boost", if (size == 10) {
            listOf(0, 0, 0, 0, 0, 100, 200, 300, 500, 600)
        } else {
            listOf(0, 0, 100, 300, 600)
        })

        eq("Deep House", if (size == 10) {
            listOf(600, 600, 500, 400, 0, -100, 100, 400, 200, -100)
        } else {
            listOf(600, 600, -100, 400, -100)
        })

        eq("EDM", if (size == 10) {
            listOf(600, 400, 200, 0, 100, 300, 100, 0, -50, -100)
        } else {
            listOf(600, 0, 300, 0, -100)
        })

        eq("R&B", if (size == 10) {
            listOf(400, 300, 200, 100, 100, 100, 300, 500, 500, 500)
        } else {
            listOf(400, 100, 100, 500, 500)
        })

        eq("Dream", if (size == 10) {
            listOf(800, 700, 600, 100, 0, -400, -450, -500, -550, -600)
        } else {
            listOf(800, 600, -400, -500, -600)
        })

        // Custom comes last of the 19 presets and starts flat, so its index is 18.
        eq("Custom", if (size == 10) {
            listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        } else {
            listOf(0, 0, 0, 0, 0)
        })

        return presets
    }

    fun formatPercent(value: Int): String {
        // Thousandths to a percent label: 456 gives "46%".
        return ((value.toFloat() / 1000) * 100).roundToInt().toString() + "%"
    }

    fun formatPercentFromTenThousandths(value: Int): String {
        // Ten-thousandths to a percent label: 2500 gives "25%".
        return ((value.toFloat() / 10000) * 100).roundToInt().toString() + "%"
    }

    fun formatPercentAlt(value: Int): String {
        // Same arithmetic as formatPercent: 456 gives "46%".
        return ((value.toFloat() / 1000) * 100).roundToInt().toString() + "%"
    }

    /**
     * 小数点以下1桁のデシベル表示にし、正の値には "+" を付けます。
     */
    fun formatDecibels(value: Int): String {
        // Uses the same rounding as toDecimalDecibels: 150 gives "+1.5", -150 gives "-1.5", and 0
        // gives "0.0" with no sign.
        val displayGain = (value / 100f) * 10.0
        val rounded = displayGain.roundToInt() / 10.0
        return if (rounded > 0) "+$rounded" else "$rounded"
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system display density rather than a context's, and truncates: 10 dp at density
        // 2.75 gives 27.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * 選択できる表示モード（システム・ライト・ダーク）の一覧を返します。
     */
    fun getThemeOptions(context: Context): List<OptionItem> {
        // Ids are -1, 1 and 2 in that order, each with its own label and icon.
        return listOf(
            OptionItem(
                id = -1,
                label = context.getString(R.string.follow_system),
                iconRes = R.drawable.ic_theme_auto
            ),
            OptionItem(
                id = 1,
                label = context.getString(R.string.light),
                iconRes = R.drawable.ic_theme_light
            ),
            OptionItem(
                id = 2,
                label = context.getString(R.string.dark),
                iconRes = R.drawable.ic_theme_dark
            )
        )
    }

    /**
     * 現在のテーマから色属性の値を取得します。
     */
    fun getThemeAttrColor(context: Context): Int {
        val value = TypedValue()
        // Resolves colorPrimary and follows references; if the attribute is absent, the TypedValue
        // stays untouched and data returns 0.
        context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        return value.data
    }

    /**
     * Ten-thousandths to a rounded percent: 2500 gives 25.
     */
    fun toPercentFromTenThousandth(value: Int): Int = ((value.toDouble() / 10000.0) * 100.0).roundToInt()


    /**
     * Custom Tabs で URL を開き、失敗したらトーストを表示します。
     */
    fun openCustomTab(context: Context, url: String) {
        // Any exception while building or launching, such as having no app that can open the link,
        // shows the error toast instead of propagating.
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(false)
                .setUrlBarHidingEnabled(true)
                .build()
                .launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.error_open_browser),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun percentToThousandths(value: Int): Int {
        // Percent to thousandths: 45 gives 450.
        return (value * 1000.0 / 100).roundToInt()
    }

    /** A dB value as a band level in hundredths of a dB: 2.5 gives 250. */
    fun toBandLevel(value: Double): Int = (value * 100).roundToInt()
}
