package com.rallalio.equalizer

import android.content.Context
import app.audio.AudioDevice
import app.audio.AutoApplyConfig
import app.preset.CustomPreset
import autoapply.AutoApplyItem
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Stored presets and devices, and presets shared through the preset-share server. */
class ProfileRepository(private val context: Context) {
    private val store = AppDatabase.getDatabase(context).presetStore()

    /** Presets by name, each marked when a device applies it. */
    fun getAllPresets(): Flow<List<CustomPreset>> =
        combine(store.getAllPresets(), store.getAutoApplyConfigs()) { presets, configs ->
            presets.onEach { preset -> preset.isAutoApply = configs.any { it.customPresetId == preset.id } }
        }

    fun getPresetNames(): Flow<List<String>> = store.getPresetNames()

    fun getAudioDevices(): Flow<List<AudioDevice>> = store.getAudioDevices()

    /** Presets that a device applies. */
    fun getDevicePresets(): Flow<List<CustomPreset>> = getAllPresets().map { list -> list.filter { it.isAutoApply } }

    fun getPresetFlow(presetId: Int): Flow<CustomPreset?> = store.getPreset(presetId)

    fun getDevicesForPreset(presetId: Int): Flow<List<AudioDevice>> = store.getDevicesForPreset(presetId)

    fun getAutoApplyItems(presetId: Int): Flow<List<AutoApplyItem>> =
        combine(store.getAudioDevices(), store.getDevicesForPreset(presetId)) { devices, linked ->
            devices.map { device -> AutoApplyItem(device, linked.any { it.volume == device.volume }) }
        }

    /** Inserts the preset, or overwrites the stored one with its id; returns the row id. */
    suspend fun saveProfile(preset: CustomPreset): Long = store.insertPreset(preset)

    suspend fun delete(preset: CustomPreset) = store.deletePreset(preset)

    suspend fun deleteAutoApplyConfigs(presetId: Int) = store.deleteAutoApplyByPreset(presetId)

    suspend fun insertAutoApplyConfig(config: AutoApplyConfig) = store.insertAutoApplyConfig(config)

    /** Uploads the preset; returns the code it is shared under. */
    suspend fun sharePreset(preset: CustomPreset): String = request("POST", "presets", Gson().toJson(preset)).data

    suspend fun getSharedPreset(code: String): SharedPresetResponse = request("GET", "presets/$code", null)

    private suspend fun request(method: String, path: String, body: String?) = withContext(Dispatchers.IO) {
        val connection = URL(context.getString(R.string.preset_share_server) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("preset share server answered ${connection.responseCode}")
            }
            SharedPresetResponse(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /** The server's answer: a preset's JSON, or the code a preset was stored under. */
    class SharedPresetResponse(val data: String)
}
