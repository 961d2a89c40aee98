package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.AutoApplyConfig
import app.audio.ImageTextCheckboxData
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import app.preset.CustomPreset
import app.ui.dialogs.SetValueBottomSheetDialog
import com.rallalio.equalizer.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class EqualizerViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Application
    private val repository: ProfileRepository
    private var currentProfile: CustomPreset? = null

    private val booleanState: MutableStateFlow<Boolean>

    fun dissmissDialog() {
        booleanState.value = false
    }

    private var bassEnabled = false
    private var surroundEnabled = false

    // =========================================================
    // VIRTUALIZER
    // =========================================================

    var virtualizerChecked = false
        private set

    fun onVirCheckChanged(checked: Boolean) {
        virtualizerChecked = checked
        with(EqualizerPrefs) {
            setVirtualizerChecked(checked)
        }
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateVirEnabledState(virtualizerChecked))
            emitModifiedStateOf()
        }
        updateCurrentProfileName()
    }

    private var bandGains: Int = 0

    val volumeVisible: Boolean get() = surroundEnabled

    val virtualizerLabel: String
        get() = with(UiHelper) {
            formatPercentAlt(bandGains)
        }


    fun onVirSliderChanged(progress: Int) {
        bandGains = progress
        with(EqualizerPrefs) {
            setVirtualizerLevel(progress)
        }
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateVirEffectSlider(progress))
            eventFlow.emit(
                UiEvent.UpdateVirEffectLabel(
                    with(UiHelper) {
                        formatPercentAlt(progress)
                    }
                )
            )
        }
    }

    fun onVirValueChangedFromBottomSheet(value: Double) {
        // The value is rounded to the nearest integer before conversion, so 49.6 becomes 50.
        val virProgress = with(UiHelper) { value.roundToInt().toPercentFromThousandths() }
        bandGains = virProgress
        with(EqualizerPrefs) {
            setVirtualizerLevel(virProgress)
        }
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateVirEnabledState(virtualizerChecked))
        }
        // The custom profile is switched on and renamed only when the profile is not locked.
        if (!isProfileLocked) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    private var autoGainEnabled = false

    val settingsVisible: Boolean
        get() = autoGainEnabled

    fun onVirtualizerGainTvClicked(id: Int) {
        // The dialog is limited to 0–100 in steps of 1. The button id is passed through so the
        // result can be matched to the view that opened it.
        val initModel = SetValueBottomSheetDialog.InitModel(
            valueType = SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            currentValue = with(UiHelper) { bandGains.toPercentInt() },
            minValue = 0.0,
            maxValue = 100.0,
            increment = 1.0,
            showInGb = false,
            buttonId = id
        )
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ApplyGain(initModel))
        }
    }

    fun onVolumeVisibilityChanged(visible: Boolean) {
        surroundEnabled = visible
        EqualizerPrefs.setVolumeVisible(visible)
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ToggleVolumeVisibility(volumeVisible))
        }
    }

    private var balanceEnabled = false
    private var channelBalance = 0f

    fun getBassEnabled() = bassEnabled

    fun resetChannelBal() {
        // Resetting to 0f makes isBalanceActive false even while balance stays enabled.
        channelBalance = 0f
        saveLimiterSettings()
        viewModelScope.launch {
            eventFlow.emit(
                UiEvent.UpdateChannelBalEnabledState(
                    isChannelBalanceChecked
                )
            )
        }
    }

    /**
     * Balance counts as active only when it is enabled and the value is non-zero.
     */
    val isBalanceActive: Boolean get() = channelBalance != 0f && balanceEnabled

    fun saveAndApplySharedProfile(name: String, ids: List<ImageTextCheckboxData>?) {
        // ids of the checked devices the profile gets auto-applied to
        val idsList = arrayListOf<Int>()
        // A null list yields no auto-apply configs. Items whose isChecked is false or null, or
        // whose id is null, are skipped.
        ids?.forEach { item ->
            if (item.isChecked
            == true) {
                item.id?.let {
                    idsList.add(it.toInt())
                }
            }
        }
        // Nothing is saved when there is no current profile, and then no message is emitted.
        currentProfile?.let { preset ->
            preset.presetName = name
            viewModelScope.launch {
                val id = repository.insertPreset(preset)
                setSelectedId(id.toInt())
                repository.clearBands(id.toInt())
                // One auto-apply config is inserted per checked device, each pointing at the newly
                // inserted preset id.
                for (audioDeviceId in idsList)
                    repository.insertAutoApplyConfig(AutoApplyConfig(audioDeviceId, id.toInt()))
                preset.id = id.toInt()
                // The stored id is copied into the preset first, so the selection handler receives
                // the saved row's id rather than the id it had before saving.
                onPresetFromMenuSelected(preset)
                eventFlow.emit(
                    UiEvent.ShowMessage(
                        // "saved and applied successfully" message
                        appContext.getString(2131886638)
                    )
                )
            }
        }
    }

}
