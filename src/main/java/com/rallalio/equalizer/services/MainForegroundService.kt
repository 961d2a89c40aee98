/*
 * Runs the equalizer as a foreground service that drives shared audio effects from the values
 * stored in EqualizerPrefs. A start intent posts the notification, enters the foreground and calls
 * applySettings. A stop intent, or a call to applySettings with every effect switched off,
 * releases the effects and stops the service. MediaRouter callbacks feed a one-second debounced
 * job into updateRouteState, which picks an output type and may look up a preset stored for that
 * device. applyPreset copies that preset into EqualizerPrefs, reapplies it and reports it to one
 * bound UI listener, or holds it until a listener attaches.
 */
package com.rallalio.equalizer.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import app.audio.AudioDevice
import app.audio.DeviceType
import app.convert.EqualizerPrefs
import app.convert.PremiumHelperFacade
import app.convert.UiHelper
import app.preset.CustomPreset
import app.preset.EffectsContainer
import app.preset.EffectsContainer.BassBoostEffect
import app.preset.EffectsContainer.EqualizerEffect
import app.preset.EffectsContainer.LimiterEffect
import app.preset.EffectsContainer.LoudnessEffect
import app.preset.EffectsContainer.ReverbEffect
import app.preset.EffectsContainer.VirtualizerEffect
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallalio.equalizer.AppDatabase
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainForegroundService : LifecycleService() {
    // Binder given to clients
    inner class LocalBinder : Binder() {
        /**
         * Clients in the same process cast the IBinder returned by onBind to LocalBinder and read
         * this property to call the service directly.
         */
        val service: MainForegroundService
            get() = this@MainForegroundService
    }

    /**
     * Only one listener is kept at a time; setCallbacks replaces it and clearCallbacks drops it,
     * so each method here reaches at most one receiver.
     */
    interface ServiceCallbacks {
        fun onPresetNameChanged(newName: String?)
        fun onServiceStopped()
        fun onPresetApplied(preset: CustomPreset, device: AudioDevice)
    }

    /**
     * super.onBind is called so that LifecycleService can advance its lifecycle; the same
     * LocalBinder instance is returned to every client.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    /**
     * One binder per service instance, created when the service object is constructed.
     */
    private val binder: IBinder = LocalBinder()
    /**
     * Shared limiter from EffectsContainer; applySettings drives it from channelBalSwitch and
     * channelBalSlider, and resets it rather than releasing it when that switch is off.
     */
    val volumeEffect: LimiterEffect = EffectsContainer.limiterEffect
    /**
     * The database is opened on first use, which is inside the coroutine started by
     * checkAndApplyPreset.
     */
    val database: AppDatabase by lazy { AppDatabase.getDatabase(applicationContext) }


    override fun onCreate() {
        super.onCreate()
        // Preferences are initialised first because onStartCommand, applySettings and the route
        // logic all read EqualizerPrefs.
        EqualizerPrefs.initialize(this)
        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel2()

        // If the AudioManager cannot be obtained it stays null, and isWiredHeadsetConnected then
        // reports false, so wired output is never detected.
        try {
            audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
        } catch (e: Exception) {
            audioManager = null
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // The router watches live audio routes; if any step fails, mediaRouter stays null and
        // updateRouteState treats the route as absent, which leads to the headphone check or the
        // speaker fallback.
        try {
            val selector = MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .build()
            mediaRouter = MediaRouter.getInstance(this)
            mediaRouter?.addCallback(selector, routerCallback)
            // Schedules a first route check so a preset can be matched even if no route event
            // arrives.
            startNotifyRouteJob()
        } catch (e: Exception) {
            mediaRouter = null
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onDestroy() {
        // Effects are released before the router and AudioManager references are dropped.
        releaseEffects()
        try {
            mediaRouter?.removeCallback(routerCallback)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        mediaRouter = null
        audioManager = null

        // The wake lock is only acquired on Android 14 and later, so only there is it released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }

        super.onDestroy()
    }

    /**
     * Loaded from EqualizerPrefs.savedSessionId on each start; 0 together with waitForSession
     * makes applySettings release the effects and leave the notification showing that no output is
     * detected.
     */
    var audioSessionId = 0
    var presetName: String? = null
    /**
     * Starts true, so the first setCallbacks replays nothing; applyPreset sets it false only when
     * no listener was attached to receive the preset.
     */
    private var presetPending = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent, such as a sticky restart, tears the service down instead of rebuilding
        // state.
        if (intent == null) {
            PremiumHelperFacade.trackEvent("onStartCommand_intent_null")
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else if (intent.action != null && (
                    intent.action == START_ACTION || intent.action == "start_with_audio_session"
                )
        ) {
            // Any earlier notification with NOTIFY_ID is removed before startForeground posts the
            // new one.
            try {
                val notifyMgr =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notifyMgr.cancel(NOTIFY_ID)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            /* this Intent will load the Activity */
            val notificationIntent = Intent(this, MainActivity::class.java)
            // The content intent opens MainActivity in a cleared new task, with a notification
            // extra set to true.
            notificationIntent.action = "com.example.equalizer.action.main"
            notificationIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            notificationIntent.putExtra("notification", true)

            /* PendingIntent that will open the Activity */
            val pendInt: PendingIntent
            // FLAG_IMMUTABLE is only passed from Android M upward; older versions get flag 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendInt = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendInt =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }

            /* Custom layout used before Android 12 */
            val bigViews = RemoteViews(packageName, R.layout.notification_media)

            /* Set onclick handlers for the buttons */
            val playStopIntent = Intent(this, MainForegroundService::class.java)
            // The stop button sends STOP_ACTION back to this service; the STOPPED_VIA_BUTTON extra
            // is what makes the stop branch switch every effect off.
            playStopIntent.setAction(STOP_ACTION)
            playStopIntent.putExtra(STOPPED_VIA_BUTTON, true)

            val playStopPendingIntent: PendingIntent
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // service intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                playStopPendingIntent = PendingIntent.getService(
                    this, 0, playStopIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                playStopPendingIntent = PendingIntent.getService(
                    this, 0,
                    playStopIntent, PendingIntent.FLAG_CANCEL_CURRENT
                )
            }
            bigViews.setOnClickPendingIntent(R.id.stop_button, playStopPendingIntent)

            // Both values are read before the notification is built because its text depends on
            // them.
            audioSessionId = EqualizerPrefs.savedSessionId
            presetName = EqualizerPrefs.savedPresetName

            /* Build the notification */

            var builder: NotificationCompat.Builder
            var statusBarNotification: Notification
            // From Android 12 the notification uses standard title, text and a stop action; the
            // text says no output is detected when waitForSession is on and audioSessionId is 0,
            // and otherwise formats playing_on with UiHelper.getAppName(presetName).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_equalizer_24px)
                    .setShowWhen(false)
                    .setContentIntent(pendInt)
                    .setColor(-1)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(
                        if (EqualizerPrefs.waitForSession && audioSessionId == 0)
                            getString(R.string.no_output_detected)
                        else
                            getString(
                                R.string.playing_on,
                                UiHelper.getAppName(this, presetName)
                            )
                    )
                    .addAction(
                        android.R.drawable.ic_delete,
                        getString(R.string.stop_service),
                        playStopPendingIntent
                    )
                    .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                    )
                statusBarNotification = builder.build()
            } else {
                // Before Android 12 the custom RemoteViews layout is shown instead, with its stop
                // button wired above, and the notification is marked ongoing.
                builder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_equalizer_24px)
                    .setCustomContentView(bigViews)
                    .setShowWhen(false)
                    .setContentIntent(pendInt)
                    .setColor(-1)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                    )
                statusBarNotification = builder.build()
            }

            // On Android 14 and later the service enters the foreground with the special-use type;
            // if that throws, the service removes its notification and stops itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PremiumHelperFacade.trackEvent("onStartCommand_serviceType_" + ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                try {
                    // Start as SPECIAL_USE foreground service
                    ServiceCompat.startForeground(
                        this,
                        NOTIFY_ID,
                        statusBarNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } catch (e: Exception) {
                    PremiumHelperFacade.trackEvent("startForeground_exception")
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            } else {
                startForeground(
                    NOTIFY_ID,
                    statusBarNotification
                )
            }

            // Notify attached UI callbacks
            callbacks?.onPresetNameChanged(presetName)
            // Listeners get the preset name first; then applySettings configures the effects, and
            // it may stop the service again if every switch is off.
            applySettings()


            // A partial wake lock without a timeout is taken on Android 14 and later; it is held
            // until a stop intent arrives or onDestroy runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                // A repeated start replaces the lock, so the one it held is released first.
                if (wakeLock?.isHeld == true) wakeLock?.release()
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "EqualizerService::lock"
                )
                wakeLock?.acquire()
            }
        } else if (intent.action != null && intent.action == STOP_ACTION
        ) {
            // Only the notification button sets this extra; other stop intents keep the saved
            // switches, so a later start restores the same effects.
            val hitByButton = intent.getBooleanExtra(STOPPED_VIA_BUTTON, false)
            // Clearing all six switches here means the next applySettings finds nothing enabled
            // and stops the service.
            if (hitByButton) {
                // Turn off all effects and sync UI if callbacks attached
                EqualizerPrefs.eqSwitch = false
                EqualizerPrefs.bbSwitch = false
                EqualizerPrefs.reverbSwitch = false
                EqualizerPrefs.loudSwitch = false
                EqualizerPrefs.virSwitch = false
                EqualizerPrefs.channelBalSwitch = false
                callbacks?.onServiceStopped()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
            }

            // Release effects
            releaseEffects()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Not sticky on Android 14+ unless restart on kill is enabled
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !EqualizerPrefs.restartOnKill) {
            PremiumHelperFacade.trackEvent("START_NOT_STICKY")
            START_NOT_STICKY
        } else {
            PremiumHelperFacade.trackEvent("START_STICKY")
            START_STICKY
        }
    }

    // Callbacks for UI
    private var callbacks: ServiceCallbacks? = null
    /**
     * Non-null only on Android 14 and later, after a start intent.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * If applyPreset ran while no listener was attached, the stored device and preset are
     * delivered to the new listener once, and presetPending is set back to true so later attaches
     * do not repeat them.
     */
    fun setCallbacks(callbacks: ServiceCallbacks) {
        this.callbacks = callbacks
        if (!presetPending) {
            presetPending = true
            // Local copies are taken so the null checks and the call use the same values.
            val preset: CustomPreset? = currentPreset
            val device: AudioDevice? = currentDevice
            if (preset != null && device != null) {
                callbacks.onPresetApplied(
                    preset,
                    device
                )
            }
        }
    }

    /**
     * After this call applyPreset sets presetPending to false, so the next setCallbacks receives
     * the latest preset.
     */
    fun clearCallbacks() {
        callbacks = null
    }

    // Audio components
    private val equalizerEffect: EqualizerEffect = EffectsContainer.equalizerEffect
    /**
     * applySettings switches this LoudnessEffect with loudSwitch and loudSlider.
     */
    private val bassBoostEffect: LoudnessEffect = EffectsContainer.loudnessEffect
    private val reverbEffect: ReverbEffect = EffectsContainer.reverbEffect

    /**
     * This BassBoostEffect is switched by bbSwitch and set from bbSlider in applySettings.
     */
    private val virtualizerEffect: BassBoostEffect = EffectsContainer.bassBoostEffect
    /**
     * This VirtualizerEffect is switched by virSwitch and set from virSlider in applySettings.
     */
    private val loudnessEffect: VirtualizerEffect = EffectsContainer.virtualizerEffect
    /**
     * The public getters return the same shared instances as the private fields, under the same
     * names.
     */
    val equalizer: EqualizerEffect
        // Getters for UI to access components
        get() = equalizerEffect
    val bassBoost: LoudnessEffect
        get() = bassBoostEffect
    val virtualizer: BassBoostEffect
        get() = virtualizerEffect
    val loudness: VirtualizerEffect
        get() = loudnessEffect
    val reverb: ReverbEffect
        get() = reverbEffect

    private var audioManager: AudioManager? = null
    private var mediaRouter: MediaRouter? = null
    /**
     * currentDevice and currentPreset hold the last pair that applyPreset applied, for replay in
     * setCallbacks.
     */
    private var currentDevice: AudioDevice? = null
    private var currentPreset: CustomPreset? = null
    /**
     * At most one route check is pending; startNotifyRouteJob cancels the previous job before it
     * launches a new one.
     */
    private var notifyRouteJob: Job? = null

    /**
     * Written only by updateRouteState from the selected route's id; with no route it becomes the
     * string "null", because toString is called on a null id.
     */
    var routeId: String = ""
        private set


    /**
     * lastRouteId and currentOutput remember the last output that checkAndApplyPreset handled, so
     * repeated route events for the same output are ignored.
     */
    private var lastRouteId: String? = null
    private var currentOutput: DeviceType? = null


    /**
     * From Android O, USB headsets also count as headphones; on older versions the same check runs
     * without that type.
     */
    private fun isHeadphoneDevice(deviceInfo: AudioDeviceInfo): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_USB_DEVICE
        } else {
            deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_USB_DEVICE
        }
    }

    /**
     * From Android M, this returns true if any output device passes isHeadphoneDevice; below M it
     * uses the deprecated isWiredHeadsetOn flag. A null audioManager gives false on both paths.
     */
    private fun isWiredHeadsetConnected(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deviceInfos = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            deviceInfos?.firstOrNull { isHeadphoneDevice(it) } != null
        } else {
            @Suppress("DEPRECATION")
            audioManager?.isWiredHeadsetOn == true
        }
    }

    /**
     * If the output is unchanged, SPEAKER and HEADPHONES return at once, and BLUETOOTH returns
     * unless the route id changed; any other type always falls through to a lookup.
     */
    private fun checkAndApplyPreset(output: DeviceType) {
        if (currentOutput == output) {
            when (output) {
                DeviceType.SPEAKER, DeviceType.HEADPHONES -> return
                DeviceType.BLUETOOTH -> {
                    if (lastRouteId == this.routeId) return
                }

                else -> {}
            }
        }
        // State is recorded before the lookup starts, so a repeat of the same output is skipped
        // even when the lookup finds no preset.
        lastRouteId = this.routeId
        currentOutput = output

        // The lookup runs in lifecycleScope, so it is cancelled if the service is destroyed before
        // it finishes.
        lifecycleScope.launch {
            // Only the first emission of the device list is used; the query is not watched for
            // later changes.
            val devices = database.presetStore().getAudioDevices().first()
            // A stored Bluetooth device matches only when its name equals routeId and output is
            // BLUETOOTH; any other stored device matches on type alone. For example, with output
            // BLUETOOTH and routeId "abc", stored entries of type SPEAKER and Bluetooth "xyz" give
            // no match.
            val existingDevice = devices?.find {
                if (it.type == DeviceType.BLUETOOTH) {
                    it.name == routeId && it.type == output
                } else {
                    it.type == output
                }
            }

            if (existingDevice != null) {
                // Device (or category) found
                val preset = database.presetStore().getPresetForDevice(existingDevice.volume).first()
                applyPreset(preset, existingDevice)
            } else {
                // Save a new Bluetooth device
                if (output == DeviceType.BLUETOOTH) {
                    // In the no-match case above, AudioDevice("abc", BLUETOOTH) is inserted and no
                    // preset is applied; a blank routeId would store the name "Bluetooth".
                    val name = routeId.ifBlank { "Bluetooth" }
                    database.presetStore().insertDevice(AudioDevice(name, DeviceType.BLUETOOTH))
                }
            }
        }
    }

    private fun startNotifyRouteJob() {
        // Route events that arrive within one second of each other collapse into a single
        // updateRouteState call.
        notifyRouteJob?.cancel()
        notifyRouteJob = lifecycleScope.launch {
            // The one-second delay lets the router settle before the selected route is read.
            delay(1000)
            updateRouteState()
        }
    }

    fun updateRouteState() {
        val route = mediaRouter?.selectedRoute
        // routeId is written before checkAndApplyPreset runs, because both the Bluetooth
        // de-duplication and the device match read it.
        routeId = route?.id.toString()

        // Bluetooth is tested first because it is read from the selected route. Wired headphones
        // play through the default route, so the wired check comes before the default route maps
        // to the speaker.
        if (route?.isBluetooth == true) {
            checkAndApplyPreset(DeviceType.BLUETOOTH)
        } else if (isWiredHeadsetConnected()) {
            checkAndApplyPreset(DeviceType.HEADPHONES)
        } else if (route?.isDefault == true) {
            checkAndApplyPreset(DeviceType.SPEAKER)
        } else {
            // Fallback to speaker
            checkAndApplyPreset(DeviceType.SPEAKER)
        }
    }

    private fun applyPreset(preset: CustomPreset?, audioDeviceFound: AudioDevice) {
        // A device with no stored preset changes nothing, and listeners are not told.
        preset ?: return

        EqualizerPrefs.virSwitch = preset.virSwitch
        EqualizerPrefs.virSlider = preset.virSlider
        EqualizerPrefs.bbSwitch = preset.bbSwitch
        EqualizerPrefs.bbSlider = preset.bbSlider
        EqualizerPrefs.loudSwitch = preset.loudSwitch
        EqualizerPrefs.loudSlider = preset.loudSlider
        EqualizerPrefs.eqSwitch = preset.eqSwitch

        // Band levels are only written when the preset's band count can be mapped to the device:
        // an equal count is copied, and the 5 and 10 combinations are converted. Any other size
        // leaves the saved band levels as they were.
        val bandCount = EqualizerPrefs.bandCount
        if (preset.slider.size == bandCount) {
            for (i in 0 until bandCount) {
                EqualizerPrefs.setBandLevel(preset.slider[i].toInt(), i)
            }
        } else if (bandCount == 5 && preset.slider.size == 10) {
            // A 10-value preset on a 5-band equalizer is reduced with UiHelper.averagePairs, and
            // each resulting level is written to its band.
            val levels = UiHelper.averagePairs(preset.slider)
            for (i in 0 until bandCount) {
                EqualizerPrefs.setBandLevel(levels[i], i)
            }
        } else if (bandCount == 10 && preset.slider.size == 5) {
            // A 5-value preset on a 10-band equalizer is expanded to ten levels with
            // UiHelper.interpolateBands.
            val levels = UiHelper.interpolateBands(preset.slider)
            for (i in 0 until bandCount) {
                EqualizerPrefs.setBandLevel(levels[i], i)
            }
        }

        EqualizerPrefs.spinnerPos = preset.spinnerPos
        EqualizerPrefs.customSelected = preset.customSelected
        EqualizerPrefs.reverbSwitch = preset.reverbSwitch
        EqualizerPrefs.reverbSlider = preset.reverbSlider
        EqualizerPrefs.channelBalSwitch = preset.channelBalSwitch
        EqualizerPrefs.channelBalSlider = preset.channelBalSlider
        // autoApply is cleared and presetId is set to the preset just applied.
        EqualizerPrefs.autoApply = false
        EqualizerPrefs.presetId = preset.id

        // Apply to engine
        applySettings()

        // Stored after applySettings so that setCallbacks can replay this pair later.
        currentDevice = audioDeviceFound
        currentPreset = preset
        // If a listener receives the preset now, the pending flag stays true; with no listener it
        // becomes false, so the next setCallbacks delivers it.
        presetPending = (callbacks != null)
        callbacks?.onPresetApplied(
            preset,
            audioDeviceFound
        )
    }

    /**
     * Releases the five effect fields; volumeEffect is not among them. On Android P and later
     * EffectsContainer.release() also runs.
     */
    private fun releaseEffects() {
        equalizerEffect.release()
        virtualizerEffect.release()
        loudnessEffect.release()
        reverbEffect.release()
        bassBoostEffect.release()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            EffectsContainer.release()
        }
    }

    /**
     * Reads every setting from EqualizerPrefs, so callers update the preferences first and then
     * call this method.
     */
    private fun applySettings() {
        val preset = EqualizerPrefs.spinnerPos
        val customSelected = EqualizerPrefs.customSelected
        val eq = EqualizerPrefs.eqSwitch
        val bb = EqualizerPrefs.bbSwitch
        val loud = EqualizerPrefs.loudSwitch
        val vir = EqualizerPrefs.virSwitch
        val rev = EqualizerPrefs.reverbSwitch
        val vol = EqualizerPrefs.channelBalSwitch
        val bbSlider = EqualizerPrefs.bbSlider
        val virSlider = EqualizerPrefs.virSlider
        val revSlider = EqualizerPrefs.reverbSlider
        val loudSlider = EqualizerPrefs.loudSlider.toInt()
        val bandCount = EqualizerPrefs.bandCount
        val globalEnabled = EqualizerPrefs.legacyMode
        val waitForSession = EqualizerPrefs.waitForSession
        val preCutoff = EqualizerPrefs.preCutoffFrequency
        val volumeGain = EqualizerPrefs.channelBalSlider

        val customBands = ArrayList<Int>()

        // With none of the six effects on, the service stops itself.
        if (!(bb || eq || loud || vir || rev || vol)) {
            // This is the path that stops the service after the notification button clears every
            // switch, or when a preset turns every effect off.
            releaseEffects()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // Band gains come either from the saved custom levels or from the built-in preset table
        // for this band count, indexed by spinnerPos.
        if (customSelected) {
            for (i in 0 until bandCount) {
                customBands.add(EqualizerPrefs.getBandLevel(i))
            }
        } else {
            val presetBands = UiHelper.getEqualizerPresets(bandCount)
            for (b in presetBands[preset].frequencies) {
                customBands.add(b.toInt())
            }
        }

        // legacyMode is passed to EffectsContainer.setEnabled before the session check, so it is
        // set even when effects are released next.
        EffectsContainer.setEnabled(globalEnabled)

        // With waitForSession on and no session yet, effects are released but the service keeps
        // running until a start intent brings a session id.
        if (waitForSession && audioSessionId == 0) {
            releaseEffects()
            return
        }

        // On Android P and later, EffectsContainer.apply receives the band count, gain range,
        // pre-cutoff, frame duration and the stereo and virtualizer flags, but only when
        // legacyMode is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!globalEnabled) {
                EffectsContainer.apply(
                    audioSessionId,
                    bandCount,
                    minGainLevel = EqualizerPrefs.minGainLevel,
                    preCutoffFrequency = preCutoff,
                    maxGainLevel = EqualizerPrefs.maxGainLevel,
                    frameDuration = EqualizerPrefs.frameDuration,
                    stereo = vol,
                    virtualizerEnabled = vir
                )
            }
        }

        // Each enabled effect is attached to audioSessionId and then given its level; each
        // disabled one is released.
        if (eq) {
            equalizerEffect.setPreset(audioSessionId)
            for (i in 0 until bandCount) {
                equalizerEffect.setBandGain(i, customBands[i])
            }
        } else equalizerEffect.release()

        // vir drives the field named loudnessEffect, which holds the VirtualizerEffect.
        if (vir) {
            loudnessEffect.setStrength(audioSessionId)
            loudnessEffect.applyStrength(virSlider)
        } else loudnessEffect.release()

        if (rev) {
            reverbEffect.setPreset(audioSessionId)
            reverbEffect.applyPreset(revSlider)
        } else reverbEffect.release()

        // vol drives the limiter through setPriority and setPostGain; when it is off, the limiter
        // is reset.
        if (vol) {
            volumeEffect.setPriority(audioSessionId)
            volumeEffect.setPostGain(volumeGain)
        } else volumeEffect.reset()

        // bb drives the field named virtualizerEffect, which holds the BassBoostEffect.
        if (bb) {
            virtualizerEffect.setStrength(audioSessionId)
            virtualizerEffect.applyStrength(bbSlider)
        } else virtualizerEffect.release()

        // loud drives the field named bassBoostEffect, which holds the LoudnessEffect; the slider
        // value is converted to Int in the read above.
        if (loud) {
            bassBoostEffect.setLoudness(audioSessionId)
            bassBoostEffect.setTargetGain(loudSlider)
        } else bassBoostEffect.release()
    }

    /**
     * onStartCommand treats START_ACTION and the literal "start_with_audio_session" the same way.
     */
    companion object {
        const val STOPPED_VIA_BUTTON: String =
            "stopped_via_notification_button"
        const val START_ACTION: String =
            "com.example.foregroundservice.action.startforeground"
        const val STOP_ACTION: String =
            "com.example.foregroundservice.action.stopforeground"
        private const val CHANNEL_ID = "myChannel"
        /**
         * The same id is used to cancel an old notification and to post the foreground one.
         */
        private const val NOTIFY_ID = 101
    }

    /**
     * Every route event, whatever the route, restarts the debounced check, so the decision is
     * always based on the selected route at the moment the check runs.
     */
    private val routerCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        override fun onRouteSelected(
            router: MediaRouter,
            info: MediaRouter.RouteInfo,
            reason: Int
        ) {
            startNotifyRouteJob()
        }

        override fun onRouteUnselected(
            router: MediaRouter,
            info: MediaRouter.RouteInfo,
            reason: Int
        ) {
            startNotifyRouteJob()
        }

        override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
            startNotifyRouteJob()
        }

        override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
            startNotifyRouteJob()
        }

        override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
            startNotifyRouteJob()
        }
    }

    /**
     * Runs on Android O and later only; the channel has low importance, and it is created on every
     * onCreate.
     */
    private fun createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(
                CHANNEL_ID, "Equalizer persistent notification", importance
            )
            mChannel.description = "This notification is shown when the equalizer is enabled"

            // Register channel with system
            val nm = getSystemService(NotificationManager::class.java)
            // getSystemService is asserted non-null, so a missing NotificationManager would throw
            // here inside onCreate.
            nm!!.createNotificationChannel(mChannel)
        }
    }

}
