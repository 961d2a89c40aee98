package app.convert

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's stored settings, one SharedPreferences value per member. Values that a CustomPreset
 * holds carry that field's name.
 */
object EqualizerPrefs {
    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("equalizer_prefs", Context.MODE_PRIVATE)
    }

    // Preset fields
    var eqSwitch by Pref(false)
    var bbSwitch by Pref(false)
    var bbSlider by Pref(0)
    var virSwitch by Pref(false)
    var virSlider by Pref(0)
    var loudSwitch by Pref(false)
    var loudSlider by Pref(0f)
    var reverbSwitch by Pref(false)
    var reverbSlider by Pref(0)
    var channelBalSwitch by Pref(false)
    var channelBalSlider by Pref(0f)
    var spinnerPos by Pref(0)
    var customSelected by Pref(false)
    var bandCount by Pref(5)

    fun getBandLevel(index: Int): Int = prefs.getInt("band_level_$index", 0)

    fun setBandLevel(level: Int, index: Int) = prefs.edit().putInt("band_level_$index", level).apply()

    /** Id of the selected stored preset; -1 when none is. */
    var presetId by Pref(-1)
    /** Set once the settings differ from the selected preset. */
    var customProfileActive by Pref(false)

    // Screen options
    var volumeVisible by Pref(false)
    var reverbVisible by Pref(false)
    var channelBalVisible by Pref(false)
    var tutorialShown by Pref(false)
    var revision by Pref(0)
    var launchCount by Pref(0)
    var loudnessChecked by Pref(false)
    var ratingBlocked by Pref(false)

    // Effect engine
    var legacyMode by Pref(false)
    var waitForSession by Pref(false)
    var restartOnKill by Pref(false)
    var autoApply by Pref(false)
    var preCutoffFrequency by Pref(80)
    var frameDuration by Pref(10)
    var minGainLevel by Pref(15)
    var maxGainLevel by Pref(20)

    // The player's audio session, as its broadcast announced it
    var savedSessionId by Pref(0)
    var savedPresetName: String?
        get() = prefs.getString("savedPresetName", null)
        set(value) = prefs.edit().putString("savedPresetName", value).apply()

    private class Pref<T : Any>(private val default: T) : ReadWriteProperty<EqualizerPrefs, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: EqualizerPrefs, property: KProperty<*>): T = when (default) {
            is Boolean -> prefs.getBoolean(property.name, default)
            is Int -> prefs.getInt(property.name, default)
            is Float -> prefs.getFloat(property.name, default)
            else -> throw IllegalArgumentException(property.name)
        } as T

        override fun setValue(thisRef: EqualizerPrefs, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            when (value) {
                is Boolean -> editor.putBoolean(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is Float -> editor.putFloat(property.name, value)
            }
            editor.apply()
        }
    }
}
