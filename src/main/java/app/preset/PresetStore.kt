package app.preset

import app.audio.AudioDevice
import app.audio.AutoApplyConfig
import kotlinx.coroutines.flow.Flow

/**
 * The presets database: presets, audio devices and the auto_apply_config rows linking a device
 * to the preset it gets. Flows emit again after every write to a table they read.
 */
interface PresetStore {
    suspend fun insertPreset(preset: CustomPreset): Long
    suspend fun deletePreset(preset: CustomPreset)
    suspend fun deleteAllPresets()
    suspend fun insertDevice(device: AudioDevice)
    suspend fun deleteDevice(id: Int)
    suspend fun deleteAutoApplyByDevice(deviceId: Int)
    suspend fun deleteAutoApplyByPreset(presetId: Int)
    suspend fun insertAutoApplyConfig(config: AutoApplyConfig): Long
    suspend fun deleteAllAutoApply()
    fun getPresetNames(): Flow<List<String>>
    fun getAllPresets(): Flow<List<CustomPreset>>
    fun getPresetForDevice(deviceId: Int): Flow<CustomPreset?>
    fun getPreset(presetId: Int): Flow<CustomPreset?>
    fun getAutoApplyConfigs(): Flow<List<AutoApplyConfig>>
    fun getAudioDevices(): Flow<List<AudioDevice>>
    fun getDevicesForPreset(presetId: Int): Flow<List<AudioDevice>>
}
