/*
 * Drives audio effects for one playback session by choosing, per effect, between standalone
 * android.media.audiofx objects and one shared DynamicsProcessing instance. apply() builds that
 * instance with a single pre-EQ band, the multiband compressor off, a post-EQ of bandCount bands
 * and a limiter, and stores the settings the nested effects read later. On API P or later with the
 * outer enabled flag false, the equalizer, bass boost and loudness effects write into the post-EQ
 * bands, pre-EQ band 0 and limiter post-gain; otherwise they create their own effect objects, and
 * reverb and virtualizer always do. Loudness and limiter share the limiter post-gain, so each
 * recomputes the other's part when it writes. Failures are recorded to Crashlytics and swallowed
 * rather than thrown.
 */
package app.preset

import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import app.convert.UiHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object EffectsContainer {

    /**
     * Single instances shared by all callers; the nested classes read the container's private
     * fields directly, so their DynamicsProcessing paths see whatever apply() last built.
     */
    val equalizerEffect = EqualizerEffect()
    val bassBoostEffect = BassBoostEffect()
    val loudnessEffect = LoudnessEffect()
    val reverbEffect = ReverbEffect()
    val virtualizerEffect = VirtualizerEffect()
    val limiterEffect = LimiterEffect()

    /**
     * Last settings passed to apply(), compared on the next call to decide whether to rebuild.
     */
    private var audioSessionId: Int = 0
    private var bandCount: Int = 5
    /**
     * Cutoff in Hz for the single pre-EQ band whose gain the bass boost path raises or lowers.
     */
    private var preCutoffFrequency: Int = 80
    private var frameDuration: Int = 10
    /**
     * Passed to UiHelper.applyGain when bass boost computes the pre-EQ band 0 gain.
     */
    private var minGainLevel: Int = 15

    /**
     * Null until apply() succeeds and again after release(); every nested write goes through a
     * safe call, so those writes do nothing while it is null.
     */
    private var dynamicsProcessing: DynamicsProcessing? = null
    /**
     * Passed to UiHelper.applyRatio when loudness computes the limiter post-gain.
     */
    private var maxGainLevel: Int = 20
    private var dynamicsConfigBuilder: DynamicsProcessing.Config.Builder? = null
    /**
     * When true, apply() builds two channels, and the loudness and limiter effects write channel 0
     * and channel 1 separately; when false only channel 0 exists.
     */
    private var stereo: Boolean = false
    private var virtualizerEnabled: Boolean = false

    /**
     * Disables before releasing and nulls the reference so later safe calls skip the freed
     * instance; if an earlier step throws, the exception is recorded and the field stays set.
     */
    fun release() {
        try {
            dynamicsProcessing?.enabled = false
            dynamicsProcessing?.release()
            dynamicsProcessing = null
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Rebuilds the shared processor for a session; a call that changes any of the eight settings
     * forces a rebuild.
     */
    fun apply(
        audioSessionId: Int, bandCount: Int, preCutoffFrequency: Int, frameDuration: Int,
        minGainLevel: Int, maxGainLevel: Int, stereo: Boolean, virtualizerEnabled: Boolean
    ) {
        // Prevent recreation if the settings are the same
        if (audioSessionId == this.audioSessionId &&
            bandCount == this.bandCount &&
            preCutoffFrequency == this.preCutoffFrequency &&
            frameDuration == this.frameDuration &&
            minGainLevel == this.minGainLevel &&
            maxGainLevel == this.maxGainLevel &&
            stereo == this.stereo &&
            virtualizerEnabled == this.virtualizerEnabled
        ) {
            // Skipping also needs a live processor whose post-EQ already has bandCount bands, so a
            // build that failed earlier is retried even with identical arguments.
            if (dynamicsProcessing != null) {
                if (dynamicsProcessing?.getPostEqByChannelIndex(0)?.bandCount == bandCount) {
                    return  // No need to recreate dynamicsProcessing
                }
            }
        }
        // Settings are stored before the build, so they are updated even when construction below
        // fails.
        this.audioSessionId = audioSessionId
        this.bandCount = bandCount
        this.preCutoffFrequency = preCutoffFrequency
        this.frameDuration = frameDuration
        this.minGainLevel = minGainLevel
        this.maxGainLevel = maxGainLevel
        this.stereo = stereo
        this.virtualizerEnabled = virtualizerEnabled

        // The old processor is freed first so the container holds at most one instance.
        release()

        // The virtualizer is torn down on every rebuild and recreated only when enabled; the value
        // given to setStrength here is the session id, which that method hands to the Virtualizer
        // constructor.
        virtualizerEffect.release()
        try {
            if (virtualizerEnabled) {
                virtualizerEffect.setStrength(audioSessionId)
            }

            // Builder arguments in order: variant 0, channel count (2 for stereo, else 1), pre-EQ
            // on with 1 band, multiband compressor off with 0 bands, post-EQ on with bandCount
            // bands, limiter on. Example: stereo with bandCount 10 gives two channels, each with
            // ten post-EQ bands.
            dynamicsConfigBuilder = DynamicsProcessing.Config.Builder(
                0,
                if (stereo) 2 else 1,
                true,
                1,
                false,
                0,
                true,
                bandCount,
                true
            )
            // Preferred frame duration in milliseconds; the field defaults to 10.
            dynamicsConfigBuilder?.setPreferredFrameDuration(frameDuration.toFloat())
            val config = dynamicsConfigBuilder?.build()
            if (config != null) {
                // Attached to the given session with priority Int.MAX_VALUE; if the config is null
                // nothing is created and the field stays null.
                dynamicsProcessing = DynamicsProcessing(Int.MAX_VALUE, audioSessionId, config)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        try {
            // Each band cutoff is the UiHelper.getFrequencies value divided by 1000 to give Hz,
            // except that 125000 is replaced by 145000, giving 145 instead of 125. The list needs
            // at least bandCount entries, or the loop throws and the rest of this stage setup is
            // recorded and skipped.
            val postEq = dynamicsProcessing?.getPostEqByChannelIndex(0)
            val frequencies = UiHelper.getFrequencies(bandCount)
            for (i in 0 until bandCount) {
                val band = postEq?.getBand(i)
                band?.cutoffFrequency =
                    (if (frequencies[i].toFloat() == 125000f) 145000f else frequencies[i].toFloat()) / 1000f
            }
            // Band edits take effect only once the stage is written back; the channel 0 stage is
            // copied to every channel.
            dynamicsProcessing?.setPostEqAllChannelsTo(postEq)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        try {
            // Only band 0 exists in the pre-EQ; its cutoff is set here and its gain is left to
            // BassBoostEffect.
            val preEq = dynamicsProcessing?.getPreEqByChannelIndex(0)
            val preCutoffFreq = preCutoffFrequency.toFloat()
            preEq?.getBand(0)?.cutoffFrequency = preCutoffFreq
            dynamicsProcessing?.setPreEqAllChannelsTo(preEq)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Enabled only after all stages are configured.
        try { dynamicsProcessing?.enabled = true }
        catch (e: Exception) { FirebaseCrashlytics.getInstance().recordException(e) }
    }

    // When set, the standalone audio effects are used instead of DynamicsProcessing
    private var enabled = false
    val isEnabled: Boolean
        get() = enabled
    /**
     * Nested effects read this flag each time they run, including in release(). An effect's
     * release() also frees a standalone instance created before a switch.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Maps the equalizer onto either a standalone Equalizer or the shared post-EQ bands; its flag
     * records whether setPreset has run since the last release.
     */
    class EqualizerEffect {
        private var equalizer: Equalizer? = null
        private var preset: Int = 0
        private var enabled = false
        val isEnabled: Boolean
            get() = enabled
        fun setEnabled(enabled: Boolean) { this.enabled = enabled }

        /**
         * The argument is passed as the audio-session parameter of the Equalizer constructor;
         * repeating the same value while enabled does nothing.
         */
        fun setPreset(preset: Int) {
            if (isEnabled && this.preset == preset) return
            this.preset = preset

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (useEqualizer) {
                // Frees any earlier Equalizer; on a first call release() returns at once because
                // the flag is still false.
                release()
                try {
                    equalizer = Equalizer(Int.MAX_VALUE, preset)
                    equalizer?.enabled = true
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            // Marked enabled even if construction failed, and also on the DynamicsProcessing path,
            // where nothing is created and the post-EQ from apply() is used.
            setEnabled(true)
        }

        fun release() {
            if (!isEnabled) return
            setEnabled(false)

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled || equalizer != null
            if (useEqualizer) {
                try {
                    equalizer?.enabled = false
                    equalizer?.release()
                    equalizer = null
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                // On the DynamicsProcessing path the processor is kept and every post-EQ band gain
                // is set to 0 dB, flattening the curve.
                try {
                    val postEq = dynamicsProcessing?.getPostEqByChannelIndex(0)

                    if (postEq != null) {
                        for (i in 0 until postEq.bandCount) {
                            postEq.getBand(i).gain = 0f
                        }
                    }

                    dynamicsProcessing?.setPostEqAllChannelsTo(postEq)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        /**
         * The gain is in millibels. The standalone path truncates band and gain to Short for
         * setBandLevel; the other path divides by 100 to get decibels, so 450 becomes 4.5 dB.
         */
        fun setBandGain(band: Int, gain: Int) {
            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (useEqualizer) {
                try {
                    equalizer?.setBandLevel(band.toShort(), gain.toShort())
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                try {
                    val postEq = dynamicsProcessing?.getPostEqByChannelIndex(0)
                    val currentGain = postEq?.getBand(band)?.gain
                    val newGain = gain.toFloat() / 100
                    // Writes back only when the gain changed, saving a copy of the whole stage to
                    // every channel.
                    if (currentGain != newGain) {
                        postEq?.getBand(band)?.gain = newGain
                        dynamicsProcessing?.setPostEqAllChannelsTo(postEq)
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    /**
     * Same two-path pattern as the equalizer, but the DynamicsProcessing path drives the gain of
     * pre-EQ band 0, whose cutoff apply() set to preCutoffFrequency.
     */
    class BassBoostEffect {
        private var bassBoost: BassBoost? = null
        private var enabled = false
        private var strength: Int = 0

        val isEnabled: Boolean
            get() = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        /**
         * The argument becomes the audio session of a new BassBoost; a repeat of the same value
         * while enabled is ignored.
         */
        fun setStrength(strength: Int) {
            if (isEnabled && this.strength == strength) return
            this.strength = strength

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (useEqualizer) {
                release()
                try {
                    bassBoost = BassBoost(Int.MAX_VALUE, strength)
                    bassBoost?.enabled = true
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            setEnabled(true)
        }

        fun release() {
            if (!isEnabled) return
            setEnabled(false)

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled || bassBoost != null

            if (useEqualizer) {
                try {
                    bassBoost?.enabled = false
                    bassBoost?.release()
                    bassBoost = null
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                try {
                    // The non-standalone release zeroes the pre-EQ band 0 gain and leaves its
                    // cutoff as apply() set it.
                    val preEq = dynamicsProcessing?.getPreEqByChannelIndex(0)
                    preEq?.getBand(0)?.gain = 0f
                    dynamicsProcessing?.setPreEqAllChannelsTo(preEq)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        /**
         * The standalone path passes the strength to BassBoost.setStrength as a Short; otherwise
         * the band 0 gain comes from UiHelper.applyGain of strength and minGainLevel, written back
         * only when it changed.
         */
        fun applyStrength(strength: Int) {
            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (useEqualizer) {
                try {
                    bassBoost?.setStrength(strength.toShort())
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                try {
                    val preEq = dynamicsProcessing?.getPreEqByChannelIndex(0)
                    val currentGain = preEq?.getBand(0)?.gain
                    val newGain =
                        UiHelper.applyGain(strength, minGainLevel)
                    if (currentGain != newGain) {
                        preEq?.getBand(0)?.gain =
                            UiHelper.applyGain(strength, minGainLevel)
                        dynamicsProcessing?.setPreEqAllChannelsTo(preEq)
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    /**
     * Loudness is either a standalone LoudnessEnhancer or a share of the limiter post-gain that is
     * added to the limiter effect's own share.
     */
    class LoudnessEffect {
        private var loudnessEnhancer: LoudnessEnhancer? = null
        private var enabled = false
        private var loudnessLevel: Int = 0
        private var targetGain: Int = 0

        val isEnabled: Boolean
            get() = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        val target_gain: Int
            get() = targetGain
        /**
         * targetGain is stored first so the limiter effect reads the new value through target_gain
         * when it recomputes.
         */
        fun setTargetGain(targetGain: Int) {
            this.targetGain = targetGain
            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (!useEqualizer) {
                try {
                    val postGain = UiHelper.applyRatio(targetGain, maxGainLevel)

                    // With two channels, each limiter gets the loudness gain plus the limiter
                    // effect's part for that channel (attenuation on channel 0, decibels on
                    // channel 1); with the limiter off that part is 0.
                    if (stereo) {
                        var postGainLTG = 0f
                        var postGainRTG = 0f
                        if (limiterEffect.isEnabled) postGainLTG =
                            UiHelper.toAttenuation(limiterEffect.getPostGain())
                        if (limiterEffect.isEnabled) postGainRTG =
                            UiHelper.toDecibels(limiterEffect.getPostGain())
                        val limiter0 = dynamicsProcessing?.getLimiterByChannelIndex(0)
                        limiter0?.postGain = postGainLTG + postGain
                        val limiter1 = dynamicsProcessing?.getLimiterByChannelIndex(1)
                        limiter1?.postGain = postGain + postGainRTG
                        dynamicsProcessing?.setLimiterByChannelIndex(0, limiter0)
                        dynamicsProcessing?.setLimiterByChannelIndex(1, limiter1)
                        // Returning here skips the single-channel write below.
                        return
                    }
                    // With one channel, the loudness gain alone is copied to all channels.
                    val limiterOneChannel = dynamicsProcessing?.getLimiterByChannelIndex(0)
                    limiterOneChannel?.postGain = postGain
                    dynamicsProcessing?.setLimiterAllChannelsTo(limiterOneChannel)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            // The standalone path forwards the raw value, which LoudnessEnhancer reads as
            // millibels; it does nothing until setLoudness has created the enhancer.
            if (useEqualizer) {
                try {
                    loudnessEnhancer?.setTargetGain(targetGain)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        /**
         * The argument is the audio session for the new LoudnessEnhancer; only RuntimeException
         * from construction is caught.
         */
        fun setLoudness(loudnessLevel: Int) {
            if (isEnabled && this.loudnessLevel == loudnessLevel) return
            this.loudnessLevel = loudnessLevel

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled

            if (useEqualizer) {
                release()
                try {
                    loudnessEnhancer = LoudnessEnhancer(loudnessLevel)
                    loudnessEnhancer!!.enabled = true
                } catch (e: java.lang.RuntimeException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            setEnabled(true)
        }

        fun release() {
            if (!isEnabled) return
            setEnabled(false)

            val useEqualizer = SDK_INT < Build.VERSION_CODES.P || EffectsContainer.isEnabled || loudnessEnhancer != null

            if (useEqualizer) {
                try {
                    loudnessEnhancer?.enabled = false
                    loudnessEnhancer?.release()
                    loudnessEnhancer = null
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                try {
                    // Removes only the loudness share: in stereo each channel keeps the limiter
                    // effect's part while that effect is on, otherwise both channels fall to 0 dB.
                    val isStereo = stereo
                    val postGain: Float = 0.00f

                    if (isStereo) {
                        val limiter0 = dynamicsProcessing?.getLimiterByChannelIndex(0)
                        limiter0?.postGain = if (limiterEffect.isEnabled) UiHelper.toAttenuation(
                            limiterEffect.getPostGain()
                        ) else postGain
                        val limiter1 = dynamicsProcessing?.getLimiterByChannelIndex(1)
                        limiter1?.postGain = if (limiterEffect.isEnabled) UiHelper.toDecibels(
                            limiterEffect.getPostGain()
                        ) else postGain
                        dynamicsProcessing?.setLimiterByChannelIndex(0, limiter0)
                        dynamicsProcessing?.setLimiterByChannelIndex(1, limiter1)
                    } else {
                        val limiterOneChannel = dynamicsProcessing?.getLimiterByChannelIndex(0)
                        limiterOneChannel?.postGain = postGain
                        dynamicsProcessing?.setLimiterAllChannelsTo(limiterOneChannel)
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    /**
     * Reverb always uses a standalone PresetReverb, whatever the API level or outer flag.
     */
    class ReverbEffect {
        private var presetReverb: PresetReverb? = null
        private var enabled = false
        private var preset: Int = 0

        val isEnabled: Boolean
            get() = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        /**
         * Release runs before the new value is stored and the flag is set before construction, so
         * a failed construction still leaves the effect enabled with that argument, and the same
         * argument again returns early.
         */
        fun setPreset(preset: Int) {
            if (isEnabled && this.preset == preset) return
            release()
            this.preset = preset
            setEnabled(true)

            try {
                presetReverb = PresetReverb(Int.MAX_VALUE, preset)
                presetReverb!!.enabled = true
            } catch (e: java.lang.RuntimeException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Has no enabled guard: each call clears the flag and frees any reverb.
         */
        fun release() {
            setEnabled(false)
            try {
                presetReverb?.enabled = false
                presetReverb?.release()
                presetReverb = null
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Selects a reverb preset on the live instance; nothing happens if there is none.
         */
        fun applyPreset(preset: Int) {
            try {
                presetReverb?.setPreset(preset.toShort())
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Standalone Virtualizer with a delayed follow-up call run on the main thread through
     * MainScope.
     */
    class VirtualizerEffect {
        private var virtualizer: Virtualizer? = null
        private var enabled = false
        private var strength: Int = 0

        fun isEnabled(): Boolean { return enabled }
        fun setEnabled(enabled: Boolean) { this.enabled = enabled }

        private val coroutineScope = MainScope()


        fun setStrength(strength: Int) {
            // Session 0 is skipped from API 34 on
            if (isEnabled() && this.strength == strength ||
                strength == 0 && SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ) return

            // The argument becomes the Virtualizer's audio session; apply() passes the session id
            // here.
            release()
            this.strength = strength
            setEnabled(true)


            try {
                virtualizer = Virtualizer(Int.MAX_VALUE, strength)
                virtualizer!!.enabled = true
                // After 400 ms the virtualization mode is forced on whatever instance the field
                // then holds; an exception in that job goes to VirtualizerExceptionHandler.
                coroutineScope.launch(VirtualizerExceptionHandler()) {
                    delay(400)
                    virtualizer?.forceVirtualizationMode(2)
                }
            } catch (e: RuntimeException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        fun release() {
            setEnabled(false)
            // Cancelling pending jobs keeps a delayed mode change from reaching a later instance.
            coroutineScope.coroutineContext.cancelChildren()
            try {
                virtualizer?.enabled = false
                virtualizer?.release()
                virtualizer = null
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * Changes strength on the live instance as a Short; nothing happens if there is none.
         */
        fun applyStrength(strength: Int) {
            try {
                virtualizer?.setStrength(strength.toShort())
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        /**
         * Installed on each launch so an exception thrown in the delayed job is recorded to
         * Crashlytics.
         */
        class VirtualizerExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }

    /**
     * Holds the limiter's share of the post-gain; it creates no effect object and writes only on
     * API P or later with the outer flag off.
     */
    class LimiterEffect {
        private var enabled = false
        private var postGain = 0f
        private var priority: Int = 0

        val isEnabled: Boolean
            get() = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun getPostGain(): Float {
            return postGain
        }

        /**
         * Each channel gets this effect's part plus the loudness share, which is
         * UiHelper.applyRatio of target_gain while loudness is enabled and 0 otherwise. Channel 0
         * uses toAttenuation and channel 1 toDecibels of the same postGain.
         */
        fun setPostGain(postGain: Float) {
            this.postGain = postGain
            if (SDK_INT >= Build.VERSION_CODES.P && !EffectsContainer.isEnabled) {
                try {
                    val postGainLE =
                        if (loudnessEffect.isEnabled) UiHelper.applyRatio(loudnessEffect.target_gain) else 0f

                    val limiter0 = dynamicsProcessing?.getLimiterByChannelIndex(0)
                    limiter0?.postGain = UiHelper.toAttenuation(postGain) + postGainLE

                    // apply() builds channel 1 only in stereo.
                    val limiter1 = if (stereo) dynamicsProcessing?.getLimiterByChannelIndex(1) else null
                    limiter1?.postGain = UiHelper.toDecibels(postGain) + postGainLE

                    dynamicsProcessing?.setLimiterByChannelIndex(0, limiter0)
                    if (stereo) dynamicsProcessing?.setLimiterByChannelIndex(1, limiter1)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        /**
         * Only records the priority and marks the limiter enabled; nothing is written to the
         * processor.
         */
        fun setPriority(priority: Int) {
            if (isEnabled && this.priority == priority) return

            this.priority = priority
            setEnabled(true)
        }

        /**
         * Leaves only the loudness part of the post-gain on each limiter channel.
         */
        fun reset() {
            // The flag is cleared before the write, and the loudness share is computed again from
            // loudnessEffect rather than cached.
            if (!isEnabled) return
            setEnabled(false)

            if (SDK_INT >= Build.VERSION_CODES.P && !EffectsContainer.isEnabled) {
                try {
                    val isLoudnessEnhancer = loudnessEffect.isEnabled
                    val postGainLE =
                        if (isLoudnessEnhancer) UiHelper.applyRatio(loudnessEffect.target_gain) else 0f

                    val limiter0 = dynamicsProcessing?.getLimiterByChannelIndex(0)
                    limiter0?.postGain = postGainLE
                    val limiter1 = if (stereo) dynamicsProcessing?.getLimiterByChannelIndex(1) else null
                    limiter1?.postGain = postGainLE
                    dynamicsProcessing?.setLimiterByChannelIndex(0, limiter0)
                    if (stereo) dynamicsProcessing?.setLimiterByChannelIndex(1, limiter1)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

}
