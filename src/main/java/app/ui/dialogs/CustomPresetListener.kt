package app.ui.dialogs

import app.preset.CustomPreset

interface CustomPresetListener {
    fun onPresetSelected(preset: CustomPreset)
    fun onPresetAction(preset: CustomPreset, action: PresetAction)
}
