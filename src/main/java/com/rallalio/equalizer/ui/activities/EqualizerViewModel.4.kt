package com.rallalio.equalizer.ui.activities

import android.app.Application
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.audio.AutoApplyConfig
import autoapply.AutoApplyItem
import app.audio.ImageTextCheckboxData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rallalio.equalizer.ProfileRepository
import com.rallalio.equalizer.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.preset.CustomPreset
import preset.EqualizerPreset
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import java.lang.reflect.Type

class EqualizerViewModel(private val appContext: Application) : AndroidViewModel(appContext) {
    private var importedPreset: CustomPreset?
    val optionNames: List<String>
    private val bandCount: Int
    val bandLevelMax: Int
    private val bandLevelMin: Int
    private var sliderMin: Int
    private var sliderMax: Int
    var sliderStep: Int
        private set
    private var centerFrequencies: FloatArray
    private var presets: List<EqualizerPreset>
    var presetNames: List<String>
        private set
    private val profileRepository: ProfileRepository
    var bassBoostStrength: Int
        private set
    private var virtualizerStrength: Int
    var reverbPreset: Int
        private set
    private var loudnessGain: Float
    private var channelBalance: Float
    private var bandLevels: MutableList<Int>
    private var savedBandLevels: List<Int>
    var selectedPresetIndex: Int
        private set
    private var isLoudnessEnabled: Boolean
    private var isBassBoostEnabled: Boolean
    private var isVirtualizerEnabled: Boolean
    private var isEqEnabled: Boolean
    var isReverbEnabled: Boolean
        private set
    private var isChannelBalanceEnabled: Boolean
    private var isCustomPresetSelected: Boolean
    var isReverbVisible: Boolean
        private set
    private var tutorialShown: Boolean
    private val presetTitle: MutableStateFlow<String>
    private val customPresets: LiveData<List<CustomPreset>>

    fun onReverbVisibilityChanged(show: Boolean) {
        isReverbVisible = show
        EqualizerPrefs.setReverbVisible(show)
        viewModelScope.launch {
            _eventFlow.emit(
                UiEvent.ToggleReverbVisibility(isReverbVisible)
            )
        }
    }

    fun onSavePresetClicked(presetName: String, bands: List<ImageTextCheckboxData>?, preset: CustomPreset?) {
        val list = mutableListOf<Int>()
        // Only bands that are checked and have a non-null id become auto-apply devices.
        bands?.forEach { band ->
            if (band.isChecked == true) {
                band.id?.let { id ->
                    list.add(id)
                }
            }
        }

        // A preset passed in is saved as it is. Otherwise one is built from the current state,
        // using savedBandLevels rather than the live bandLevels.
        val good = preset ?: CustomPreset(
            presetName,
            bassBoostStrength,
            virtualizerStrength,
            channelBalance,
            savedBandLevels,
            selectedPresetIndex,
            isEqEnabled,
            isBassBoostEnabled,
            isVirtualizerEnabled,
            isLoudnessEnabled,
            isCustomPresetSelected,
            isReverbEnabled,
            reverbPreset,
            isChannelBalanceEnabled,
            loudnessGain
        )

        viewModelScope.launch {
            val id = profileRepository.saveProfile(good)
            val presetId = id.toInt()
            selectedId = presetId
            // Old auto-apply links are deleted before the checked devices are inserted, so saving
            // replaces the set instead of adding to it. If no band is checked, the profile ends up
            // with no auto-apply devices.
            profileRepository.deleteAutoApplyConfigs(presetId)

            list.forEach { deviceId ->
                profileRepository.insertAutoApplyConfig(AutoApplyConfig(deviceId, id.toInt()))
            }
            _eventFlow.emit(
                UiEvent.ToastEvent(
                    appContext.getString(R.string.profile_saved_successfully)
                )
            )
            // Dismiss is emitted after the toast, so the confirmation is queued before the dialog
            // closes.
            _eventFlow.emit(UiEvent.Dismiss)
        }
    }

    fun onServiceConnected() {
        viewModelScope.launch {
            refreshState()
        }
    }

