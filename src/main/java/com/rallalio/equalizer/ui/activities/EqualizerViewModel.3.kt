package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.audio.AudioDevice
import com.rallalio.equalizer.ProfileRepository
import com.rallalio.equalizer.R
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import menu.MenuAction
import menu.MenuItem
import app.preset.CustomPreset
import app.preset.FrequencySetting

class EqualizerViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Application
    private val bandLabels2: List<String>
    private val bandMaxValue: Int
    private val bandStep: Int
    private val frameLimit: Int
    private val profileIndex: Int
    private var currentProfileId: Int
    private var bandIndex: Int
    private var bandCount: Int
    private var bandGains: FloatArray
    private var presets: MutableList<FrequencySetting>
    private var bandLabels: MutableList<String>
    private val repository: ProfileRepository
    private var virtualizerStrength: Int
    private var bassBoostLevel: Int
    private var reverbLevel: Int
    private var channelBalance: Float
    private var loudnessGain: Float
    private var bandLevels: MutableList<Int>
    private var activePresetIndex: Int
    private var eqChecked: Boolean
    private var bassBoostEnabled: Boolean
    private var loudnessEnabled: Boolean
    private var virtualizerEnabled: Boolean
    private var reverbEnabled: Boolean
    private var channelBalanceEnabled: Boolean
    private var customPresetSelected: Boolean

    private val booleanFlow: StateFlow<Boolean>

    private val eventChannel: MutableSharedFlow<UiEvent>

    val eventFlow: SharedFlow<UiEvent>

    private val profiles: LiveData<List<CustomPreset>>

    private val roomNamesLive: LiveData<List<String>>

    private val audioDevices: LiveData<List<AudioDevice>>

    fun onPresetChanged(preset: CustomPreset, selectedAudioDevice: AudioDevice) {
        // Settings are reloaded before the events are queued, so the emitted modified state
        // reflects the reloaded values.
        reloadFromSettings()
        viewModelScope.launch {
            eventChannel.emit(UiEvent.Done)
            val str = appContext.getString(
                R.string.profile_overridden,
                selectedAudioDevice.name,
                preset.presetName
            )

            eventChannel.emit(UiEvent.ShowMessage(str))
            emitModifiedState()
        }
        // Runs without waiting for the launched block, so the profile may be selected before the
        // message is shown.
        selectProfile(preset.id)
    }

    fun getLoudnessGain(): Float {
        return loudnessGain
    }

    fun onPresetFromMenuSelected(item: CustomPreset) {
        virtualizerEnabled = item.virSwitch
        virtualizerStrength = item.virSlider
        bassBoostEnabled = item.bbSwitch
        bassBoostLevel = item.bbSlider
        loudnessEnabled = item.loudSwitch
        loudnessGain = item.loudSlider
        eqChecked = item.eqSwitch
        // Convert between 5- and 10-band slider layouts
        if (item.slider.size == bandCount) {
            // bandLevels is written in place and must hold at least bandCount entries.
            for (i in 0..< bandCount) {
                bandLevels[i] = item.slider[i]
            }
        } else if (bandCount == 5 && item.slider.size == 10) {
            val averaged = UiHelper.averagePairs(item.slider)
            for (i in 0..< bandCount) {
                bandLevels[i] = averaged[i]
            }
        } else if (bandCount == 10 && item.slider.size == 5) {
            val expanded = UiHelper.interpolateBands(item.slider)
            for (i in 0..< bandCount) {
                bandLevels[i] = expanded[i]
            }
        }
        activePresetIndex = item.spinnerPos
        customPresetSelected = item.customPresetSelected
        // Runs after the levels and preset position are set, so the recalculation sees the new
        // values.
        recalculateBandGains()
        reverbEnabled = item.reverbSwitch
        reverbLevel = item.reverbSlider
        channelBalanceEnabled = item.channelBalSwitch
        channelBalance = item.channelBalSlider
        updateCurrentProfileName()
        viewModelScope.launch {
            eventChannel.emit(UiEvent.Done)
            val str = appContext.getString(R.string.preset_applied, item.presetName)
            eventChannel.emit(UiEvent.ShowMessage(str))
            emitModifiedState()
        }
        selectProfile(item.id)
    }

    fun isLoudnessEnabled(): Boolean {
        return loudnessEnabled
    }

    fun onPresetItemSelected(pos: Int) {
        // Reselecting the current position is ignored, so no preference writes, recalculation or
        // events happen.
        if (activePresetIndex == pos) {
            return
        }

        activePresetIndex = pos
        // The position is saved to preferences as well as kept in memory.
        EqualizerPrefs.spinnerPos = pos

        // The last entry is the custom preset
        if (pos == presets.size - 1) {
            customPresetSelected = true
            EqualizerPrefs.customPresetSelected = true
        } else {
            customPresetSelected = false
            EqualizerPrefs.customPresetSelected = false
        }

        // Runs after the position and custom flag are stored.
        recalculateBandGains()

        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateEqWithPreset(pos))
        }
        saveLimiterSettings()
    }

    fun getLoudnessGainText(): String {
        // The fraction is dropped by toInt before formatting.
        return UiHelper.formatPercentFromTenThousandths(loudnessGain.toInt())
    }

    fun onProfileNameTapped(text: String) {
        viewModelScope.launch {
            // An id of -1 means no profile is active, so the menu is titled with the new-profile
            // string instead of the tapped text.
            if (currentProfileId == -1) {
                val title = appContext.getString(R.string.new_profile)
                val items = listOf(
                    MenuItem(MenuAction.MENU_SAVE_AS, R.drawable.ic_menu_add, appContext.getString(R.string.save_as_profile)),
                    MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, appContext.getString(R.string.share_profile)),
                    MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, appContext.getString(R.string.load_other_profile))
                )
                eventChannel.emit(UiEvent.OpenActionBottomSheet(title, items))
            } else {
                // Check if overridable
                val isOverridable = isProfileOverridable()
                // Overridable profiles offer save, save-as and undo, while the others offer edit
                // and delete.
                if (isOverridable) {
                    val items = listOf(
                        MenuItem(MenuAction.MENU_SAVE_OVERRIDE, R.drawable.ic_menu_save, appContext.getString(R.string.save_profile_override)),
                        MenuItem(MenuAction.MENU_SAVE_AS, R.drawable.ic_menu_add, appContext.getString(R.string.save_as_new_profile)),
                        MenuItem(MenuAction.MENU_UNDO, R.drawable.ic_menu_undo, appContext.getString(R.string.undo_changes)),
                        MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, appContext.getString(R.string.share_profile)),
                        MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, appContext.getString(R.string.load_other_profile))
                    )
                    eventChannel.emit(UiEvent.OpenActionBottomSheet(text, items))
                } else {
                    val items = listOf(
                        MenuItem(MenuAction.MENU_EDIT, R.drawable.ic_menu_edit, appContext.getString(R.string.edit_profile)),
                        MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, appContext.getString(R.string.share_profile)),
                        MenuItem(MenuAction.MENU_DELETE, R.drawable.ic_menu_delete, appContext.getString(R.string.delete_profile)),
                        MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, appContext.getString(R.string.load_other_profile))
                    )
                    eventChannel.emit(UiEvent.OpenActionBottomSheet(text, items))
                }
            }
        }
    }

    fun getProfileIndex(): Int {
        return profileIndex
    }

    fun onReverbCheckChanged(checked: Boolean) {
        reverbEnabled = checked
        EqualizerPrefs.reverbSwitch = checked

        viewModelScope.launch {
            // isReverbChecked is read when the coroutine runs, not when the switch changed.
            eventChannel.emit(UiEvent.ToggleReverbVisibility(isReverbChecked()))
            emitModifiedState()
        }

        // Saved after the coroutine is launched, without waiting for the events.
        saveLimiterSettings()
    }

    fun getBandIndex(): Int {
        return bandIndex
    }

    fun onReverbSliderChanged(value: Int) {
        reverbLevel = value
        // Changing the slider persists the value and updates the slider only, with no
        // modified-state event or limiter save.
        EqualizerPrefs.reverbSlider = value
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateReverbEffectSlider(value))
        }
    }

    fun getCurrentProfileId(): Int {
        return currentProfileId
    }
}
