/*
 * Holds the equalizer screen's live settings: band levels, the built-in or custom preset choice,
 * and the virtualizer, bass boost, loudness, reverb and channel balance switches and levels. Every
 * field starts from EqualizerPrefs, and most handlers set the field, write the same value back to
 * EqualizerPrefs, then launch a coroutine in viewModelScope that emits UiEvent objects telling the
 * screen what to redraw. Saved profiles live in ProfileRepository, and the selected one's id is
 * EqualizerPrefs.presetId. updateCurrentProfileName compares that stored profile with the live
 * fields to show its plain or "modified" name. Band levels and slider progress convert through
 * UiHelper.interpolate and inverseInterpolate, and progress divided by bandSliderMax gives the
 * fractions kept in bandGains.
 */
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
import android.content.Intent
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.audio.AutoApplyConfig
import app.audio.ImageTextCheckboxData
import app.convert.AppFlags
import app.convert.PremiumHelperFacade
import app.menu.MenuAction
import app.menu.MenuItemData
import app.menu.MenuItemData as MenuItem
import autoapply.AutoApplyItem
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rallalio.equalizer.services.MainForegroundService
import com.telriro.premiumhelper.PremiumHelper
import java.lang.reflect.Type
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Where a shared preset's code is opened; the app's intent filter takes these links. */
private const val SHARE_LINK = "https://presets.example/s?a="

/**
 * appContext is kept as application for string lookups and for starting the foreground service
 * from refreshService.
 */
class EqualizerViewModel(appContext: Application) : AndroidViewModel(appContext) {

    companion object

    /**
     * Profile that saveAndApplySharedProfile renames, saves and applies; while it is null that
     * method does nothing.
     */
    private var currentProfile: CustomPreset? = null

    private val application = appContext

    private val reverbPresetNames: List<String> = listOf(
        "None", "Small room", "Medium room",
        "Large room", "Medium hall", "Large hall"
    )


    /**
     * Range of EQ slider progress; dividing progress by it gives the fraction stored in bandGains.
     */
    private val bandSliderMax = 3000
    /**
     * Returned by getStrengthMax for the strength sliders.
     */
    private val strengthMax = 1000
    private val bandStep = 1000
    private val bandMaxValue = 10000

    /**
     * This value and maxBandLevel are the lower and upper bounds passed to inverseInterpolate and
     * shown as the dialog's minimum and maximum.
     */
    private var minBandLevel = -1500
    private var maxBandLevel = 1500
    /**
     * Band count read once here and again in onNoOfBandChanged; it sizes bandGains, bandLevels,
     * presets and the frequency labels, and the conversion code handles only 5 and 10.
     */
    private var bandCount2 = EqualizerPrefs.bandCount

    /**
     * One gain per band as a fraction of bandSliderMax. getBandGains hands out this array itself,
     * and onNoOfBandChanged replaces it with a new one, so a reference taken earlier stops
     * following changes.
     */
    private var bandGains = FloatArray(bandCount2)
    /**
     * Built-in presets for the current band count; the code treats the last entry as the custom
     * slot.
     */
    private var presets: List<FrequencySetting> = UiHelper.getEqualizerPresets(bandCount2)
    private var bandFrequencyLabels: List<String> = UiHelper.getFrequencyLabels(bandCount2)

    private val repository: ProfileRepository = ProfileRepository(appContext)

    private var virtualizerLevel: Int = EqualizerPrefs.virSlider
    private var bassBoostLevel: Int = EqualizerPrefs.bbSlider
    private var reverbLevel: Int = EqualizerPrefs.reverbSlider
    private var channelBalance: Float = EqualizerPrefs.channelBalSlider
    private var loudnessGain: Float = EqualizerPrefs.loudSlider
    /**
     * Custom band levels in the same units as minBandLevel and maxBandLevel, one per band, loaded
     * from EqualizerPrefs.
     */
    private var bandLevels: MutableList<Int> =
        MutableList(bandCount2) { EqualizerPrefs.getBandLevel(it) }
    /**
     * Same list object as bandLevels, so writes through either name show up in both;
     * onNoOfBandChanged reassigns both to keep them one list.
     */
    private var bandValues = bandLevels
    /**
     * Index into presets; it points at the last entry whenever customBandsSelected is true.
     */
    private var activePresetIndex = EqualizerPrefs.spinnerPos
    private var eqChecked = EqualizerPrefs.eqSwitch
    private var bassBoostEnabled = EqualizerPrefs.bbSwitch
    private var loudnessEnabled = EqualizerPrefs.loudSwitch
    private var virtualizerEnabled = EqualizerPrefs.virSwitch
    /**
     * Starts true only when the reverb switch is on and reverb is visible, while
     * reloadFromSettings later reads the switch alone.
     */
    private var reverbEnabled =
        EqualizerPrefs.reverbSwitch && EqualizerPrefs.reverbVisible
    private var balanceEnabled = EqualizerPrefs.channelBalSwitch
    private var customBandsSelected = EqualizerPrefs.customSelected
    private var reverbShown = EqualizerPrefs.reverbVisible
    private var channelBalShown = EqualizerPrefs.channelBalVisible
    private var volumeShown = EqualizerPrefs.volumeVisible
    /**
     * Read once at construction; shouldShowRatePrompt compares it with 40.
     */
    private var launchCount = EqualizerPrefs.launchCount
    private var loudnessChecked = EqualizerPrefs.loudnessChecked

    /**
     * Shows the "new profile" text until the coroutine in updateCurrentProfileName replaces it.
     */
    private val profileNameState =
        MutableStateFlow(application.getString(R.string.new_profile))
    private val profileNameFlow: StateFlow<String> = profileNameState

    /**
     * Busy flag for sharing and for fetching a shared preset: set before the network call, cleared
     * when it finishes, by the coroutine exception handlers, or by dismissDialog.
     */
    private val booleanState = MutableStateFlow<Boolean>(false)
    private val booleanFlow: StateFlow<Boolean> = booleanState

    /**
     * A MutableSharedFlow with no replay and no buffer: emit suspends until every current
     * collector has taken the event, and an event emitted while nobody collects is dropped.
     */
    private val eventChannel = MutableSharedFlow<UiEvent>()
    /**
     * Same flow as eventChannel; both names are used to emit, and getEvents exposes it as a
     * read-only SharedFlow.
     */
    private val eventFlow = eventChannel

    /**
     * asLiveData collects the repository flows only while the LiveData has an active observer.
     */
    private val allPresets: LiveData<List<CustomPreset>> = repository.getAllPresets().asLiveData()
    private val presetNames: LiveData<List<String>> = repository.getPresetNames().asLiveData()
    private val audioDevices: LiveData<List<AudioDevice>> = repository.getAudioDevices().asLiveData()
    private val devicePresets: LiveData<List<CustomPreset>> = repository.getDevicePresets().asLiveData()

    /**
     * Runs after all property initializers above it, so presets, bandValues and bandGains already
     * exist when the gains are computed.
     */
    init {
        recalculateBandGains()
        updateCurrentProfileName()
    }