    fun onServiceStoppedFromNotification() {
        // Enable flags are reloaded from EqualizerPrefs so this ViewModel matches the state
        // persisted when the notification stopped the service.
        isBassBoostEnabled = EqualizerPrefs.isBassBoostEnabled()
        isLoudnessEnabled = EqualizerPrefs.isLoudnessEnabled()
        isEqEnabled = EqualizerPrefs.isEqEnabled()
        isReverbEnabled = EqualizerPrefs.isReverbEnabled()
        isChannelBalanceEnabled = EqualizerPrefs.isChannelBalanceEnabled()
        isVirtualizerEnabled = EqualizerPrefs.isVirtualizerEnabled()
        viewModelScope.launch {
            _eventFlow.emit(UiEvent.ServiceStopped)
            refreshState()
        }
        refreshService()
    }

    fun onStartTouchingBassSlider() {
        // Touching a slider while the equalizer is off switches it on and pushes the change, so
        // the adjustment takes effect.
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    fun getLoudnessGainText(): String {
        return UiHelper.formatGain(loudnessGain)
    }

    fun onStartTouchingLoudnessSlider() {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    fun getAutoApplyItems(presetId: Int): Flow<List<AutoApplyItem>> {
        return profileRepository.getAutoApplyItems(presetId)
    }

    fun onStartTouchingEqSlider(bandIndex: Int) {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
        // Carry the levels of the selected preset over before switching to the custom preset
        if (!isCustomPresetSelected) {
            // Before switching to the custom slot, the built-in preset's levels become the
            // starting point so the bands don't jump when dragging begins. This assumes
            // selectedPresetIndex is a valid index into presets and bandLevels has at least as
            // many entries as that preset's levels.
            presets[selectedPresetIndex].levels.forEachIndexed { index, level ->
                bandLevels[index] = level
                EqualizerPrefs.setBandLevel(level, index)
            }
        }
        // The last entry of presets is the custom slot, and it is always selected together with
        // isCustomPresetSelected. With an empty presets list this would store -1.
        selectedPresetIndex = presets.size - 1
        EqualizerPrefs.setSelectedPresetIndex(selectedPresetIndex)
        isCustomPresetSelected = true
        EqualizerPrefs.setCustomPresetSelected(true)
        viewModelScope.launch {
            _eventFlow.emit(UiEvent.CustomPresetSelected)
        }
    }

    fun onStartTouchingVirtualizerSlider() {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    fun onStopTouchingEqSlider(bandIndex: Int) {
        viewModelScope.launch {
            _eventFlow.emit(
                UiEvent.BandLevelChanged(bandIndex, getFrequencyLabels()[bandIndex])
            )
        }
    }

    fun onTutorialShown() {
        tutorialShown = true
        EqualizerPrefs.setTutorialShown(true)
    }

    fun onUriDataReceived(intent: Intent) {
        val data = intent.data
        // Links to any other host are ignored. On this host, only paths starting with "s" are
        // imported, and every other path shows the update toast.
        if (data?.host == "presets.example") {
            val paths = data.pathSegments
            if (paths.firstOrNull() == "s") {
                // If the fetch or parse throws, this handler clears the loading flag so the
                // spinner doesn't stay on.
                viewModelScope.launch(CoroutineExceptionHandler { _, _ ->
                    _isLoading.value = false
                }) {
                    _isLoading.value = true
                    val code = data.getQueryParameter("a") ?: return@launch
                    val response = profileRepository.getSharedPreset(code)
                    _isLoading.value = false
                    val type: Type = object : TypeToken<CustomPreset>() {}.type
                    // JSON parsing and the database write run on the IO dispatcher, off the main
                    // thread.
                    withContext(Dispatchers.IO) {
                        val sharedPreset: CustomPreset = Gson().fromJson(response.data, type)
                        profileRepository.saveProfile(sharedPreset)
                    }
                }
            } else {
                viewModelScope.launch {
                    _eventFlow.emit(
                        UiEvent.ToastEvent(
                            // Asks the user to update the app from the Play Store
                            appContext.getString(2131886743),
                            Toast.LENGTH_SHORT
                        )
                    )
                }
            }
        }
    }
}
