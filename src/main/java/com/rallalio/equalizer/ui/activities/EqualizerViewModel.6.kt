package com.rallalio.equalizer.ui.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.convert.AppFlags
import app.convert.EqualizerPrefs
import app.convert.PremiumHelperFacade
import app.convert.UiHelper
import app.menu.MenuAction
import app.menu.MenuItemData
import app.preset.CustomPreset
import app.ui.dialogs.SetValueBottomSheetDialog
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EqualizerViewModel(appContext: Application) : AndroidViewModel(appContext) {

    // Backup result applied; data has changed
    fun onBackupRestored() {
        viewModelScope.launch {
            // Settings are reloaded before the event is sent, so observers see the restored
            // values.
            reloadSettings()
            eventFlow.emit(UiEvent.BackupRestoredEvent)
        }
    }

    // Single dispatch for main menu item clicks; dispatches on the MenuAction of the tapped item
    fun onActionMenuItemTapped(data: MenuItemData) {
        when (data.action) {
            MenuAction.MENU_LOAD -> viewModelScope.launch { eventFlow.emit(UiEvent.LoadPresetEvent) }
            MenuAction.MENU_SAVE_AS -> viewModelScope.launch { eventFlow.emit(UiEvent.SaveAsPresetEvent) }
            MenuAction.MENU_UNDO -> viewModelScope.launch {
                // Takes the current value for the selected id once, without keeping a
                // subscription; a null result makes undo do nothing.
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
            MenuAction.MENU_SHARE -> {
                // If building or sharing the preset throws, this handler clears the loading flag
                // so the spinner does not stay on.
                val handler = CoroutineExceptionHandler { _, _ -> loadingState.value = false }
                viewModelScope.launch(handler) {
                    // Preferences are read on the caller's dispatcher, and only the sharing itself
                    // moves to IO.
                    val levels = mutableListOf<Int>()
                    val isEnabled = EqualizerPrefs.isBassEnabled
                    val size = EqualizerPrefs.bandCount
                    // Levels are collected in band index order, 0 to bandCount - 1; a band count
                    // of zero gives an empty list.
                    repeat(size) {
                        levels.add(EqualizerPrefs.bandLevel(it))
                    }
                    val profile = CustomPreset(
                        "b49286d16c4ef4fde5d3f6ccf07994a9",
                        EqualizerPrefs.bassBoostFrequency,
                        EqualizerPrefs.virtualizerStrength,
                        EqualizerPrefs.reverbLevel,
                        levels,
                        EqualizerPrefs.activePreset,
                        EqualizerPrefs.isLoudnessEnabled,
                        EqualizerPrefs.isVirEnabled,
                        EqualizerPrefs.isReverbEnabled,
                        isEnabled,
                        EqualizerPrefs.isEqEnabled,
                        EqualizerPrefs.isChannelBalanceEnabled,
                        EqualizerPrefs.bassBoostLevel,
                        EqualizerPrefs.isBassBoostOn,
                        EqualizerPrefs.channelBalanceValue
                    )
                    // The loading flag is set only after the snapshot is built, just before the IO
                    // work starts.
                    loadingState.value = true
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
        viewModelScope.launch { emitModifiedStateOf() }
    }

    fun onBassBoostGainTvClicked(viewId: Int) {
        // The dialog edits the gain as a percentage from 0 to 100 in steps of 1.
        val initData = SetValueBottomSheetDialog.InitModel(
            SetValueBottomSheetDialog.ValueType.VALUE_PERCENT,
            UiHelper.toPercentFromMilli(bassBoostLevel).toDouble(),
            0.0,
            100.0,
            1.0,
            false,
            viewId
        )
        viewModelScope.launch {
            eventFlow.emit(UiEvent.BassBoostGainEvent(initData))
        }
    }

    fun onBassBoostCheckChanged(value: Boolean) {
        bassBoostEnabled3 = value
        // Both the in-memory flag and the stored preference are updated.
        EqualizerPrefs.bassBoostEnabled = value
        viewModelScope.launch {
            eventFlow.emit(UiEvent.BassBoostEnabledEvent(isBassBoostEnabled))
            emitModifiedStateOf()
        }
        updateCurrentProfileName()
    }

    // Rating
    fun shouldShowRatePrompt(): Boolean {
        if (AppFlags.isRatingBlocked()) return false
        // The prompt is suppressed until there have been at least 40 launches.
        if (launchCount < 40) return false
        if (loudnessChecked) return false
        if (PremiumHelperFacade.isPremium) return false
        return true
    }

    val isRateIntentMissing: Boolean
        get() {
            // A missing or empty "rate_intent" value counts as missing, and so does any exception.
            return try {
                PremiumHelper.getInstance().preferences.getString("rate_intent", "") == ""
            } catch (ex: Exception) {
                true
            }
        }
}
