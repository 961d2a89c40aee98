package com.rallalio.equalizer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.audio.DeviceType
import app.preset.PresetDao
import app.preset.PresetStore
import f0.r_2

/**
 * The presets database. The phone's speaker (row 1) and wired headphones (row 2) are built in;
 * the service adds each Bluetooth device it meets.
 */
class AppDatabase private constructor(private val context: Context) :
    r_2(Helper(context).writableDatabase, setOf("custom_preset", "audio_devices", "auto_apply_config")) {

    private val store = PresetDao(this)

    fun presetStore(): PresetStore = store

    private class Helper(context: Context) : SQLiteOpenHelper(context, "equalizer.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE custom_preset (id INTEGER PRIMARY KEY AUTOINCREMENT, preset_name TEXT, " +
                    "vir_slider INTEGER NOT NULL, bb_slider INTEGER NOT NULL, loud_slider REAL NOT NULL, slider TEXT, " +
                    "spinner_pos INTEGER NOT NULL, vir_switch INTEGER NOT NULL, bb_switch INTEGER NOT NULL, " +
                    "loud_switch INTEGER NOT NULL, eq_switch INTEGER NOT NULL, is_custom_selected INTEGER NOT NULL, " +
                    "reverb_switch INTEGER NOT NULL, reverb_slider INTEGER NOT NULL, " +
                    "channel_bal_switch INTEGER NOT NULL, channel_bal_slider REAL NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE audio_devices (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
                    "type INTEGER NOT NULL, UNIQUE (name, type))"
            )
            db.execSQL(
                "CREATE TABLE auto_apply_config (audio_device_id INTEGER NOT NULL, " +
                    "custom_preset_id INTEGER NOT NULL, PRIMARY KEY (audio_device_id, custom_preset_id))"
            )
            val insert = "INSERT INTO audio_devices (id, name, type) VALUES (?, ?, ?)"
            db.execSQL(insert, arrayOf<Any>(1, "Speaker", DeviceType.SPEAKER.ordinal))
            db.execSQL(insert, arrayOf<Any>(2, "Headphones", DeviceType.HEADPHONES.ordinal))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One instance for the application. */
        fun getDatabase(context: Context): AppDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context == app } ?: AppDatabase(app).also { instance = it }
        }
    }
}
