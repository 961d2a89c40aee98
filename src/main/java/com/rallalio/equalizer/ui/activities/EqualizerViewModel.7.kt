package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.audio.AudioDevice
import com.rallalio.equalizer.ProfileRepository
import com.rallalio.equalizer.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import app.preset.CustomPreset
import app.preset.FrequencySetting
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import kotlin.math.roundToInt

// Holds the equalizer screen state, stores every change in the preferences and reports it to the UI as events.
class EqualizerViewModel(private val appContext: Application) : AndroidViewModel(appContext) {
    companion object

    private var currentProfile: CustomPreset? = null
    private lateinit var bandLabels: List<String>
    private var bandCount = 0
    private var bandStep = 0
    private var bandMaxValue = 0
    private var currentBandIndex = 0
    private var bandIndex = 0
    private var bandCount2 = 0
    private lateinit var bandGains: FloatArray
    private lateinit var frequencySettings: List<FrequencySetting>
    private lateinit var names: List<String>
    private lateinit var repository: ProfileRepository
    private var bassBoostLevel = 0
    private var channelBalance = 0f
    private var loudnessGain = 0f
    private lateinit var bandLevels: MutableList<Int>
    private lateinit var bandValues: List<Int>
    private var activePresetIndex = 0
    private var eqChecked = false
    private var bassBoostEnabled = false
    private var loudnessEnabled = false
    private var balanceEnabled = false
    private var bassEnabled = false
    private var autoGainEnabled = false
    private var loudnessChecked = false
    /**
     * Every lateinit field must be assigned before any handler runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var eventFlow: MutableSharedFlow<UiEvent>
    private lateinit var presetsLiveData: LiveData<List<AudioDevice>>
    private lateinit var bandsLiveData: LiveData<List<CustomPreset>>

    fun onEqCheckChanged(checked: Boolean) {
        eqChecked = checked
        EqualizerPrefs.setEqEnabled(checked)
        // Preferences are written before this coroutine is launched, so the events follow the
        // saved state.
        viewModelScope.launch {
            eventFlow.emit(UiEvent.EqCheckedEvent(isLoudnessEnabled()))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }

    fun onChannelBalCheckChanged(checked: Boolean) {
        balanceEnabled = checked
        EqualizerPrefs.setBalanceEnabled(checked)
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ChannelBalCheckedEvent(isChannelBalanceChecked()))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }

    fun onChannelBalVisibilityChanged(visible: Boolean) {
        autoGainEnabled = visible
        EqualizerPrefs.setChannelBalVisible(visible)
        // Reloads the balance flag from preferences so the field matches what is stored after the
        // visibility change.
        balanceEnabled = EqualizerPrefs.isChannelBalanceEnabled()
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ChannelBalVisibilityEvent(getSettingsVisible()))
        }
    }

    /**
     * bandIndex must be a valid index into both bandLevels and bandGains, or the writes below
     * throw IndexOutOfBoundsException.
     */
    fun onEqSliderChanged(bandIndex: Int, progress: Int) {
        // The parameter shadows the field, so `this.bandIndex` here is the field while the plain
        // `bandIndex` is the slider's index.
        bandLevels[bandIndex] = UiHelper.interpolate(currentBandIndex, this.bandIndex, progress)
        // The gain is the raw slider progress divided by 3000, so progress 1500 gives 0.5 and
        // progress 0 gives 0.
        bandGains[bandIndex] = (progress.toFloat() / 3000)
        // Preferences receive the interpolated level, not the raw progress.
        EqualizerPrefs.setBandGain(bandLevels[bandIndex], bandIndex)
        viewModelScope.launch {
            eventFlow.emit(
                UiEvent.EqSliderLabelEvent(
                    bandIndex,
                    UiHelper.formatDecibels(bandLevels[bandIndex])
                )
            )
            // Both events go out from one coroutine, so collectors see the label update before the
            // slider update.
            eventFlow.emit(UiEvent.EqSliderChangedEvent(bandIndex, progress))
        }
    }

    fun onChannelBalSliderChanged(balance: Float) {
        channelBalance = balance
        EqualizerPrefs.setChannelBalance(balance)
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ChannelBalSliderChangedEvent(balance))
        }
    }

    fun onBassBoostSliderChanged(bassBoost: Int) {
        bassBoostLevel = bassBoost
        EqualizerPrefs.setBassBoostLevel(bassBoost)
        viewModelScope.launch {
            eventFlow.emit(UiEvent.BassBoostSliderChangedEvent(bassBoost))
            eventFlow.emit(
                UiEvent.BassBoostLabelChangedEvent(
                    UiHelper.formatPercent(
                        bassBoost
                    )
                )
            )
        }
    }

    fun onBassBoostValueChangedFromBottomSheet(bassBoost: Double) {
        // The value is rounded to an Int before conversion, so 499.6 is converted as 500.
        bassBoostLevel = UiHelper.toPercentFromThousandth(bassBoost.roundToInt())
        EqualizerPrefs.setBassBoostLevel(bassBoostLevel)
        viewModelScope.launch {
            eventFlow.emit(UiEvent.BassBoostEnabledEvent(isBassBoostEnabled()))
        }
        // A locked profile keeps its selection and name; otherwise this change switches to the
        // custom profile.
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    fun getPresetsLiveData(): LiveData<List<AudioDevice>> {
        return presetsLiveData
    }

    fun getBandCount(): Int {
        return bandCount
    }

    fun getBassBoostLevel(): Int {
        return bassBoostLevel
    }

    fun isChannelBalanceChecked(): Boolean {
        return balanceEnabled
    }

    fun getChannelBalance(): Float {
        return channelBalance
    }

    fun isBassBoostEnabled(): Boolean {
        return bassBoostEnabled
    }

    fun getBassBoostText(): String {
        return UiHelper.formatPercent(bassBoostLevel)
    }

    fun onEditPresetSelected(customPreset: CustomPreset) {
        viewModelScope.launch {
            eventFlow.emit(UiEvent.EditCustomPreset(customPreset.id))
        }
    }

    fun onDeletePresetSelected(customPreset: CustomPreset) {
        viewModelScope.launch {
            // Deleting the selected preset clears the selection.
            if (activePresetIndex == customPreset.id) {
                activePresetIndex = -1
            }
            repository.deleteById(customPreset.id)
            repository.delete(customPreset)
            eventFlow.emit(UiEvent.ToastEvent(appContext.getString(R.string.profile_deleted_successfully)))
        }
    }

    /**
     * Only re-emits the modified state; no field or preference changes here.
     */
    fun onEffectSettingsChanged() {
        viewModelScope.launch {
            emitModifiedState()
        }
    }
}
