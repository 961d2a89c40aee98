package com.rallalio.equalizer.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.audiofx.AudioEffect
import androidx.core.content.ContextCompat
import app.convert.EqualizerPrefs

/**
 * Players announce the audio session they play on; the effects service is handed that session
 * and the player's package.
 */
class AudioSessionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0)
        if (intent.action != AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION || sessionId == 0) return
        EqualizerPrefs.initialize(context)
        EqualizerPrefs.savedSessionId = sessionId
        EqualizerPrefs.savedPresetName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME)
        ContextCompat.startForegroundService(
            context,
            Intent(context, MainForegroundService::class.java).setAction("start_with_audio_session")
        )
    }
}
