package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import app.preset.CustomPreset
import app.preset.FrequencySetting
import app.ui.dialogs.SetValueBottomSheetDialog
import com.rallalio.equalizer.ProfileRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class EqualizerViewModel(private val application: Application) : AndroidViewModel(application) {

    private val bandLabels: List<String> = emptyList()
    private val frameLimit: Int = 0
    private val bandLimit: Int = 0

    private val repository = ProfileRepository(application)

    // Band data from DB
    private val bandsLiveData = repository.allProfiles.asLiveData()

    private val bandNamesFlow = MutableStateFlow("")
    private val bandNames = bandNamesFlow.asStateFlow()

    // Boolean stream for toggling dependent switches
    private val eqEnabledFlow = MutableStateFlow(false)
    private val eqEnabled = eqEnabledFlow.asStateFlow()

    // UI events
    private val _events = MutableSharedFlow<UiEvent>(replay = 0)
    /**
     * With replay = 0, an event emitted while nothing collects is lost and not delivered later.
     */
    private val events = _events.asSharedFlow()

    // Fields
    private var channelBalance = 0f
    private var loudnessGain = 0f
    private lateinit var bandGains: FloatArray
    private lateinit var presets: List<FrequencySetting>
    private lateinit var bandLabels2: List<String>
    private var activePresetIndex = 0
    private var bandCount2 = 0
    private var bassEnabled = false
    private var bassBoostEnabled = false
    private var bassBoostEnabled2 = false
    private var bassBoostEnabled3 = false
    private var channelBalanceMode = false
    private var autoGainEnabled = false
    private var legacyMode = false
    private var loudnessChecked = false
    private var loudnessEnabled = false
    private var isBackupPending = false
    private var currentBandIndex: Int = 0
    private var bandIndex: Int = 0
    private var revisionCount = 0
    private var bandLevels = mutableListOf<Int>()
    private var bandValues: List<Int> = mutableListOf()

    private var eqChecked = false

    /**
     * Ignores a value equal to the level already shown (the active preset's level in preset mode,
     * bandLevels in custom mode), so no write or event happens for a no-op change.
     */
    fun onEqSliderValueChangedFromBottomSheet(index: Int, level: Double) {
        val desiredLevel = UiHelper.toBandLevel(level)
        if (!bassEnabled) {
            if (presets[activePresetIndex].frequencies[index] == desiredLevel) return
        } else {
            if (bandLevels[index] == desiredLevel) return
        }

        // Switching to the custom preset: start from the current preset's levels
        if (!bassEnabled) {
            // Leaving preset mode copies that preset's levels into bandLevels first, so the other
            // bands keep what the user was hearing.
            presets[activePresetIndex].frequencies
                .forEachIndexed { bandIndex, preset ->
                    bandLevels[bandIndex] = preset
                    EqualizerPrefs.setBandLevel(preset, bandIndex)
                }
        }
        // The last entry in presets is the custom slot; any manual band edit selects it.
        activePresetIndex = presets.size - 1
        EqualizerPrefs.setActivePresetIndex(activePresetIndex)
        bassEnabled = true
        EqualizerPrefs.setBassEnabled(true)

        bandLevels[index] = desiredLevel
        // The level is scaled by 1/3000, so an interpolated value of 1500 gives a gain of 0.5f.
        bandGains[index] = UiHelper.interpolate(currentBandIndex, bandIndex, desiredLevel)
            .toFloat() / 3000

        EqualizerPrefs.setBandLevel(bandLevels[index], index)
        viewModelScope.launch {
            _events.emit(UiEvent.UpdateEqEnabledState(isLoudnessEnabled()))
        }
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    fun observeBand(bandId: Int): Flow<CustomPreset> = repository.getPresetById(bandId)

    fun onFrameDurationChanged() {
        viewModelScope.launch {
            emitModifiedStateOf()
        }
    }

    fun getBandsLiveData(): LiveData<List<CustomPreset>> = bandsLiveData

    fun isLoudnessEnabled(): Boolean = eqChecked

    fun incrementRevision() {
        // Pre-increment stores the new count, so the first call saves 1.
        val current = ++revisionCount
        EqualizerPrefs.setRevision(current)
    }

    fun onLegacyModeChanged() {
        // Band data is rebuilt before legacy mode is re-read from prefs.
        onNoOfBandChanged()
        legacyMode = EqualizerPrefs.isLegacyMode()
        viewModelScope.launch {
            _events.emit(UiEvent.UpdateChannelBalEnabledState(isChannelBalanceChecked()))
        }
    }

    fun getEvents(): SharedFlow<UiEvent> = events

    fun getFrameLimit(): Int = frameLimit

    fun onLoudnessCheckChanged(checked: Boolean) {
        loudnessEnabled = checked
        EqualizerPrefs.setLoudnessEnabled(checked)
        viewModelScope.launch {
            _events.emit(UiEvent.UpdateLoudnessEnabledState(isLoudnessEnabled2()))
            emitModifiedStateOf()
        }
        updateCurrentProfileName()
    }

    fun getPresets(): List<FrequencySetting> = presets

    fun onLoudnessGainTvClicked(position: Int) {
        // The dialog edits loudness as a percent in 0..100 with step 1.
        val initModel = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            UiHelper.toPercentFromTenThousandth(loudnessGain.toInt()),
            0.0,
            100.0,
            1.0,
            false,
            position
        )
        viewModelScope.launch {
            _events.emit(UiEvent.ApplyGain(initModel))
        }
    }

    fun getSavedBandLevels(): List<Int> = bandValues

    fun onLoudnessSliderChanged(progress: Int) {
        loudnessGain = progress.toFloat()
        EqualizerPrefs.setLoudnessGain(loudnessGain)
        viewModelScope.launch {
            _events.emit(UiEvent.UpdateLoudnessEffectSlider(progress))
            _events.emit(UiEvent.UpdateLoudnessEffectLabel(UiHelper.formatPercentFromTenThousandths(progress)))
        }
    }

    fun onLoudnessValueChangedFromBottomSheet(usedRealValue: Double) {
        // The percent is rounded first, so 42.6 is stored as the ten-thousandths of 43.
        loudnessGain = UiHelper.toTenThousandthsFromPercent(usedRealValue.roundToInt())
        EqualizerPrefs.setLoudnessGain(loudnessGain)
        viewModelScope.launch {
            _events.emit(UiEvent.UpdateLoudnessEnabledState(isLoudnessEnabled2()))
        }
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    /**
     * Labels come from bandLevels in custom mode, otherwise from the active preset.
     */
    fun getBandLevelLabels(): List<String> = (0..<bandCount2).map {
        if (bassEnabled)
            UiHelper.formatDecibels(bandLevels[it])
        else UiHelper.formatDecibels(presets[activePresetIndex].frequencies[it])
    }

    /**
     * A band-count change resets these toggles to off before the settings are saved.
     */
    fun onNoOfBandChanged() {
        bandCount2 = EqualizerPrefs.getBandCount()
        this.loudnessEnabled = false
        bassBoostEnabled = false
        isBackupPending = false
        this.eqChecked = false
        bassBoostEnabled3 = false

        // Exactly 10 bands goes through interpolateBands; every other count goes through
        // averagePairs.
        if (bandCount2 == 10) {
            bandLevels = UiHelper.interpolateBands(bandLevels).toMutableList()
        } else {
            bandLevels = UiHelper.averagePairs(bandLevels).toMutableList()
        }
        // bandValues points at the same list as bandLevels, so later edits to bandLevels also show
        // in getSavedBandLevels().
        bandValues = bandLevels
        // A fresh zeroed array sized to the new band count; recalculateBandGains() fills it after
        // presets and labels are rebuilt.
        bandGains = FloatArray(bandCount2)

        presets = UiHelper.getEqualizerPresets(bandCount2)
        bandLabels2 = UiHelper.getFrequencyLabels(bandCount2)

        recalculateBandGains()

        saveAllSettings()

        viewModelScope.launch {
            // Emitted in one coroutine, so collectors always get Clear before Cancel.
            _events.emit(UiEvent.Clear)
            _events.emit(UiEvent.Cancel)
        }
    }

    fun getLoudnessText(): String {
        return UiHelper.formatPercentLabel(channelBalance)
    }

    fun onOnlyAttachToMusicPlayerModeChanged() {
        viewModelScope.launch {
            emitModifiedStateOf()
            _events.emit(UiEvent.Cancel)
        }
    }

    fun getBooleanFlow(): StateFlow<Boolean> = eqEnabled
}
