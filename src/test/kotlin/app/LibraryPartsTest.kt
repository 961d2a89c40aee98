/*
 * Pins the exact outputs of the band-label, slider-conversion, band-folding, preset, JSON and
 * drawable helpers under Robolectric. A change to any rounding or list length shows up here as a
 * changed number.
 */
package app

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import app.convert.IntListJson
import app.convert.UiHelper
import app.preset.CustomPreset
import app.preset.FrequencySetting
import equalizer.drawable.ScaledDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @Test
    fun frequencyAndGainLabels() {
        // Levels are in hundredths of a decibel: 250 prints as +2.5, negatives keep their minus
        // sign, zero has no sign, and a frequency not among the five bands prints empty.
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3kHz", "14kHz"), UiHelper.getFrequencyLabels(5))
        assertEquals(listOf("31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"), UiHelper.getFrequencyLabels(10))
        assertEquals("", UiHelper.formatFrequency(999, 5))
        assertEquals("+2.5", UiHelper.formatDecibels(250))
        assertEquals("-3.0", UiHelper.formatDecibels(-300))
        assertEquals("0.0", UiHelper.formatDecibels(0))
    }

    @Test
    fun sliderPositionsAndLevelsConvertBothWays() {
        assertEquals(50, UiHelper.interpolate(0, 100, 1500))
        assertEquals(1500, UiHelper.inverseInterpolate(0, 100, 50))
        for (level in listOf(-1500, -250, 0, 700, 1500)) {
            // Round-tripping every level from -1500 to 1500 through inverseInterpolate and back
            // must give the same level, so neither direction may lose precision.
            assertEquals(level, UiHelper.interpolate(-1500, 1500, UiHelper.inverseInterpolate(-1500, 1500, level)))
        }
        assertEquals(250, UiHelper.toBandLevel(UiHelper.toDecimalDecibels(250)))
    }

    @Test
    fun bandsFoldAndSpread() {
        // Ten values fold into five pair averages with integer division: (3 + -6) / 2 truncates
        // toward zero to -1. A list that is not ten long gives five zeros.
        assertEquals(listOf(1, 3, -1, 7, 9), UiHelper.averagePairs(listOf(0, 2, 2, 4, 3, -6, 7, 7, 9, 9)))
        assertEquals(listOf(0, 0, 0, 0, 0), UiHelper.averagePairs(listOf(1, 2, 3)))
        // Five bands spread to ten with truncation between neighbours: the gaps 0 to 100 give 33
        // and 66, and a one-element list gives ten zeros.
        assertEquals(listOf(0, 33, 66, 100, 150, 200, 250, 300, 350, 400), UiHelper.interpolateBands(listOf(0, 100, 200, 300, 400)))
        assertEquals(List(10) { 0 }, UiHelper.interpolateBands(listOf(1)))
    }

    @Test
    fun builtInPresetsForEachBandCount() {
        val five = UiHelper.getEqualizerPresets(5)
        val ten = UiHelper.getEqualizerPresets(10)
        assertEquals(19, five.size)
        // Both band counts must offer the same 19 names with Custom last, and each preset's list
        // must match its band count.
        assertEquals(five.map { it.toString() }, ten.map { it.toString() })
        assertEquals("Custom", five.last().toString())
        assertEquals(true, five.all { it.frequencies.size == 5 } && ten.all { it.frequencies.size == 10 })
        assertEquals(listOf(1000, 300, 0, 0, 0), five.first { it.toString() == "Bass Boost" }.frequencies)
    }

    @Test
    fun intListJsonKeepsLengthAndDropsBadArrays() {
        assertEquals("[1,-2,3]", IntListJson.encodeIntList(listOf(1, -2, 3)))
        assertEquals(listOf(1, -2, 3), IntListJson.decodeIntList("[1,-2,3]"))
        // A non-integer element becomes 0 so the length stays, while text that is not JSON at all
        // yields an empty list.
        assertEquals(listOf(1, 0, 3), IntListJson.decodeIntList("[1,\"x\",3]"))
        assertEquals(emptyList<Int>(), IntListJson.decodeIntList("not json"))
    }

    @Test
    fun presetEqualityIgnoresIdAndAutoApply() {
        fun preset(name: String, slider: Int) =
            CustomPreset(name, 1, 2, 3f, mutableListOf(slider), 4, true, false, true, false, true, false, 5, true, 0.5f)
        // Equality and hash code ignore id and isAutoApply but compare the slider list.
        val a = preset("Rock", 100).apply { id = 1; isAutoApply = true }
        val b = preset("Rock", 100).apply { id = 2 }
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, preset("Rock", 200))
        assertEquals(FrequencySetting("Flat", mutableListOf(0, 0)), FrequencySetting("Flat", mutableListOf(0, 0)))
        assertNotEquals(FrequencySetting("Flat", mutableListOf(0, 0)), FrequencySetting("Flat", mutableListOf(0, 1)))
    }

    @Test
    fun scaledDrawableScalesItsSize() {
        val child = ShapeDrawable().apply { intrinsicWidth = 24; intrinsicHeight = 10 }
        val scaled = ScaledDrawable(child, 1.5f, 2f)
        assertEquals(36, scaled.intrinsicWidth)
        assertEquals(20, scaled.intrinsicHeight)
        // 24 × 1.5 = 36 and 10 × 2 = 20, while an intrinsic size of -1 (none) stays -1 instead of
        // being scaled.
        assertEquals(-1, ScaledDrawable(ColorDrawable(), 2f).intrinsicWidth)
    }
}
