/*
 * Runs the preset store and ProfileRepository against the Room database under Robolectric, reading
 * each Flow once with first() inside runBlocking. The tests expect an empty preset table and two
 * devices, Speaker then Headphones. Auto-apply links are AutoApplyConfig rows that pair a device
 * key with a preset id.
 */
package com.rallalio.equalizer

import androidx.test.core.app.ApplicationProvider
import app.audio.AudioDevice
import app.audio.AutoApplyConfig
import app.audio.DeviceType
import app.preset.CustomPreset
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetStoreTest {
    private val store = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).presetStore()

    private fun preset(name: String, slider: MutableList<Int> = mutableListOf(100, -200, 0, 300, 50)) =
        CustomPreset(name, 10, 20, 30f, slider, 3, true, false, true, false, true, false, 2, true, -0.5f)

    @Test
    fun insertOverwriteAndDeleteRoundTrip() = runBlocking {
        // Insert returns the new row id, which is always above zero.
        val id = store.insertPreset(preset("Rock")).toInt()
        assertEquals(true, id > 0)
        val stored = store.getPreset(id).first()!!
        assertEquals(preset("Rock"), stored)
        assertEquals(id, stored.id)

        val changed = preset("Rock live", mutableListOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)).apply { this.id = id }
        // Inserting with an existing id replaces the row and returns the same id. The slider list
        // may change length, here from five values to ten.
        assertEquals(id.toLong(), store.insertPreset(changed))
        assertEquals(listOf(changed), store.getAllPresets().first())

        store.deletePreset(changed)
        // After deletion the single-preset flow emits null rather than failing.
        assertNull(store.getPreset(id).first())
    }

    @Test
    fun presetsWithoutIdGetNewIds() = runBlocking {
        val first = store.insertPreset(preset("A"))
        val second = store.insertPreset(preset("B"))
        // Presets without an id get consecutive ids, and names come back in insertion order.
        assertEquals(first + 1, second)
        assertEquals(listOf("A", "B"), store.getPresetNames().first())
    }

    @Test
    fun collectedFlowEmitsAgainAfterAWrite() = runBlocking {
        // An unlimited channel, so the collector's send never suspends while the test waits on
        // receive.
        val seen = Channel<List<String>>(Channel.UNLIMITED)
        // The first emission is the current empty list; a write makes the flow emit again.
        val job = launch { store.getPresetNames().collect { seen.send(it) } }
        assertEquals(emptyList<String>(), seen.receive())
        store.insertPreset(preset("Jazz"))
        assertEquals(listOf("Jazz"), seen.receive())
        // Without cancel, the endless collect would keep runBlocking from returning.
        job.cancel()
    }

    @Test
    fun devicePresetsJoinThroughAutoApplyConfig() = runBlocking {
        val devices = store.getAudioDevices().first()
        assertEquals(listOf(DeviceType.SPEAKER, DeviceType.HEADPHONES), devices.map { it.type })
        val headphones = devices.first { it.type == DeviceType.HEADPHONES }.volume
        val id = store.insertPreset(preset("Night")).toInt()
        store.insertAutoApplyConfig(AutoApplyConfig(headphones, id))

        assertEquals("Night", store.getPresetForDevice(headphones).first()?.presetName)
        assertEquals(listOf(headphones), store.getDevicesForPreset(id).first().map { it.volume })
        // Device 1 has no config, so its lookup emits null.
        assertNull(store.getPresetForDevice(1).first())

        // Deleting the device leaves its config rows, but the join no longer finds the preset.
        store.deleteDevice(headphones)
        assertNull(store.getPresetForDevice(headphones).first())
        assertEquals(listOf(AutoApplyConfig(headphones, id)), store.getAutoApplyConfigs().first())
    }

    @Test
    fun knownDeviceIsInsertedOnce() = runBlocking {
        store.insertDevice(AudioDevice("Car", DeviceType.BLUETOOTH))
        store.insertDevice(AudioDevice("Car", DeviceType.BLUETOOTH))
        // Inserting a known device a second time is ignored, so the name appears once.
        assertEquals(1, store.getAudioDevices().first().count { it.name == "Car" })
    }

    @Test
    fun repositoryMarksPresetsThatADeviceApplies() = runBlocking {
        val repository = ProfileRepository(ApplicationProvider.getApplicationContext())
        val night = repository.saveProfile(preset("Night")).toInt()
        repository.saveProfile(preset("Day"))
        repository.insertAutoApplyConfig(AutoApplyConfig(1, night))
        // Day comes first though Night was saved first, and isAutoApply is set only for presets
        // that a config row names.
        assertEquals(listOf("Day" to false, "Night" to true), repository.getAllPresets().first().map { it.presetName to it.isAutoApply })
        assertEquals(listOf("Night"), repository.getDevicePresets().first().map { it.presetName })
        // There is one item per device, checked where a config links it to the preset: Speaker
        // yes, Headphones no.
        assertEquals(listOf(true, false), repository.getAutoApplyItems(night).first().map { it.isChecked })

        // Removes every config of the preset, so no device presets remain.
        repository.deleteAutoApplyConfigs(night)
        assertEquals(emptyList<CustomPreset>(), repository.getDevicePresets().first())
    }
}
