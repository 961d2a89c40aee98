/*
 * Backup snapshot of custom presets, visibility flags for volume, reverb and channel balance, and
 * band count. Every constructor field is nullable and defaults to null, so JSON lacking a key
 * leaves that field null.
 */
package app.audio

import app.preset.CustomPreset

data class BackupEqData (
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("custom_presets")
    val customPresets: List<CustomPreset>? = null,

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("is_volume_visible")
    val isVolumeVisible: Boolean? = null,

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("is_reverb_visible")
    val isReverbVisible: Boolean? = null,

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("is_channel_bal_visible")
    val isChannelBalVisible: Boolean? = null,

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("no_of_bands")
    val noOfBands: Int? = null,

): java.io.Serializable {
    // Not part of equals/hashCode/toString; always written as the current backup format version.
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("backup_version")
    val backupVersion: Int = 2

    companion object
}
