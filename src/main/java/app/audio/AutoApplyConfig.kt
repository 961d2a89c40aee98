/*
 * Value object pairing an audio device ID with a custom preset ID.
 */
package app.audio

data class AutoApplyConfig(
    val audioDeviceId: Int,
    val customPresetId: Int
) {
    companion object
}
