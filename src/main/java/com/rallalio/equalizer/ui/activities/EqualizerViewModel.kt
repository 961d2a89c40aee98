package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.audio.AudioDevice
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import app.preset.CustomPreset
import app.preset.FrequencySetting
import app.ui.dialogs.SetValueBottomSheetDialog
import com.rallalio.equalizer.ProfileRepository
import com.rallalio.equalizer.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EqualizerViewModel(appContext: Application) : AndroidViewModel(appContext) {

    companion object

    private var currentProfile: CustomPreset? = null

    private val application = appContext

    private val bandLabels: List<String> = listOf(
        "None", "Small room", "Medium room",
        "Large room", "Medium hall", "Large hall"
    )


    /**
     * 3000 equals the span of those bounds, 1500 - (-1500).
     */
    private val frameLimit = 3000
    private val bandCount = 1000
    private val bandStep = 1000
    private val bandMaxValue = 10000

    /**
     * This value and bandIndex are the lower and upper bounds passed to inverseInterpolate and
     * shown as the dialog's minimum and maximum.
     */
    private var currentBandIndex = -1500
    private var bandIndex = 1500
    private var bandCount2 = EqualizerPrefs.getBandCount()

    /**
     * The band arrays are sized once from the stored band count; reloadFromSettings refills them
     * but never resizes them.
     */
    private var bandGains = FloatArray(bandCount2)
    private var presets: List<FrequencySetting> = UiHelper.getEqualizerPresets(bandCount2)
    private var bandLabels2: List<String> = UiHelper.getFrequencyLabels(bandCount2)

    private val repository: ProfileRepository = ProfileRepository(appContext)

    private var modeIndex: Int = EqualizerPrefs.getModeIndex()
    private var bassBoostLevel: Int = EqualizerPrefs.getBassBoostLevel()
    private var bassBoostFrequency: Int = EqualizerPrefs.getBassBoostFrequency()
    private var channelBalance: Float = EqualizerPrefs.getChannelBalance()
    private var loudnessGain: Float = EqualizerPrefs.getLoudnessGain()
    private var bandLevels: MutableList<Int> =
        MutableList(bandCount2) { EqualizerPrefs.getBandLevel(it) }
    /**
     * bandValues and bandLevels are the same list, so band levels written in reloadFromSettings
     * are also what recalculateBandGains and dispatchGainChange read.
     */
    private var bandValues = bandLevels
    private var activePresetIndex = EqualizerPrefs.getActivePresetIndex()
    private var eqChecked = EqualizerPrefs.isEqChecked()
    private var bassBoostEnabled3 = EqualizerPrefs.isBassBoostEnabled3()
    private var loudnessEnabled = EqualizerPrefs.isLoudnessEnabled()
    private var isBackupPending = EqualizerPrefs.isBackupPending()
    private var bassBoostEnabled =
        EqualizerPrefs.isBassBoostEnabled() && EqualizerPrefs.isBassBoostEnabled2()
    private var balanceEnabled = EqualizerPrefs.isBalanceEnabled()
    private var bassEnabled = EqualizerPrefs.isBassEnabled()
    private var bassBoostEnabled2 = EqualizerPrefs.isBassBoostEnabled2()
    private var autoGainEnabled = EqualizerPrefs.isAutoGainEnabled()
    private var surroundEnabled = EqualizerPrefs.isSurroundEnabled()
    private var launchCount = EqualizerPrefs.getLaunchCount()
    private var loudnessChecked = EqualizerPrefs.isLoudnessChecked()

    private val bandNamesState =
        MutableStateFlow(application.getString(R.string.new_profile))
    private val bandNamesFlow: StateFlow<String> = bandNamesState

    private val booleanState = MutableStateFlow<Boolean>(false)
    private val booleanFlow: StateFlow<Boolean> = booleanState

    /**
     * With no replay or buffer, an event emitted while nothing is collecting is dropped.
     */
    private val eventChannel = MutableSharedFlow<UiEvent>()
    private val eventFlow: SharedFlow<UiEvent> = eventChannel

    private val allPresets: LiveData<List<CustomPreset>> = repository.getAllPresets().asLiveData()
    private val presetNames: LiveData<List<String>> = repository.getPresetNames().asLiveData()
    private val audioDevices: LiveData<List<AudioDevice>> = repository.getAudioDevices().asLiveData()
    private val devicePresets: LiveData<List<CustomPreset>> = repository.getDevicePresets().asLiveData()

    /**
     * The name is filled in by a coroutine, so until it finishes, the profile name flow holds the
     * "new profile" text.
     */
    init {
        recalculateBandGains()
        updateCurrentProfileName()
    }

    private fun recalculateBandGains() {
        // Without a custom profile, gains come from the built-in preset at activePresetIndex,
        // which must be a valid index into presets. That preset must have no more frequencies than
        // bandCount2.
        if (!bassEnabled) {
            presets[activePresetIndex].frequencies.forEachIndexed { i, v ->
                bandGains[i] = UiHelper.inverseInterpolate(
                    currentBandIndex,
                    bandIndex,
                    v
                ).toFloat() / frameLimit
            }
        } else {
            // With a custom profile, gains come from the user's stored band levels.
            bandValues.forEachIndexed { i, v ->
                bandGains[i] = UiHelper.inverseInterpolate(
                    currentBandIndex,
                    bandIndex,
                    v
                ).toFloat() / frameLimit
            }
        }
    }

    private fun isProfileLocked(): Boolean = EqualizerPrefs.isProfileLocked()

    /**
     * A locked profile always counts as modified. If no preset matches the selected id, the
     * profile counts as unmodified.
     */
    private suspend fun isCurrentProfileModified(): Boolean {
        if (isProfileLocked()) {
            return true
        }
        var modified = false

        // first() takes only the current value of the flow and does not keep observing.
        repository.getPresetFlow(readSelectedId()).first()?.let {
            // The reverb switch is compared only when bassBoostEnabled2 is set, and the channel
            // balance switch only when autoGainEnabled is set. The preset position matters only
            // when no custom profile is used.
            modified = it.eqSwitch != eqChecked ||
                    it.bbSwitch != bassBoostEnabled3 ||
                    it.loudSwitch != loudnessEnabled ||
                    it.virSwitch != isBackupPending ||
                    bassBoostEnabled2 && it.reverbSwitch != bassBoostEnabled ||
                    autoGainEnabled && it.channelBalSwitch != balanceEnabled ||
                    it.customSelected != bassEnabled || !bassEnabled && it.spinnerPos != activePresetIndex
        }
        return modified
    }

    private fun saveOverrideProfile() {
        viewModelScope.launch {
            observeBand(readSelectedId()).first()?.let {
                val customPreset = CustomPreset(
                    it.presetName,
                    getReverbRoom(),
                    getBassBoostLevel(),
                    getVirtualizerStrength(),
                    getSavedBandLevels(),
                    getReverbDecay(),
                    getVirtualizerChecked(),
                    isBassBoostEnabled(),
                    isLoudnessEnabled2(),
                    isLoudnessEnabled(),
                    getBassEnabled(),
                    isReverbChecked(),
                    getEqSpinnerPosition(),
                    isChannelBalanceChecked(),
                    getChannelBalance()
                )
                // The saved object keeps the id of the preset it was built from.
                customPreset.id = it.id
                val result = repository.saveProfile(customPreset)

                // The id returned by the save becomes the selected preset, which clears the
                // custom-profile flag and refreshes the displayed name.
                applyPreset(result.toInt())

                // The message is sent only after the save returns, and only when a preset for the
                // selected id was found.
                eventChannel.emit(
                    UiEvent.ShowMessage(application.getString(R.string.profile_saved_successfully))
                )
            }
        }

    }

    fun getBandGains(): FloatArray {
        return bandGains
    }

    fun getProfileName(): StateFlow<String> {
        return bandNamesFlow
    }

    private fun setCustomProfileActive(active: Boolean) {
        EqualizerPrefs.setCustomProfileActive(active)
    }

    /**
     * The custom flag is cleared before the index is stored, so the name refresh runs against the
     * new selection.
     */
    private fun applyPreset(presetId: Int) {
        setCustomProfileActive(false)
        EqualizerPrefs.setPresetIndex(presetId)
        updateCurrentProfileName()
    }

    /**
     * Band levels are written in place rather than replacing the list, so the bandValues alias
     * stays in step. Gains are recalculated last so they reflect the reloaded values.
     */
    private fun reloadFromSettings() {
        eqChecked = EqualizerPrefs.isEqChecked()
        for (i in 0 until bandCount2) {
            bandLevels[i] = EqualizerPrefs.getBandLevel(i)
        }
        activePresetIndex = EqualizerPrefs.getActivePresetIndex()
        bassEnabled = EqualizerPrefs.isBassEnabled()
        isBackupPending = EqualizerPrefs.isBackupPending()
        modeIndex = EqualizerPrefs.getModeIndex()
        bassBoostEnabled3 = EqualizerPrefs.isBassBoostEnabled3()
        bassBoostLevel = EqualizerPrefs.getBassBoostLevel()
        loudnessEnabled = EqualizerPrefs.isLoudnessEnabled()
        loudnessGain = EqualizerPrefs.getLoudnessGain()
        bassBoostEnabled2 = EqualizerPrefs.isBassBoostEnabled2()
        surroundEnabled = EqualizerPrefs.isSurroundEnabled()
        autoGainEnabled = EqualizerPrefs.isAutoGainEnabled()
        bassBoostEnabled = EqualizerPrefs.isBassBoostEnabled()
        bassBoostFrequency = EqualizerPrefs.getBassBoostFrequency()
        balanceEnabled = EqualizerPrefs.isBalanceEnabled()
        channelBalance = EqualizerPrefs.getChannelBalance()
        recalculateBandGains()
    }

    private suspend fun emitBackOrClear() {
        // Back is emitted if any effect switch is on; Clear is emitted only when all six are off.
        if (eqChecked || bassBoostEnabled3 || loudnessEnabled || isBackupPending || bassBoostEnabled || balanceEnabled) {
            eventChannel.emit(UiEvent.Back)
        } else {
            eventChannel.emit(UiEvent.Clear)
        }
    }

    private fun saveLoudnessSettings() {
        EqualizerPrefs.setBassBoostEnabled3(bassBoostEnabled3)
        EqualizerPrefs.setBassBoostLevel(bassBoostLevel)
    }

    private fun saveLimiterSettings() {
        EqualizerPrefs.setBalanceEnabled(balanceEnabled)
        EqualizerPrefs.setChannelBalance(channelBalance)
    }

    /**
     * Writes every settings group back to preferences; each helper covers a fixed set of fields.
     */
    private fun saveAllSettings() {
        saveBandGains()
        saveVirtualizerSettings()
        saveLoudnessSettings()
        saveReverbSettings()
        saveBassSettings()
        saveLimiterSettings()
        saveSurroundSettings()
    }

    private fun saveBandGains() {
        EqualizerPrefs.setEqChecked(eqChecked)
        for (i in 0 until bandCount2) {
            EqualizerPrefs.setBandLevel(bandLevels[i], i)
        }
        EqualizerPrefs.setActivePresetIndex(activePresetIndex)
        EqualizerPrefs.setBassEnabled(bassEnabled)
    }

    private fun saveReverbSettings() {
        EqualizerPrefs.setLoudnessEnabled(loudnessEnabled)
        EqualizerPrefs.setLoudnessGain(loudnessGain)
    }

    private fun saveBassSettings() {
        EqualizerPrefs.setBassBoostEnabled2(bassBoostEnabled2)
        EqualizerPrefs.setBassBoostEnabled(bassBoostEnabled)
        EqualizerPrefs.setBassBoostFrequency(bassBoostFrequency)
    }

    private fun saveVirtualizerSettings() {
        EqualizerPrefs.setBackupPending(isBackupPending)
        EqualizerPrefs.setModeIndex(modeIndex)
    }

    private fun saveSurroundSettings() {
        EqualizerPrefs.setSurroundEnabled((surroundEnabled))
    }

    private fun readSelectedId(): Int = EqualizerPrefs.getSelectedId()

    /**
     * If no preset exists for the selected id, the name falls back to the "new profile" text.
     */
    private fun updateCurrentProfileName() {
        viewModelScope.launch {
            repository.getPresetFlow(readSelectedId()).first()?.let { lVal ->
                if (!isCurrentProfileModified()) {
                    bandNamesState.value = lVal.presetName
                } else {
                    // A preset that differs from the current settings is shown under the
                    // modified-name format.
                    bandNamesState.value =
                        application.getString(R.string.modified_profile_name, lVal.presetName)

                }
            } ?: run {
                bandNamesState.value = application.getString(R.string.new_profile)
            }
        }
    }

    fun dispatchGainChange(index: Int, viewId: Int) {
        // This uses the same source choice as recalculateBandGains, so the dialog opens at the
        // value behind the shown gain.
        val bands = if (bassEnabled) bandValues else presets[activePresetIndex].frequencies

        val model = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_DB,
            UiHelper.toDecimalDecibels(bands[index]),
            UiHelper.toDecimalDecibels(currentBandIndex),
            UiHelper.toDecimalDecibels(bandIndex),
            0.1,
            true,
            viewId
        )

        viewModelScope.launch {
            eventChannel.emit(
                UiEvent.ApplyGain(model)
            )
        }
    }



}