    /**
     * Takes levels from the built-in preset or from bandValues, maps each through
     * inverseInterpolate between minBandLevel and maxBandLevel, and divides by bandSliderMax. With
     * the 3000-step mapping, -1500 gives 0f and 1500 gives 1f. The source list must not be longer
     * than bandGains.
     */
    private fun recalculateBandGains() {
        if (!customBandsSelected) {
            presets[activePresetIndex].frequencies.forEachIndexed { i, v ->
                bandGains[i] = UiHelper.inverseInterpolate(
                    minBandLevel,
                    maxBandLevel,
                    v
                ).toFloat() / bandSliderMax
            }
        } else {
            bandValues.forEachIndexed { i, v ->
                bandGains[i] = UiHelper.inverseInterpolate(
                    minBandLevel,
                    maxBandLevel,
                    v
                ).toFloat() / bandSliderMax
            }
        }
    }

    /**
     * True after a bottom-sheet edit set EqualizerPrefs.customProfileActive, false again once
     * applyPreset runs; isCurrentProfileModified treats true as modified.
     */
    private fun isProfileLocked(): Boolean = EqualizerPrefs.customProfileActive

    /**
     * Answers true at once when the changed flag is set. Otherwise it reads the first emission of
     * the stored profile for the selected id and compares only the switches, the custom flag and
     * the preset position, not slider or band levels. Level edits count only through the changed
     * flag. With no stored profile it answers false.
     */
    private suspend fun isCurrentProfileModified(): Boolean {
        if (isProfileLocked()) {
            return true
        }
        var modified = false

        repository.getPresetFlow(readSelectedId()).first()?.let {
            // The reverb switch is compared only when reverbShown is set, and the channel
            // balance switch only when channelBalShown is set. The preset position matters only
            // when no custom profile is used.
            modified = it.eqSwitch != eqChecked ||
                    it.bbSwitch != bassBoostEnabled ||
                    it.loudSwitch != loudnessEnabled ||
                    it.virSwitch != virtualizerEnabled ||
                    reverbShown && it.reverbSwitch != reverbEnabled ||
                    channelBalShown && it.channelBalSwitch != balanceEnabled ||
                    it.customSelected != customBandsSelected || !customBandsSelected && it.spinnerPos != activePresetIndex
        }
        return modified
    }

    /**
     * Writes the live settings over the selected profile: it keeps the stored name and id, takes
     * every value from the getters, saves, and then applies the result so the changed flag clears.
     * With no stored profile for the id, nothing is saved and no message is shown.
     */
    private fun saveOverrideProfile() {
        viewModelScope.launch {
            observeBand(readSelectedId()).first()?.let {
                val customPreset = CustomPreset(
                    it.presetName,
                    getVirtualizerLevel(),
                    getBassBoostLevel(),
                    getLoudnessLevel(),
                    getSavedBandLevels(),
                    getSpinnerPosition(),
                    getVirtualizerChecked(),
                    isBassBoostEnabled(),
                    isLoudnessEnabled(),
                    isEqEnabled(),
                    isCustomBandsSelected(),
                    isReverbChecked(),
                    getReverbLevel(),
                    isChannelBalanceChecked(),
                    getChannelBalance()
                )
                // Copying the stored id ties the new object to the same record instead of a fresh
                // one.
                customPreset.id = it.id
                val result = repository.saveProfile(customPreset)

                // The id the repository returns is narrowed to Int and becomes the selected id
                // through applyPreset.
                applyPreset(result.toInt())

                eventChannel.emit(
                    UiEvent.ShowSnackBar(application.getString(R.string.profile_saved_successfully))
                )
            }
        }

    }

    fun getBandGains(): FloatArray {
        return bandGains
    }

    fun getProfileName(): StateFlow<String> {
        return profileNameFlow
    }

    private fun setCustomProfileActive(active: Boolean) {
        EqualizerPrefs.customProfileActive = active
    }

    /**
     * Clears the changed flag before storing the id, so the name refresh that follows compares
     * only the switches against the newly applied profile.
     */
    private fun applyPreset(presetId: Int) {
        setCustomProfileActive(false)
        EqualizerPrefs.presetId = presetId
        updateCurrentProfileName()
    }

    /**
     * Copies every effect setting back from EqualizerPrefs after something else wrote them.
     * bandLevels is overwritten in place, so bandValues follows, and the list must hold bandCount2
     * entries. The band count, launch count and tutorial flag are not reloaded. Gains are
     * recomputed last so they match the new levels.
     */
    private fun reloadFromSettings() {
        eqChecked = EqualizerPrefs.eqSwitch
        for (i in 0 until bandCount2) {
            bandLevels[i] = EqualizerPrefs.getBandLevel(i)
        }
        activePresetIndex = EqualizerPrefs.spinnerPos
        customBandsSelected = EqualizerPrefs.customSelected
        virtualizerEnabled = EqualizerPrefs.virSwitch
        virtualizerLevel = EqualizerPrefs.virSlider
        bassBoostEnabled = EqualizerPrefs.bbSwitch
        bassBoostLevel = EqualizerPrefs.bbSlider
        loudnessEnabled = EqualizerPrefs.loudSwitch
        loudnessGain = EqualizerPrefs.loudSlider
        reverbShown = EqualizerPrefs.reverbVisible
        volumeShown = EqualizerPrefs.volumeVisible
        channelBalShown = EqualizerPrefs.channelBalVisible
        reverbEnabled = EqualizerPrefs.reverbSwitch
        reverbLevel = EqualizerPrefs.reverbSlider
        balanceEnabled = EqualizerPrefs.channelBalSwitch
        channelBalance = EqualizerPrefs.channelBalSlider
        recalculateBandGains()
    }

    /**
     * Emits Back when at least one effect switch is on and Clear when all six are off; for
     * example, only reverbEnabled on still gives Back.
     */
    private suspend fun emitModifiedState() {
        if (eqChecked || bassBoostEnabled || loudnessEnabled || virtualizerEnabled || reverbEnabled || balanceEnabled) {
            eventChannel.emit(UiEvent.Back)
        } else {
            eventChannel.emit(UiEvent.Clear)
        }
    }

    /**
     * Writes the bass boost switch and level.
     */
    private fun saveLoudnessSettings() {
        EqualizerPrefs.bbSwitch = bassBoostEnabled
        EqualizerPrefs.bbSlider = bassBoostLevel
    }

    /**
     * Writes the channel balance switch and value.
     */
    private fun saveLimiterSettings() {
        EqualizerPrefs.channelBalSwitch = balanceEnabled
        EqualizerPrefs.channelBalSlider = channelBalance
    }

    /**
     * Together these calls write the bands, the preset position, each effect's switch and level,
     * reverb and volume visibility; channel balance visibility keeps its stored value.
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

    /**
     * Writes the EQ switch, each band level, the preset position and the custom flag; bandGains is
     * not stored, since recalculateBandGains derives it from these.
     */
    private fun saveBandGains() {
        EqualizerPrefs.eqSwitch = eqChecked
        for (i in 0 until bandCount2) {
            EqualizerPrefs.setBandLevel(bandLevels[i], i)
        }
        EqualizerPrefs.spinnerPos = activePresetIndex
        EqualizerPrefs.customSelected = customBandsSelected
    }

