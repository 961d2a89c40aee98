package com.rallalio.equalizer.ui.activities

import androidx.lifecycle.ViewModel
import com.google.android.material.snackbar.Snackbar
import app.ui.dialogs.SetValueBottomSheetDialog
import options.OptionItem

class EqualizerViewModel : ViewModel() {

    companion object

    /**
     * Sealed, so a `when` over UiEvent with no else branch must list every subtype, and adding a
     * subtype breaks such handlers until they cover it.
     */
    sealed class UiEvent {
        /**
         * Events without data are singleton objects compared by identity. Events with data are
         * data classes, equal whenever their fields match.
         */
        object Refresh : UiEvent()

        object Done : UiEvent()

        object Cancel : UiEvent()
        object Save : UiEvent()
        object Reset : UiEvent()

        object Dismiss : UiEvent()

        object Back : UiEvent()
        object Clear : UiEvent()

        object Close : UiEvent()

        data class OpenSetValueDialog(
            val initModel: SetValueBottomSheetDialog.InitModel
        ) : UiEvent()

        data class OpenActionBottomSheet(
            val title: String, val items: List<OptionItem>
        ) : UiEvent()

        /**
         * Leaving out length gives Snackbar.LENGTH_SHORT.
         */
        data class ShowSnackBar(
            val message: String, val length: Int = Snackbar.LENGTH_SHORT
        ) : UiEvent()

        data class ShowShareSheet(val msg: String) : UiEvent()
        data class EditCustomPreset(val presetId: Int) : UiEvent()

        /**
         * A private constructor property still counts in equals, hashCode and toString, so
         * ToggleVolumeVisibility(true) differs from ToggleVolumeVisibility(false), yet code
         * outside the class cannot read the flag.
         */
        data class ToggleVolumeVisibility(private val volumeVisibility: Boolean) : UiEvent()
        data class ToggleChannelBalVisibility(private val channelBalVisible: Boolean) : UiEvent()
        data class ToggleReverbVisibility(private val reverbVisibility: Boolean) : UiEvent()

        data class UpdateEqFreqLabel(
            val idx: Int,
            val label: String
        ) : UiEvent()

        data class UpdateEqGainLabel(val idx: Int, val label: String) : UiEvent()

        data class UpdateEqEffectSlider(val idx: Int, private val progress: Int) : UiEvent()

        data class UpdateEqEnabledState(val eqSwitch: Boolean) : UiEvent()
        data class UpdateVirEnabledState(private val virSwitch: Boolean) : UiEvent()
        data class UpdateReverbEnabledState(private val reverbSwitch: Boolean) : UiEvent()
        data class UpdateBassBoostEnabledState(private val bBSwitch: Boolean) : UiEvent()
        data class UpdateChannelBalEnabledState(private val channelBalSwitch: Boolean) : UiEvent()
        data class UpdateLoudnessEnabledState(private val loudnessSwitch: Boolean) : UiEvent()

        data class UpdateEqWithPreset(private val position: Int) : UiEvent()

        data class UpdateVirEffectSlider(val level: Int) : UiEvent()
        data class UpdateReverbEffectSlider(val level: Int) : UiEvent()
        data class UpdateLoudnessEffectSlider(val level: Int) : UiEvent()
        data class UpdateBassBoostEffectSlider(val level: Int) : UiEvent()
        /**
         * Only channel balance carries a Float level; the other sliders take Int.
         */
        data class UpdateChannelBalSlider(val level: Float) : UiEvent()

        data class UpdateVirEffectLabel(val label: String) : UiEvent()
        data class UpdateLoudnessEffectLabel(val label: String) : UiEvent()
        data class UpdateBassBoostEffectLabel(val label: String) : UiEvent()
    }
}
