/*
 * Holds one saved preset of slider, switch and spinner values as a Serializable object whose
 * backing fields carry Gson @Expose and @SerializedName annotations, so each property maps to a
 * snake_case JSON key. Values arrive through the constructor; apart from id, presetName and
 * isAutoApply, every property has a private setter that nothing in the class calls, so after
 * construction those values change only through reflection, as when Gson fills fields during
 * deserialization. equals, hashCode and toString all cover the same fifteen constructor values and
 * leave out id and isAutoApply, so presets differing only in those two are equal.
 */
package app.preset

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CustomPreset(
    presetName: String,
    virSlider: Int,
    bbSlider: Int,
    loudSlider: Float,
    slider: MutableList<Int>,
    spinnerPos: Int,
    virSwitch: Boolean,
    bbSwitch: Boolean,
    loudSwitch: Boolean,
    eqSwitch: Boolean,
    customSelected: Boolean,
    reverbSwitch: Boolean,
    reverbSlider: Int,
    channelBalSwitch: Boolean,
    channelBalSlider: Float
) : Serializable {

    /**
     * id is not a constructor parameter, so every new preset starts with id 0 until a caller
     * assigns one or deserialization writes the field.
     */
    @field:Expose
    @field:SerializedName("id")
    var id: Int = 0

    @field:Expose
    @field:SerializedName("preset_name")
    var presetName: String = presetName

    @field:Expose
    @field:SerializedName("vir_slider")
    var virSlider: Int = virSlider

        get() = field
        private set

    @field:Expose
    @field:SerializedName("bb_slider")
    var bbSlider: Int = bbSlider

        get() = field
        private set

    @field:Expose
    @field:SerializedName("loud_slider")
    var loudSlider: Float = loudSlider

        get() = field
        private set

    /**
     * The caller's list is stored by reference with no copy, so later changes to that list show up
     * here and alter the results of equals and hashCode.
     */
    @field:Expose
    @field:SerializedName("slider")
    var slider: MutableList<Int> = slider

        get() = field
        private set

    @field:Expose
    @field:SerializedName("spinner_pos")
    var spinnerPos: Int = spinnerPos

        get() = field
        private set

    @field:Expose
    @field:SerializedName("vir_switch")
    var virSwitch: Boolean = virSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("bb_switch")
    var bbSwitch: Boolean = bbSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("loud_switch")
    var loudSwitch: Boolean = loudSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("eq_switch")
    var eqSwitch: Boolean = eqSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("is_custom_selected")
    var customSelected: Boolean = customSelected

        get() = field
        private set

    @field:Expose
    @field:SerializedName("reverb_switch")
    var reverbSwitch: Boolean = reverbSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("reverb_slider")
    var reverbSlider: Int = reverbSlider

        get() = field
        private set

    @field:Expose
    @field:SerializedName("channel_bal_switch")
    var channelBalSwitch: Boolean = channelBalSwitch

        get() = field
        private set

    @field:Expose
    @field:SerializedName("channel_bal_slider")
    var channelBalSlider: Float = channelBalSlider

        get() = field
        private set

    /**
     * isAutoApply starts false and stays publicly writable.
     */
    @field:Expose
    @field:SerializedName("is_auto_apply")
    var isAutoApply: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomPreset) return false

        if (presetName != other.presetName) return false
        if (virSlider != other.virSlider) return false
        if (bbSlider != other.bbSlider) return false
        // Float compareTo is used instead of != so that NaN equals NaN while 0.0f and -0.0f
        // differ, matching the bit patterns hashCode folds in.
        if (loudSlider.compareTo(other.loudSlider) != 0) return false
        if (slider != other.slider) return false
        if (spinnerPos != other.spinnerPos) return false
        if (virSwitch != other.virSwitch) return false
        if (bbSwitch != other.bbSwitch) return false
        if (loudSwitch != other.loudSwitch) return false
        if (eqSwitch != other.eqSwitch) return false
        if (customSelected != other.customSelected) return false
        if (reverbSwitch != other.reverbSwitch) return false
        if (reverbSlider != other.reverbSlider) return false
        if (channelBalSwitch != other.channelBalSwitch) return false
        return channelBalSlider.compareTo(other.channelBalSlider) == 0
    }

    /**
     * Folds the same fifteen values in the same order as equals, multiplying by 31 each step and
     * counting booleans as 1 or 0; Int overflow wraps silently. For example, presetName hash 10
     * and virSlider 5 give 31 * 10 + 5 = 315 after the second step.
     */
    override fun hashCode(): Int {
        var result = presetName.hashCode()
        result = 31 * result + virSlider
        result = 31 * result + bbSlider
        // toBits collapses every NaN to one bit pattern, so floats that compareTo calls equal also
        // hash equal.
        result = 31 * result + loudSlider.toBits()
        result = 31 * result + slider.hashCode()
        result = 31 * result + spinnerPos
        result = 31 * result + (if (virSwitch) 1 else 0)
        result = 31 * result + (if (bbSwitch) 1 else 0)
        result = 31 * result + (if (loudSwitch) 1 else 0)
        result = 31 * result + (if (eqSwitch) 1 else 0)
        result = 31 * result + (if (customSelected) 1 else 0)
        result = 31 * result + (if (reverbSwitch) 1 else 0)
        result = 31 * result + reverbSlider
        result = 31 * result + (if (channelBalSwitch) 1 else 0)
        result = 31 * result + channelBalSlider.toBits()
        return result
    }

    override fun toString(): String {
        return "CustomPreset(presetName=$presetName, virSlider=$virSlider, bbSlider=$bbSlider, loudSlider=$loudSlider, slider=$slider, spinnerPos=$spinnerPos, virSwitch=$virSwitch, bbSwitch=$bbSwitch, loudSwitch=$loudSwitch, eqSwitch=$eqSwitch, customSelected=$customSelected, reverbSwitch=$reverbSwitch, reverbSlider=$reverbSlider, channelBalSwitch=$channelBalSwitch, channelBalSlider=$channelBalSlider)"
    }
}