    /**
     * Writes the loudness switch and gain.
     */
    private fun saveReverbSettings() {
        EqualizerPrefs.loudSwitch = loudnessEnabled
        EqualizerPrefs.loudSlider = loudnessGain
    }

    /**
     * Writes reverb visibility, switch and level.
     */
    private fun saveBassSettings() {
        EqualizerPrefs.reverbVisible = reverbShown
        EqualizerPrefs.reverbSwitch = reverbEnabled
        EqualizerPrefs.reverbSlider = reverbLevel
    }

    private fun saveVirtualizerSettings() {
        EqualizerPrefs.virSwitch = virtualizerEnabled
        EqualizerPrefs.virSlider = virtualizerLevel
    }

    /**
     * Writes volume visibility.
     */
    private fun saveSurroundSettings() {
        EqualizerPrefs.volumeVisible = (volumeShown)
    }

    /**
     * The selected profile id; onProfileNameTapped treats -1 as no selection, and
     * onDeletePresetSelected stores -1.
     */
    private fun readSelectedId(): Int = EqualizerPrefs.presetId

    /**
     * Runs in a coroutine, so profileNameState changes after this returns, using the field values
     * as they are when the comparison runs. With no stored profile it shows the "new profile"
     * text; otherwise it shows the name, or the name wrapped in the modified_profile_name string.
     */
    private fun updateCurrentProfileName() {
        viewModelScope.launch {
            repository.getPresetFlow(readSelectedId()).first()?.let { lVal ->
                if (!isCurrentProfileModified()) {
                    profileNameState.value = lVal.presetName
                } else {
                    profileNameState.value =
                        application.getString(R.string.modified_profile_name, lVal.presetName)

                }
            } ?: run {
                profileNameState.value = application.getString(R.string.new_profile)
            }
        }
    }

    /**
     * Opens the decibel dialog for one band. The current value comes from the same source
     * recalculateBandGains uses, and the bounds come from minBandLevel and maxBandLevel, all
     * converted by toDecimalDecibels. It allows decimals in 0.1 steps, and viewId lets the result
     * find its way back to the band.
     */
    fun dispatchGainChange(index: Int, viewId: Int) {
        val bands = if (customBandsSelected) bandValues else presets[activePresetIndex].frequencies

        val model = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_DB,
            UiHelper.toDecimalDecibels(bands[index]),
            UiHelper.toDecimalDecibels(minBandLevel),
            UiHelper.toDecimalDecibels(maxBandLevel),
            0.1,
            true,
            viewId
        )

