/*
 * Drives MainForegroundService through start commands, route changes and a player broadcast under
 * Robolectric. Each test first sets EqualizerPrefs and then starts the service through start(). It
 * then checks the effect objects that EffectsContainer keeps in its static fields, the wake lock,
 * the notification and what the preset store holds. The fake callbacks record each applied preset
 * and each stop, so a test can assert exactly which presets were applied and in what order.
 * tearDown destroys the service and resets the process-wide router, so the next test begins with
 * no service and no router state.
 */
package com.rallalio.equalizer.services

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.audio.AudioDevice
import app.audio.AutoApplyConfig
import app.audio.DeviceType
import app.convert.EqualizerPrefs
import app.preset.CustomPreset
import app.preset.EffectsContainer
import com.rallalio.equalizer.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each entry is one onPresetApplied call, stored as the preset name paired with the device
     * type, in the order the calls arrive.
     */
    private val applied = mutableListOf<Pair<String, DeviceType>>()
    /**
     * Counts onServiceStopped calls, so a test can check that the service stopped exactly once.
     */
    private var stopped = 0
    private val callbacks = object : MainForegroundService.ServiceCallbacks {
        override fun onPresetNameChanged(newName: String?) = Unit
        override fun onServiceStopped() {
            stopped++
        }
        override fun onPresetApplied(preset: CustomPreset, device: AudioDevice) {
            applied += preset.presetName to device.type
        }
    }
    private lateinit var controller: ServiceController<MainForegroundService>

    /**
     * Builds the service with an intent carrying the given action and any extras from configure.
     * It runs onCreate and then one start command with startId 1. It also keeps the controller,
     * which tearDown needs.
     */
    private fun start(action: String, configure: Intent.() -> Unit = {}): MainForegroundService {
        controller = Robolectric.buildService(MainForegroundService::class.java, Intent(app, MainForegroundService::class.java).setAction(action).apply(configure))
        return controller.create().startCommand(0, 1).get()
    }

    /** The effects live in EffectsContainer's own fields; Robolectric's audiofx shadows keep their parameters. */
    private fun containerField(name: String): Any? =
        Class.forName("app.preset.EffectsContainer").getDeclaredField(name).apply { isAccessible = true }.get(null)

    /**
     * Route updates and database results are delivered through the main looper, so a test must
     * idle before it checks their effects.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The route library keeps one router for the process, while each test has its own application. */
    @After
    fun tearDown() {
        // controller is lateinit, so every test must assign it, even one that never starts the
        // service, or this line throws.
        controller.destroy()
        androidx.mediarouter.media.MediaRouter.resetGlobalRouter()
    }

    @Test
    fun startWithEqOnAppliesThePresetGainsToTheSavedSession() {
        EqualizerPrefs.eqSwitch = true
        EqualizerPrefs.savedSessionId = 42
        EqualizerPrefs.spinnerPos = 1 // Classical: 500, 300, -200, 400, 400
        val service = start(MainForegroundService.START_ACTION)

        val dynamics = containerField("dynamicsProcessing") as DynamicsProcessing
        assertEquals(42, containerField("audioSessionId"))
        // Each post-EQ gain is the stored level divided by 100, so 500 becomes 5f and -200 becomes
        // -2f.
        assertEquals(listOf(5f, 3f, -2f, 4f, 4f), (0 until 5).map { dynamics.getPostEqBandByChannelIndex(0, it).gain })
        assertEquals(42, service.audioSessionId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // A second start command must release the wake lock it took before and take a new one. The
        // old lock is therefore no longer held and the newest one is.
        val lock = ShadowPowerManager.getLatestWakeLock()
        service.onStartCommand(Intent(app, MainForegroundService::class.java).setAction(MainForegroundService.START_ACTION), 0, 2)
        assertFalse(lock.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun leavingLegacyModeFreesTheStandaloneEqualizer() {
        EqualizerPrefs.legacyMode = true
        EqualizerPrefs.eqSwitch = true
        EqualizerPrefs.bbSwitch = true
        val service = start(MainForegroundService.START_ACTION)
        // The standalone equalizer lives in a private field of equalizerEffect, and the field is
        // read by reflection before and after the mode change.
        val standalone = EffectsContainer.equalizerEffect.javaClass.getDeclaredField("equalizer").apply { isAccessible = true }
        assertNotNull(standalone.get(EffectsContainer.equalizerEffect))
        EqualizerPrefs.legacyMode = false
        EqualizerPrefs.eqSwitch = false
        // Bass boost is still on, so the service keeps running. This start command alone must free
        // the legacy equalizer.
        service.onStartCommand(Intent(app, MainForegroundService::class.java).setAction(MainForegroundService.START_ACTION), 0, 2)
        assertEquals(null, standalone.get(EffectsContainer.equalizerEffect))
    }

    @Test
    fun stopFromTheNotificationTurnsEverySwitchOff() {
        EqualizerPrefs.eqSwitch = true
        EqualizerPrefs.bbSwitch = true
        EqualizerPrefs.channelBalSwitch = true
        val service = start(MainForegroundService.START_ACTION)
        service.setCallbacks(callbacks)
        service.onStartCommand(
            Intent(app, MainForegroundService::class.java).setAction(MainForegroundService.STOP_ACTION)
                .putExtra(MainForegroundService.STOPPED_VIA_BUTTON, true), 0, 2
        )
        // A stop from the notification button must clear all three switches, and not just stop the
        // service.
        assertFalse(EqualizerPrefs.eqSwitch || EqualizerPrefs.bbSwitch || EqualizerPrefs.channelBalSwitch)
        assertEquals(1, stopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun allEffectsOffStopsTheService() {
        // Nothing in this test turns an effect on, so the first start command stops the service at
        // once and creates no DynamicsProcessing.
        val service = start(MainForegroundService.START_ACTION)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, containerField("dynamicsProcessing"))
    }

    @Test
    fun routeToADeviceWithAPresetAppliesItAndReplaysItOnce() = runBlocking {
        val store = AppDatabase.getDatabase(app).presetStore()
        val preset = CustomPreset("Speaker night", 0, 0, 0f, mutableListOf(100, 200, 300, 400, 500), 18, false, false, false, true, true, false, 0, false, 0f)
        val id = store.insertPreset(preset).toInt()
        // Device id 1 is linked to the new preset. The expected callback below shows that this id
        // is the speaker.
        store.insertAutoApplyConfig(AutoApplyConfig(1, id))
        val service = start(MainForegroundService.START_ACTION)

        // updateRouteState reads the preset links from the database and applies the result on the
        // main looper, hence the idle before the asserts.
        service.updateRouteState()
        idle()
        assertTrue(EqualizerPrefs.eqSwitch && EqualizerPrefs.customSelected)
        // The preset's fifth band level, 500, must be copied into the prefs as band 4.
        assertEquals(500, EqualizerPrefs.getBandLevel(4))
        assertEquals(id, EqualizerPrefs.presetId)

        // The preset was applied before any callbacks were registered. It is replayed to the first
        // registration only, so the repeated registration adds no second entry.
        service.setCallbacks(callbacks)
        service.setCallbacks(callbacks)
        assertEquals(listOf("Speaker night" to DeviceType.SPEAKER), applied)
    }

    @Test
    fun wiredHeadsetOnTheDefaultRouteAppliesTheHeadphonesPreset() = runBlocking {
        val store = AppDatabase.getDatabase(app).presetStore()
        // Saves a flat preset and links it to the given device id in one step, returning the
        // preset's id.
        suspend fun save(name: String, deviceId: Int) = store.insertPreset(
            CustomPreset(name, 0, 0, 0f, mutableListOf(0, 0, 0, 0, 0), 18, false, false, false, true, true, false, 0, false, 0f)
        ).toInt().also { store.insertAutoApplyConfig(AutoApplyConfig(deviceId, it)) }
        save("Speaker", 1)
        val phones = save("Phones", 2)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        audio.addOutputDevice(headset, false)
        val service = start(MainForegroundService.START_ACTION)
        service.setCallbacks(callbacks)
        // The selected media route is still the default one. The wired headset must therefore be
        // detected from the audio outputs, not from the route.
        assertTrue(androidx.mediarouter.media.MediaRouter.getInstance(app).selectedRoute.isDefault)

        service.updateRouteState()
        idle()
        assertEquals(phones, EqualizerPrefs.presetId)
        // Once the headset is removed, the next route update falls back to the speaker. The
        // callbacks record the Phones preset first and the Speaker preset second.
        audio.removeOutputDevice(headset, false)
        service.updateRouteState()
        idle()
        assertEquals(listOf("Phones" to DeviceType.HEADPHONES, "Speaker" to DeviceType.SPEAKER), applied)
    }

    @Test
    fun newBluetoothRouteIsStoredAsADevice() = runBlocking {
        val service = start(MainForegroundService.START_ACTION)
        // Adds a Bluetooth route to the framework router's shadow, and the idle lets the route
        // listeners run before the state is read.
        shadowOf(app.getSystemService(MediaRouter::class.java)).addBluetoothRoute()
        idle()
        service.updateRouteState()
        idle()
        val devices = AppDatabase.getDatabase(app).presetStore().getAudioDevices().first()
        // The speaker and headphones devices are already in the list. The new Bluetooth device is
        // appended third, and its name is the service's current routeId.
        assertEquals(listOf(DeviceType.SPEAKER, DeviceType.HEADPHONES, DeviceType.BLUETOOTH), devices.map { it.type })
        assertEquals(service.routeId, devices.last().name)
    }

    @Test
    fun playerSessionBroadcastHandsTheSessionToTheService() {
        // Assigned only so that tearDown has a controller to destroy, because the broadcast below
        // never creates the service.
        controller = Robolectric.buildService(MainForegroundService::class.java)
        // The receiver stores the session id and the player's package name in the prefs, then asks
        // for the service with action start_with_audio_session.
        AudioSessionReceiver().onReceive(
            app,
            Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.player")
        )
        assertEquals(7, EqualizerPrefs.savedSessionId)
        assertEquals("com.player", EqualizerPrefs.savedPresetName)
        assertEquals("start_with_audio_session", shadowOf(app as android.app.Application).nextStartedService.action)
    }
}
