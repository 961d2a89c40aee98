package autoapply

import app.audio.AudioDevice

/** A device, and whether the preset is applied on it. */
data class AutoApplyItem(val device: AudioDevice, val isChecked: Boolean)