        viewModelScope.launch {
            eventChannel.emit(
                UiEvent.OpenSetValueDialog(model)
            )
        }
    }

    private var legacyMode = false
    private var revisionCount = 0

    /**
     * Applies a decibel value typed in the dialog. It returns early when the level equals what the
     * shown source already holds. Otherwise it copies the built-in levels into bandLevels when
     * needed, selects the custom slot, sets the band, recomputes only that gain, and stores the
     * level.
     */
    fun onEqSliderValueChangedFromBottomSheet(index: Int, level: Double) {
        val desiredLevel = UiHelper.toBandLevel(level)
        if (!customBandsSelected) {
            if (presets[activePresetIndex].frequencies[index] == desiredLevel) return
        } else {
            if (bandLevels[index] == desiredLevel) return
        }

        // Switching to the custom preset: start from the current preset's levels
        if (!customBandsSelected) {
            presets[activePresetIndex].frequencies
                .forEachIndexed { bandIndex, preset ->
                    bandLevels[bandIndex] = preset
                    EqualizerPrefs.setBandLevel(preset, bandIndex)
                }
        }
        // The custom slot is the last entry of presets and always goes together with
        // customBandsSelected set to true.
        activePresetIndex = presets.size - 1
        EqualizerPrefs.spinnerPos = activePresetIndex
        customBandsSelected = true
        EqualizerPrefs.customSelected = true

        bandLevels[index] = desiredLevel
        // The level maps back to slider progress over 3000, so a level of 0 gives a gain of 0.5f.
        bandGains[index] = UiHelper.inverseInterpolate(minBandLevel, maxBandLevel, desiredLevel)
            .toFloat() / bandSliderMax

        EqualizerPrefs.setBandLevel(bandLevels[index], index)
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateEqEnabledState(isEqEnabled()))
        }
        // Only the first edit after a profile is applied sets the changed flag and refreshes the
        // name; later edits find the flag already set.
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    /**
     * Flow of the stored profile with this id, or null when none exists; callers take its first
     * emission.
     */
    fun observeBand(bandId: Int): Flow<CustomPreset?> = repository.getPresetFlow(bandId)

    fun onFrameDurationChanged() {
        viewModelScope.launch {
            emitModifiedState()
        }
    }

    fun getCustomPresetsLiveData(): LiveData<List<CustomPreset>> = allPresets

    fun isEqEnabled(): Boolean = eqChecked

    /**
     * Pre-increment, so the first call on a new ViewModel stores 1; the counter starts at 0 for
     * each instance and is not read back from EqualizerPrefs.
     */
    fun incrementRevision() {
        val current = ++revisionCount
        EqualizerPrefs.revision = current
    }

    /**
     * Runs the full band-count change first, which turns effects off and converts levels, then
     * reads the legacy mode flag and reports the balance switch.
     */
    fun onLegacyModeChanged() {
        onNoOfBandChanged()
        legacyMode = EqualizerPrefs.legacyMode
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateChannelBalEnabledState(isChannelBalanceChecked()))
        }
    }

    fun getEvents(): SharedFlow<UiEvent> = eventFlow

    fun getBandSliderMax(): Int = bandSliderMax

    /**
     * The profile name refreshes because the loudness switch is one of the fields
     * isCurrentProfileModified compares.
     */
    fun onLoudnessCheckChanged(checked: Boolean) {
        loudnessEnabled = checked
        EqualizerPrefs.loudSwitch = checked
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateLoudnessEnabledState(isLoudnessEnabled()))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }

    fun getPresets(): List<FrequencySetting> = presets

    /**
     * Opens a whole-number percent dialog from 0 to 100, showing loudnessGain converted by
     * toPercentFromTenThousandth.
     */
    fun onLoudnessGainTvClicked(position: Int) {
        val initModel = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            UiHelper.toPercentFromTenThousandth(loudnessGain.toInt()).toDouble(),
            0.0,
            100.0,
            1.0,
            false,
            position
        )
        viewModelScope.launch {
            eventChannel.emit(UiEvent.OpenSetValueDialog(initModel))
        }
    }

    fun getSavedBandLevels(): MutableList<Int> = bandValues

    /**
     * Stores the raw progress as the gain; unlike the dialog path, it neither sets the changed
     * flag nor refreshes the name.
     */
    fun onLoudnessSliderChanged(progress: Int) {
        loudnessGain = progress.toFloat()
        EqualizerPrefs.loudSlider = loudnessGain
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateLoudnessEffectSlider(progress))
            eventChannel.emit(UiEvent.UpdateLoudnessEffectLabel(UiHelper.formatPercentFromTenThousandths(progress)))
        }
    }

    /**
     * The dialog value is rounded to an Int and passed through
     * UiHelper.toPercentFromTenThousandths before it is stored.
     */
    fun onLoudnessValueChangedFromBottomSheet(usedRealValue: Double) {
        loudnessGain = UiHelper.toPercentFromTenThousandths(usedRealValue.roundToInt()).toFloat()
        EqualizerPrefs.loudSlider = loudnessGain
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateLoudnessEnabledState(isLoudnessEnabled()))
        }
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    /**
     * One label per band: from bandLevels when the custom bands are selected, otherwise from the
     * active built-in preset.
     */
    fun getBandLevelLabels(): List<String> = (0..<bandCount2).map {
        if (customBandsSelected)
            UiHelper.formatDecibels(bandLevels[it])
        else UiHelper.formatDecibels(presets[activePresetIndex].frequencies[it])
    }

    /**
     * Reacts to a new band count in EqualizerPrefs by turning off loudness, reverb, virtualizer,
     * EQ and bass boost (channel balance is left alone). It then converts the levels and rebuilds
     * the gains, presets and labels. Everything is saved, and Clear then Cancel are emitted.
     */
    fun onNoOfBandChanged() {
        bandCount2 = EqualizerPrefs.bandCount
        this.loudnessEnabled = false
        reverbEnabled = false
        virtualizerEnabled = false
        this.eqChecked = false
        bassBoostEnabled = false

        // Relies on bandLevels holding the other layout: five levels are spread to ten by
        // interpolateBands, and ten are reduced to five by averagePairs.
        if (bandCount2 == 10) {
            bandLevels = UiHelper.interpolateBands(bandLevels).toMutableList()
        } else {
            bandLevels = UiHelper.averagePairs(bandLevels).toMutableList()
        }
        bandValues = bandLevels
        // A fresh array sized for the new count; recalculateBandGains below fills it.
        bandGains = FloatArray(bandCount2)

        presets = UiHelper.getEqualizerPresets(bandCount2)
        bandFrequencyLabels = UiHelper.getFrequencyLabels(bandCount2)

        recalculateBandGains()

        // Stores the converted levels and the switches turned off above, so EqualizerPrefs matches
        // the fields.
        saveAllSettings()

        viewModelScope.launch {
            eventChannel.emit(UiEvent.Clear)
            eventChannel.emit(UiEvent.Cancel)
        }
    }

    /**
     * Formats channelBalance with formatPercentLabel.
     */
    fun getLoudnessText(): String {
        return UiHelper.formatPercentLabel(channelBalance)
    }

    fun onOnlyAttachToMusicPlayerModeChanged() {
        viewModelScope.launch {
            emitModifiedState()
            eventChannel.emit(UiEvent.Cancel)
        }
    }

    fun getBooleanFlow(): StateFlow<Boolean> = booleanFlow
    /**
     * Called after EqualizerPrefs was rewritten for an audio device's profile: it reloads the
     * fields, emits Done and a message naming the device and profile, reports the switch state,
     * and makes the profile the selected one.
     */
    fun onPresetChanged(preset: CustomPreset, selectedAudioDevice: AudioDevice) {
        reloadFromSettings()
        viewModelScope.launch {
            eventChannel.emit(UiEvent.Done)
            val str = application.getString(
                R.string.profile_overridden,
                selectedAudioDevice.name,
                preset.presetName
            )

            eventChannel.emit(UiEvent.ShowSnackBar(str))
            emitModifiedState()
        }
        applyPreset(preset.id)
    }

    fun getLoudnessGain(): Float {
        return loudnessGain
    }

    /**
     * Loads a stored profile into the live fields, converts its band levels to the current layout,
     * recomputes the gains, saves everything to EqualizerPrefs, and makes it the selected profile.
     * Level lists of any size other than the three handled keep the current bandLevels unchanged.
     */
    fun onPresetFromMenuSelected(item: CustomPreset) {
        virtualizerEnabled = item.virSwitch
        virtualizerLevel = item.virSlider
        bassBoostEnabled = item.bbSwitch
        bassBoostLevel = item.bbSlider
        loudnessEnabled = item.loudSwitch
        loudnessGain = item.loudSlider
        eqChecked = item.eqSwitch
        // Convert between 5- and 10-band slider layouts
        if (item.slider.size == bandCount2) {
            // bandLevels is written in place and must hold at least bandCount2 entries.
            for (i in 0..< bandCount2) {
                bandLevels[i] = item.slider[i]
            }
        } else if (bandCount2 == 5 && item.slider.size == 10) {
            // Ten stored levels become five by averaging neighbouring pairs.
            val averaged = UiHelper.averagePairs(item.slider)
            for (i in 0..< bandCount2) {
                bandLevels[i] = averaged[i]
            }
        } else if (bandCount2 == 10 && item.slider.size == 5) {
            // Five stored levels become ten through interpolateBands.
            val expanded = UiHelper.interpolateBands(item.slider)
            for (i in 0..< bandCount2) {
                bandLevels[i] = expanded[i]
            }
        }
        // The stored position is used as is, so it must be a valid index into the presets for the
        // current band count.
        activePresetIndex = item.spinnerPos
        customBandsSelected = item.customSelected
        recalculateBandGains()
        reverbEnabled = item.reverbSwitch
        reverbLevel = item.reverbSlider
        balanceEnabled = item.channelBalSwitch
        channelBalance = item.channelBalSlider
        // Writing every field keeps EqualizerPrefs in line with the loaded profile before
        // applyPreset clears the changed flag.
        saveAllSettings()
        updateCurrentProfileName()
        viewModelScope.launch {
            eventChannel.emit(UiEvent.Done)
            val str = application.getString(R.string.preset_applied, item.presetName)
            eventChannel.emit(UiEvent.ShowSnackBar(str))
            emitModifiedState()
        }
        applyPreset(item.id)
    }

    /**
     * Selecting the current position does nothing. The last position selects the custom bands, and
     * any other selects a built-in preset. Gains are recomputed, the screen is told which position
     * to show, and the channel balance switch and value are written.
     */
    fun onPresetItemSelected(pos: Int) {
        if (activePresetIndex == pos) {
            return
        }

        activePresetIndex = pos
        EqualizerPrefs.spinnerPos = pos

        // The last entry is the custom preset
        if (pos == presets.size - 1) {
            customBandsSelected = true
            EqualizerPrefs.customSelected = true
        } else {
            customBandsSelected = false
            EqualizerPrefs.customSelected = false
        }

        recalculateBandGains()

        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateEqWithPreset(pos))
        }
        saveLimiterSettings()
    }

    fun getLoudnessGainText(): String {
        return UiHelper.formatPercentFromTenThousandths(loudnessGain.toInt())
    }

    /**
     * Builds one of three menus. With no selected profile: save as, share, load, under the "new
     * profile" title. With a modified profile: override, save as new, undo, share, load.
     * Otherwise: edit, share, delete, load. The last two are titled with the text passed in. A
     * stored id with no matching profile gets the last menu.
     */
    fun onProfileNameTapped(text: String) {
        viewModelScope.launch {
            if (selectedId == -1) {
                val title = application.getString(R.string.new_profile)
                val items = listOf(
                    MenuItem(MenuAction.MENU_SAVE_AS, R.drawable.ic_menu_add, application.getString(R.string.save_as_profile)),
                    MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, application.getString(R.string.share_profile)),
                    MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, application.getString(R.string.load_other_profile))
                )
                eventChannel.emit(UiEvent.OpenActionBottomSheet(title, items))
            } else {
                // Check if overridable
                val isOverridable = isCurrentProfileModified()
                if (isOverridable) {
                    val items = listOf(
                        MenuItem(MenuAction.MENU_SAVE_OVERRIDE, R.drawable.ic_menu_save, application.getString(R.string.save_profile_override)),
                        MenuItem(MenuAction.MENU_SAVE_AS, R.drawable.ic_menu_add, application.getString(R.string.save_as_new_profile)),
                        MenuItem(MenuAction.MENU_UNDO, R.drawable.ic_menu_undo, application.getString(R.string.undo_changes)),
                        MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, application.getString(R.string.share_profile)),
                        MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, application.getString(R.string.load_other_profile))
                    )
                    eventChannel.emit(UiEvent.OpenActionBottomSheet(text, items))
                } else {
                    val items = listOf(
                        MenuItem(MenuAction.MENU_EDIT, R.drawable.ic_menu_edit, application.getString(R.string.edit_profile)),
                        MenuItem(MenuAction.MENU_SHARE, R.drawable.ic_menu_share, application.getString(R.string.share_profile)),
                        MenuItem(MenuAction.MENU_DELETE, R.drawable.ic_menu_delete, application.getString(R.string.delete_profile)),
                        MenuItem(MenuAction.MENU_LOAD, R.drawable.ic_menu_folder, application.getString(R.string.load_other_profile))
                    )
                    eventChannel.emit(UiEvent.OpenActionBottomSheet(text, items))
                }
            }
        }
    }

    fun getProfileIndex(): Int {
        return activePresetIndex
    }

    /**
     * Sends ToggleReverbVisibility with the switch state, then writes the channel balance switch
     * and value.
     */
    fun onReverbCheckChanged(checked: Boolean) {
        reverbEnabled = checked
        EqualizerPrefs.reverbSwitch = checked

        viewModelScope.launch {
            eventChannel.emit(UiEvent.ToggleReverbVisibility(isReverbChecked()))
            emitModifiedState()
        }

        saveLimiterSettings()
    }

    fun getMaxBandLevel(): Int {
        return maxBandLevel
    }

    /**
     * Stores the reverb level; it does not set the changed flag.
     */
    fun onReverbSliderChanged(value: Int) {
        reverbLevel = value
        EqualizerPrefs.reverbSlider = value
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateReverbEffectSlider(value))
        }
    }

    fun getCurrentProfileId(): Int {
        return selectedId
    }
    /**
     * Declared after the init block, so it is initialized after init runs; onTutorialShown sets it
     * and EqualizerPrefs to true.
     */
    private var tutorialShown = EqualizerPrefs.tutorialShown
    fun onReverbVisibilityChanged(show: Boolean) {
        reverbShown = show
        EqualizerPrefs.reverbVisible = show
        viewModelScope.launch {
            eventChannel.emit(
                UiEvent.ToggleReverbVisibility(isReverbVisible)
            )
        }
    }

    /**
     * Collects the ids of checked devices; a null list, a null id or a check state other than true
     * adds nothing. It saves the passed preset, or one built from the live fields. The returned id
     * becomes the selected profile, and the auto-apply entries are then replaced by one per
     * collected device.
     */
    fun onSavePresetClicked(presetName: String, bands: List<ImageTextCheckboxData>?, preset: CustomPreset?) {
        val list = mutableListOf<Int>()
        bands?.forEach { band ->
            if (band.isChecked == true) {
                band.id?.let { id ->
                    list.add(id)
                }
            }
        }

        // A preset passed in is saved as it is. Otherwise one is built from the current state,
        // using bandValues, which is the bandLevels list itself.
        val good = preset ?: CustomPreset(
            presetName,
            virtualizerLevel,
            bassBoostLevel,
            loudnessGain,
            bandValues,
            activePresetIndex,
            virtualizerEnabled,
            bassBoostEnabled,
            loudnessEnabled,
            eqChecked,
            customBandsSelected,
            reverbEnabled,
            reverbLevel,
            balanceEnabled,
            channelBalance
        )

        viewModelScope.launch {
            val id = repository.saveProfile(good)
            val presetId = id.toInt()
            applyPreset(presetId)
            // Deleting before inserting leaves exactly the checked devices tied to this profile.
            repository.deleteAutoApplyConfigs(presetId)

            list.forEach { deviceId ->
                repository.insertAutoApplyConfig(AutoApplyConfig(deviceId, id.toInt()))
            }
            eventChannel.emit(
                UiEvent.ShowSnackBar(
                    application.getString(R.string.profile_saved_successfully)
                )
            )
            // Dismiss follows the message so the save sheet closes after success only; a failure
            // in the coroutine stops before both.
            eventChannel.emit(UiEvent.Dismiss)
        }
    }

    /**
     * Refreshes fields, name and screen from EqualizerPrefs once the service is connected.
     */
    fun onServiceConnected() {
        viewModelScope.launch {
            refreshState()
        }
    }

    /**
     * The stopped service left its switches in EqualizerPrefs; the six switches are copied back,
     * the screen is refreshed, and the service is started again with the stored settings.
     */
    fun onServiceStoppedFromNotification() {
        bassBoostEnabled = EqualizerPrefs.bbSwitch
        loudnessEnabled = EqualizerPrefs.loudSwitch
        eqChecked = EqualizerPrefs.eqSwitch
        reverbEnabled = EqualizerPrefs.reverbSwitch
        balanceEnabled = EqualizerPrefs.channelBalSwitch
        virtualizerEnabled = EqualizerPrefs.virSwitch
        viewModelScope.launch {
            eventChannel.emit(UiEvent.Refresh)
            refreshState()
        }
        refreshService()
    }

    /**
     * Touching this slider while the EQ switch is off turns the EQ switch on, not bass boost, and
     * restarts the service with the change.
     */
    fun onStartTouchingBassSlider() {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    /**
     * Like the bass slider, touching this turns on the EQ switch rather than loudness.
     */
    fun onStartTouchingLoudnessSlider() {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    fun getAutoApplyItems(presetId: Int): Flow<List<AutoApplyItem>> {
        return repository.getAutoApplyItems(presetId)
    }

    /**
     * Prepares a drag: it turns EQ on if needed, moves to the custom slot carrying the built-in
     * levels over, and tells the screen which position is now shown. The level itself changes
     * later through onEqSliderChanged.
     */
    fun onStartTouchingEqSlider(bandIndex: Int) {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
        // Carry the levels of the selected preset over before switching to the custom preset
        if (!customBandsSelected) {
            // Before switching to the custom slot, the built-in preset's levels become the
            // starting point so the bands don't jump when dragging begins. This assumes
            // activePresetIndex is a valid index into presets and bandLevels has at least as
            // many entries as that preset's levels.
            presets[activePresetIndex].frequencies.forEachIndexed { index, level ->
                bandLevels[index] = level
                EqualizerPrefs.setBandLevel(level, index)
            }
        }
        // The last entry of presets is the custom slot, and it is always selected together with
        // the custom flag, customBandsSelected. With an empty presets list this would store -1.
        activePresetIndex = presets.size - 1
        EqualizerPrefs.spinnerPos = activePresetIndex
        customBandsSelected = true
        EqualizerPrefs.customSelected = true
        viewModelScope.launch {
            eventChannel.emit(UiEvent.UpdateEqWithPreset(activePresetIndex))
        }
    }

    /**
     * Same pattern as the bass slider: the EQ switch is turned on, not the virtualizer.
     */
    fun onStartTouchingVirtualizerSlider() {
        if (!isEqualizerOn()) {
            setEqualizerOn(true)
            refreshService()
        }
    }

    /**
     * Puts the band's frequency label back after dragging; bandIndex must be below the number of
     * labels.
     */
    fun onStopTouchingEqSlider(bandIndex: Int) {
        viewModelScope.launch {
            eventChannel.emit(
                UiEvent.UpdateEqFreqLabel(bandIndex, getFrequencyLabels()[bandIndex])
            )
        }
    }

    fun onTutorialShown() {
        tutorialShown = true
        EqualizerPrefs.tutorialShown = true
    }

    /**
     * Handles a link on the share host. A first path segment of "s" with an "a" query parameter
     * downloads the shared preset, decodes response.data as CustomPreset JSON on the IO
     * dispatcher, and saves it without applying or announcing it. Any other path on that host
     * shows the update message, and other hosts are ignored.
     */
    fun onUriDataReceived(intent: Intent) {
        val data = intent.data
        if (data?.host == "presets.example") {
            val paths = data.pathSegments
            if (paths.firstOrNull() == "s") {
                // Any failure in the download, decoding or save clears the busy flag instead of
                // leaving it on.
                viewModelScope.launch(CoroutineExceptionHandler { _, _ ->
                    booleanState.value = false
                }) {
                    // A missing parameter ends the coroutine before the busy flag is set.
                    val code = data.getQueryParameter("a") ?: return@launch
                    booleanState.value = true
                    val response = repository.getSharedPreset(code)
                    booleanState.value = false
                    val type: Type = object : TypeToken<CustomPreset>() {}.type
                    withContext(Dispatchers.IO) {
                        val sharedPreset: CustomPreset = Gson().fromJson(response.data, type)
                        repository.saveProfile(sharedPreset)
                    }
                }
            } else {
                viewModelScope.launch {
                    eventChannel.emit(
                        UiEvent.ShowSnackBar(
                            // Asks the user to update the app from the Play Store
                            application.getString(R.string.update_app_message),
                            Toast.LENGTH_SHORT
                        )
                    )
                }
            }
        }
    }
    /**
     * Clears the busy flag without cancelling a request already running.
     */
    fun dismissDialog() {
        booleanState.value = false
    }


    // =========================================================
    // VIRTUALIZER
    // =========================================================


    fun onVirCheckChanged(checked: Boolean) {
        // The name refreshes because the virtualizer switch is one of the compared fields.
        virtualizerEnabled = checked
        with(EqualizerPrefs) {
            virSwitch = checked
        }
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateVirEnabledState(virtualizerEnabled))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }


    val volumeVisible: Boolean get() = volumeShown

    /**
     * Formats virtualizerLevel with formatPercentAlt on each read.
     */
    val virtualizerLabel: String
        get() = with(UiHelper) {
            formatPercentAlt(virtualizerLevel)
        }


    /**
     * Stores the progress, then emits the slider position and its label; it does not set the
     * changed flag.
     */
    fun onVirSliderChanged(progress: Int) {
        virtualizerLevel = progress
        with(EqualizerPrefs) {
            virSlider = progress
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

    /**
     * The dialog value is rounded to an Int and converted by toPercentFromThousandths before being
     * stored.
     */
    fun onVirValueChangedFromBottomSheet(value: Double) {
        val virProgress = UiHelper.toPercentFromThousandths(value.roundToInt())
        virtualizerLevel = virProgress
        with(EqualizerPrefs) {
            virSlider = virProgress
        }
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateVirEnabledState(virtualizerEnabled))
        }
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }


    val channelBalVisible: Boolean
        get() = channelBalShown

    /**
     * Opens a whole-number percent dialog from 0 to 100, showing virtualizerLevel through
     * toPercentInt.
     */
    fun onVirtualizerGainTvClicked(id: Int) {
        val initModel = SetValueBottomSheetDialog.InitModel(
            valueType = SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            currentValue = UiHelper.toPercentInt(virtualizerLevel).toDouble(),
            minValue = 0.0,
            maxValue = 100.0,
            stepSize = 1.0,
            isDecimalAllowed = false,
            viewId = id
        )
        viewModelScope.launch {
            eventFlow.emit(UiEvent.OpenSetValueDialog(initModel))
        }
    }

    fun onVolumeVisibilityChanged(visible: Boolean) {
        volumeShown = visible
        EqualizerPrefs.volumeVisible = visible
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ToggleVolumeVisibility(volumeVisible))
        }
    }


    fun isCustomBandsSelected() = customBandsSelected

    /**
     * Sets the balance to 0 and writes both switch and value, then reports the switch state rather
     * than the slider position.
     */
    fun resetChannelBal() {
        channelBalance = 0f
        saveLimiterSettings()
        viewModelScope.launch {
            eventFlow.emit(
                UiEvent.UpdateChannelBalEnabledState(
                    isChannelBalanceChecked()
                )
            )
        }
    }

    /**
     * True only when the balance is non-zero and its switch is on; 0.2f with the switch off gives
     * false.
     */
    val isBalanceActive: Boolean get() = channelBalance != 0f && balanceEnabled

    /**
     * Names currentProfile, saves it, makes the returned id the selected one, replaces its
     * auto-apply entries with the checked devices, and then loads it into the live state.
     */
    fun saveAndApplySharedProfile(name: String, ids: List<ImageTextCheckboxData>?) {
        // ids of the checked devices the profile gets auto-applied to
        val idsList = arrayListOf<Int>()
        ids?.forEach { item ->
            if (item.isChecked
            == true) {
                item.id?.let {
                    idsList.add(it.toInt())
                }
            }
        }
        currentProfile?.let { preset ->
            preset.presetName = name
            viewModelScope.launch {
                val id = repository.saveProfile(preset)
                selectedId = id.toInt()
                repository.deleteAutoApplyConfigs(id.toInt())
                for (audioDeviceId in idsList)
                    repository.insertAutoApplyConfig(AutoApplyConfig(audioDeviceId, id.toInt()))
                // The id is copied onto the object before onPresetFromMenuSelected, which passes
                // it to applyPreset.
                preset.id = id.toInt()
                onPresetFromMenuSelected(preset)
                eventFlow.emit(
                    UiEvent.ShowSnackBar(
                        // "saved and applied successfully" message
                        application.getString(R.string.profile_saved_and_applied)
                    )
                )
            }
        }
    }

    // Backup result applied; data has changed
    fun onBackupRestored() {
        // Reloads fields and gains from EqualizerPrefs, then tells the screen to redraw; the
        // profile name is not refreshed here.
        viewModelScope.launch {
            reloadFromSettings()
            eventFlow.emit(UiEvent.Refresh)
        }
    }

    // Single dispatch for main menu item clicks; dispatches on the MenuAction of the tapped item
    fun onActionMenuItemTapped(data: MenuItemData) {
        // Load and save-as only forward an event. Undo, delete and edit read the stored profile
        // for the selected id first, and do nothing when it is missing. Override saves the live
        // state over that profile. Other actions are ignored.
        when (data.action) {
            MenuAction.MENU_LOAD -> viewModelScope.launch { eventFlow.emit(UiEvent.LoadPresetEvent) }
            MenuAction.MENU_SAVE_AS -> viewModelScope.launch { eventFlow.emit(UiEvent.Save) }
            // Undo reloads the stored profile through the menu path, which rewrites EqualizerPrefs
            // and clears the changed flag.
            MenuAction.MENU_UNDO -> viewModelScope.launch {
                val profile = observeBand(selectedId).first()
                profile?.let { onPresetFromMenuSelected(it) }
            }
            MenuAction.MENU_SAVE_OVERRIDE -> saveOverrideProfile()
            MenuAction.MENU_DELETE -> viewModelScope.launch {
                val profile = observeBand(selectedId).first()
                profile?.let { onDeletePresetSelected(it) }
            }
            MenuAction.MENU_EDIT -> viewModelScope.launch {
                val profile = observeBand(selectedId).first()
                profile?.let { onEditPresetSelected(it) }
            }
            // Share builds its snapshot from EqualizerPrefs rather than the fields, using a fixed
            // string as the name. It then uploads on the IO dispatcher while the busy flag is on,
            // and the exception handler clears the flag on failure.
            MenuAction.MENU_SHARE -> {
                val handler = CoroutineExceptionHandler { _, _ -> booleanState.value = false }
                viewModelScope.launch(handler) {
                    val levels = mutableListOf<Int>()
                    val isEnabled = EqualizerPrefs.eqSwitch
                    val size = EqualizerPrefs.bandCount
                    repeat(size) {
                        levels.add(EqualizerPrefs.getBandLevel(it))
                    }
                    val profile = CustomPreset(
                        "b49286d16c4ef4fde5d3f6ccf07994a9",
                        EqualizerPrefs.virSlider,
                        EqualizerPrefs.bbSlider,
                        EqualizerPrefs.loudSlider,
                        levels,
                        EqualizerPrefs.spinnerPos,
                        EqualizerPrefs.virSwitch,
                        EqualizerPrefs.bbSwitch,
                        EqualizerPrefs.loudSwitch,
                        isEnabled,
                        EqualizerPrefs.customSelected,
                        EqualizerPrefs.reverbSwitch,
                        EqualizerPrefs.reverbSlider,
                        EqualizerPrefs.channelBalSwitch,
                        EqualizerPrefs.channelBalSlider
                    )
                    booleanState.value = true
                    withContext(Dispatchers.IO) {
                        sharePreset(profile)
                    }
                }
            }
            else -> {}
        }
    }

    // Event listeners
    fun onBassBoostFreqChanged() {
        // Only reports whether any effect switch is on.
        viewModelScope.launch { emitModifiedState() }
    }

    /**
     * Opens a whole-number percent dialog from 0 to 100, showing bassBoostLevel through
     * toPercentFromThousandth.
     */
    fun onBassBoostGainTvClicked(viewId: Int) {
        val initData = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            UiHelper.toPercentFromThousandth(bassBoostLevel).toDouble(),
            0.0,
            100.0,
            1.0,
            false,
            viewId
        )
        viewModelScope.launch {
            eventFlow.emit(UiEvent.OpenSetValueDialog(initData))
        }
    }

    fun onBassBoostCheckChanged(value: Boolean) {
        bassBoostEnabled = value
        EqualizerPrefs.bbSwitch = value
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateBassBoostEnabledState(isBassBoostEnabled()))
            emitModifiedState()
        }
        // The name refreshes because the bass boost switch is one of the compared fields.
        updateCurrentProfileName()
    }

    // Rating
    fun shouldShowRatePrompt(): Boolean {
        // Every check must pass: rating not blocked, at least 40 launches (39 gives false),
        // loudnessChecked false, and no premium.
        if (AppFlags.isRatingBlocked()) return false
        if (launchCount < 40) return false
        if (loudnessChecked) return false
        if (PremiumHelperFacade.isPremium()) return false
        return true
    }

    val isRateIntentMissing: Boolean
        get() {
            // A stored empty string, a missing key, or any exception from the lookup all count as
            // missing.
            return try {
                PremiumHelper.getInstance().preferences.getString("rate_intent", "") == ""
            } catch (ex: Exception) {
                true
            }
        }
    fun onEqCheckChanged(checked: Boolean) {
        eqChecked = checked
        EqualizerPrefs.eqSwitch = checked
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateEqEnabledState(isEqEnabled()))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }

    /**
     * The name refreshes because the balance switch is compared, though only while channel balance
     * is shown.
     */
    fun onChannelBalCheckChanged(checked: Boolean) {
        balanceEnabled = checked
        EqualizerPrefs.channelBalSwitch = checked
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateChannelBalEnabledState(isChannelBalanceChecked()))
            emitModifiedState()
        }
        updateCurrentProfileName()
    }

    fun onChannelBalVisibilityChanged(visible: Boolean) {
        channelBalShown = visible
        EqualizerPrefs.channelBalVisible = visible
        // Re-reads the switch from EqualizerPrefs so the field matches what is stored when
        // visibility changes.
        balanceEnabled = EqualizerPrefs.channelBalSwitch
        viewModelScope.launch {
            eventFlow.emit(UiEvent.ToggleChannelBalVisibility(channelBalVisible))
        }
    }

    /**
     * Maps progress to a level with interpolate, and the gain is progress over bandSliderMax
     * directly, so 1500 gives 0.5f. It relies on onStartTouchingEqSlider having selected the
     * custom slot, and sets no changed flag.
     */
    fun onEqSliderChanged(bandIndex: Int, progress: Int) {
        bandLevels[bandIndex] = UiHelper.interpolate(minBandLevel, maxBandLevel, progress)
        bandGains[bandIndex] = (progress.toFloat() / bandSliderMax)
        EqualizerPrefs.setBandLevel(bandLevels[bandIndex], bandIndex)
        viewModelScope.launch {
            eventFlow.emit(
                UiEvent.UpdateEqGainLabel(
                    bandIndex,
                    UiHelper.formatDecibels(bandLevels[bandIndex])
                )
            )
            eventFlow.emit(UiEvent.UpdateEqEffectSlider(bandIndex, progress))
        }
    }

    fun onChannelBalSliderChanged(balance: Float) {
        channelBalance = balance
        EqualizerPrefs.channelBalSlider = balance
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateChannelBalSlider(balance))
        }
    }

    /**
     * Stores the level and emits the slider position and a percent label; it does not set the
     * changed flag.
     */
    fun onBassBoostSliderChanged(bassBoost: Int) {
        bassBoostLevel = bassBoost
        EqualizerPrefs.bbSlider = bassBoost
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateBassBoostEffectSlider(bassBoost))
            eventFlow.emit(
                UiEvent.UpdateBassBoostEffectLabel(
                    UiHelper.formatPercent(
                        bassBoost
                    )
                )
            )
        }
    }

    fun onBassBoostValueChangedFromBottomSheet(bassBoost: Double) {
        // The percent is rounded to an Int before conversion, so 49.6 is stored as 500.
        bassBoostLevel = UiHelper.percentToThousandths(bassBoost.roundToInt())
        EqualizerPrefs.bbSlider = bassBoostLevel
        viewModelScope.launch {
            eventFlow.emit(UiEvent.UpdateBassBoostEnabledState(isBassBoostEnabled()))
        }
        // As with the other dialog edits, only the first change after applying a profile sets the
        // flag and refreshes the name.
        if (!isProfileLocked()) {
            setCustomProfileActive(true)
            updateCurrentProfileName()
        }
    }

    fun getAudioDevicesLiveData(): LiveData<List<AudioDevice>> {
        return audioDevices
    }

    fun getStrengthMax(): Int {
        return strengthMax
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

    /**
     * Clears the selection when needed, removes the profile's auto-apply entries and then the
     * profile, refreshes the name, and reports success.
     */
    fun onDeletePresetSelected(customPreset: CustomPreset) {
        viewModelScope.launch {
            // Deleting the selected preset clears the selection.
            if (selectedId == customPreset.id) {
                selectedId = -1
            }
            repository.deleteAutoApplyConfigs(customPreset.id)
            repository.delete(customPreset)
            // With the selection cleared, the name falls back to the "new profile" text.
            updateCurrentProfileName()
            eventFlow.emit(UiEvent.ShowSnackBar(application.getString(R.string.profile_deleted_successfully)))
        }
    }

    fun onEffectSettingsChanged() {
        viewModelScope.launch {
            emitModifiedState()
        }
    }


    /**
     * Has no backing field: each read and write goes straight to EqualizerPrefs.presetId, so it
     * always agrees with readSelectedId and applyPreset.
     */
    private var selectedId: Int
        get() = readSelectedId()
        set(value) {
            EqualizerPrefs.presetId = value
        }

    val isReverbVisible: Boolean get() = reverbShown

    // Getters of values that a CustomPreset holds, in its constructor's order.
    fun getVirtualizerLevel(): Int = virtualizerLevel

    fun getLoudnessLevel(): Float = loudnessGain

    fun getSpinnerPosition(): Int = activePresetIndex

    fun getVirtualizerChecked(): Boolean = virtualizerEnabled

    fun isLoudnessEnabled(): Boolean = loudnessEnabled

    fun isReverbChecked(): Boolean = reverbEnabled

    fun getReverbLevel(): Int = reverbLevel

    fun getFrequencyLabels(): List<String> = bandFrequencyLabels

    fun getDevicesFlow(presetId: Int): Flow<List<AudioDevice>> = repository.getDevicesForPreset(presetId)

    private fun isEqualizerOn(): Boolean = eqChecked

    /**
     * Stores the EQ switch and reports it; callers restart the service themselves.
     */
    private fun setEqualizerOn(on: Boolean) {
        eqChecked = on
        EqualizerPrefs.eqSwitch = on
        viewModelScope.launch { eventChannel.emit(UiEvent.UpdateEqEnabledState(on)) }
    }

    /**
     * Starts the effects service, or makes the running one apply the stored settings again; it
     * stops itself when every effect is off.
     */
    fun refreshService() {
        // startForegroundService obliges the started service to call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(
            application,
            Intent(application, MainForegroundService::class.java).setAction(MainForegroundService.START_ACTION)
        )
    }

    /**
     * Suspends while the Refresh event is delivered, after the fields are reloaded and the name
     * refresh is launched.
     */
    private suspend fun refreshState() {
        reloadFromSettings()
        updateCurrentProfileName()
        eventChannel.emit(UiEvent.Refresh)
    }

    /**
     * Runs on the caller's IO context: it uploads the preset, clears the busy flag once the code
     * returns, and emits the share link built from SHARE_LINK and that code.
     */
    private suspend fun sharePreset(preset: CustomPreset) {
        val code = repository.sharePreset(preset)
        booleanState.value = false
        eventChannel.emit(UiEvent.ShowShareSheet(SHARE_LINK + code))
    }

    /**
     * Events the screen collects from getEvents. Objects carry no data. In several data classes
     * the value is private, so code outside UiEvent can compare or print those events but not read
     * the value.
     */
    sealed class UiEvent {
        object Refresh : UiEvent()

        object Done : UiEvent()

        object Cancel : UiEvent()
        object Save : UiEvent()
        object Reset : UiEvent()

        object Dismiss : UiEvent()

        object Back : UiEvent()
        object Clear : UiEvent()

        object Close : UiEvent()
        object LoadPresetEvent : UiEvent()

        data class OpenSetValueDialog(
            val initModel: SetValueBottomSheetDialog.InitModel
        ) : UiEvent()

        data class OpenActionBottomSheet(
            val title: String, val items: List<MenuItemData>
        ) : UiEvent()

        /**
         * Length defaults to Snackbar.LENGTH_SHORT when no value is passed.
         */
        data class ShowSnackBar(
            val message: String, val length: Int = Snackbar.LENGTH_SHORT
        ) : UiEvent()

        data class ShowShareSheet(val msg: String) : UiEvent()
        data class EditCustomPreset(val presetId: Int) : UiEvent()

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
        data class UpdateChannelBalSlider(val level: Float) : UiEvent()

        data class UpdateVirEffectLabel(val label: String) : UiEvent()
        data class UpdateLoudnessEffectLabel(val label: String) : UiEvent()
        data class UpdateBassBoostEffectLabel(val label: String) : UiEvent()
    }
}
