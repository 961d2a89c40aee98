/*
 * Maps presets, audio devices and device-to-preset links to and from the SQLite tables
 * custom_preset, audio_devices and auto_apply_config. The constructor builds one holder per write
 * statement. Each holder pairs the fixed SQL text from e() with, for entity holders, an i() that
 * binds the entity's fields to the ? slots in column order. Write methods wrap their work in a
 * Callable handed to androidx.room.a_2.b together with the shared __db, and each calls __db.e()
 * before the statement, __db.D() after it succeeds and __db.i() in a finally. Read methods build
 * their query statement once per call and hand androidx.room.a_2.a a Callable that turns cursor
 * rows into objects, returning the resulting Flow. Booleans travel as 0/1 integers and the slider
 * list as IntListJson text, so bind code and read code must change together.
 */
package app.preset;

import android.database.Cursor;

import app.audio.AudioDevice;
import app.audio.AutoApplyConfig;
import app.audio.DeviceType;
import app.convert.IntListJson;
import app.convert.ThemeModeMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Write holders are built once and reused for every call. Read statements are not kept as fields:
 * each call to a Flow method builds its own statement.
 */
public final class PresetDao implements PresetStore {
    /**
     * The one connection object behind every holder and Callable in this class. It is passed into
     * each holder's constructor and into every androidx.room.a_2 call, and the write methods call
     * its e(), D() and i() around each statement.
     */
    private final f0.r_2 __db;
    /**
     * Three insert holders, one per table. They differ in conflict policy: presets and links use
     * INSERT OR REPLACE, while devices use INSERT OR IGNORE.
     */
    private final f0.j_2<CustomPreset> __insertionAdapterOfCustomPreset;
    private final f0.j_2<AudioDevice> __insertionAdapterOfAudioDevice;
    private final f0.j_2<AutoApplyConfig> __insertionAdapterOfAutoApplyConfig;
    /**
     * The delete and the update holder for presets share the type f0.i_2, but they bind different
     * slot counts: 1 for the delete and 17 for the update.
     */
    private final f0.i_2<CustomPreset> __deletionAdapterOfCustomPreset;
    private final f0.i_2<CustomPreset> __updateAdapterOfCustomPreset;
    /**
     * Holders for fixed-text statements that bind at most one ? slot. The caller binds that slot
     * itself after taking the statement from b().
     */
    private final f0.x_2 __preparedStmtOfDeleteAllPresets;
    private final f0.x_2 __preparedStmtOfDeleteUnusedDevices;
    private final f0.x_2 __preparedStmtOfDeleteDevice;
    private final f0.x_2 __preparedStmtOfDeleteAutoApplyByDevice;
    private final f0.x_2 __preparedStmtOfDeleteAllAutoApply;
    private final f0.x_2 __preparedStmtOfDeleteAutoApplyConfigByName;
    private final f0.x_2 __preparedStmtOfDeleteAutoApplyByGlobalId;
    private final f0.x_2 __preparedStmtOfDeleteAutoApplyByLocalPreset;

    /**
     * Every holder receives the same __db. Each overrides e() to give its SQL text, and the entity
     * holders also override i() so that binding stays next to the SQL whose slot order it must
     * follow.
     */
    public PresetDao(final f0.r_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfCustomPreset = new f0.j_2<CustomPreset>(__db) {
            @Override
            protected String e() {
                // INSERT OR REPLACE means a row that conflicts on a unique or primary key is
                // deleted and this one is written in its place. The 16th slot is wrapped in
                // nullif(?, 0), so an id of 0 is stored as NULL while any other id goes in
                // unchanged: id 0 becomes NULL, id 7 stays 7.
                return "INSERT OR REPLACE INTO `custom_preset` (`preset_name`,`vir_slider`,`bb_slider`,`loud_slider`,`slider`,`spinner_pos`,`vir_switch`,`bb_switch`,`loud_switch`,`eq_switch`,`is_custom_selected`,`reverb_switch`,`reverb_slider`,`channel_bal_switch`,`channel_bal_slider`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            // The bind order here must match the column list in e(): slot 1 is preset_name, slots
            // 7 to 12 are the six switches from vir_switch to reverb_switch, and slot 16 is the id
            // that feeds nullif.
            @Override
            protected void i(final j0.k_2 stmt,
                    final CustomPreset entity) {
                // A null name takes the H0 branch instead of being passed to l0. The read side
                // turns a NULL preset_name back into null through isNull, so a null name
                // round-trips.
                if (entity.getPresetName() == null) {
                    stmt.H0(1);
                } else {
                    stmt.l0(1, entity.getPresetName());
                }
                stmt.w0(2, entity.getVirSlider());
                stmt.w0(3, entity.getBbSlider());
                // loud_slider goes through h() rather than w0(), like channel_bal_slider at slot
                // 15, and the read side fetches both with getFloat. Fractional values such as 0.5
                // are therefore meant to survive the round trip.
                stmt.h(4, entity.getLoudSlider());
                // The List of slider values is stored as one text column produced by
                // IntListJson.encodeIntList. If the encoder returns null, slot 5 takes the same H0
                // branch used for a null name. The readers reverse this with decodeIntList.
                final String _tmp = IntListJson.encodeIntList(entity.getSlider());
                if (_tmp == null) {
                    stmt.H0(5);
                } else {
                    stmt.l0(5, _tmp);
                }
                stmt.w0(6, entity.getSpinnerPos());
                // Each boolean is written as 1 for true and 0 for false. The readers treat any
                // nonzero value as true, so a stored 2 would also read back as true.
                final int _tmp_1 = entity.getVirSwitch() ? 1 : 0;
                stmt.w0(7, _tmp_1);
                final int _tmp_2 = entity.getBbSwitch() ? 1 : 0;
                stmt.w0(8, _tmp_2);
                final int _tmp_3 = entity.getLoudSwitch() ? 1 : 0;
                stmt.w0(9, _tmp_3);
                final int _tmp_4 = entity.getEqSwitch() ? 1 : 0;
                stmt.w0(10, _tmp_4);
                final int _tmp_5 = entity.getCustomSelected() ? 1 : 0;
                stmt.w0(11, _tmp_5);
                final int _tmp_6 = entity.getReverbSwitch() ? 1 : 0;
                stmt.w0(12, _tmp_6);
                stmt.w0(13, entity.getReverbSlider());
                final int _tmp_7 = entity.getChannelBalSwitch() ? 1 : 0;
                stmt.w0(14, _tmp_7);
                stmt.h(15, entity.getChannelBalSlider());
                // getId() feeds the nullif(?, 0) slot. A preset built with id 0 is written with a
                // NULL id rather than 0, and any nonzero id writes to or replaces that exact row.
                stmt.w0(16, entity.getId());
            }
        };
        this.__insertionAdapterOfAudioDevice = new f0.j_2<AudioDevice>(__db) {
            @Override
            protected String e() {
                // INSERT OR IGNORE keeps an existing row on a key conflict and silently drops the
                // new one. A repeated device insert therefore leaves the stored name and type as
                // they were, unlike the preset insert. The id slot uses the same nullif(?, 0) rule
                // as presets.
                return "INSERT OR IGNORE INTO `audio_devices` (`name`,`type`,`id`) VALUES (?,?,nullif(?, 0))";
            }

            @Override
            protected void i(final j0.k_2 stmt,
                    final AudioDevice entity) {
                if (entity.getName() == null) {
                    stmt.H0(1);
                } else {
                    stmt.l0(1, entity.getName());
                }
                // The DeviceType is stored as the int from ThemeModeMapper.ordinalOf and read back
                // with ThemeModeMapper.fromOrdinal. getAudioDevices sorts by that stored int, so
                // the numbering decides the list order.
                stmt.w0(2, ThemeModeMapper.ordinalOf(entity.getType()));
                stmt.w0(3, entity.getVolume());
            }
        };
        this.__insertionAdapterOfAutoApplyConfig = new f0.j_2<AutoApplyConfig>(__db) {
            @Override
            protected String e() {
                // Both ids are bound exactly as given, with no nullif, so a 0 is stored as 0. OR
                // REPLACE lets a pair that conflicts with an existing row's key overwrite that row
                // instead of failing.
                return "INSERT OR REPLACE INTO `auto_apply_config` (`audio_device_id`,`custom_preset_id`) VALUES (?,?)";
            }

            @Override
            protected void i(final j0.k_2 stmt,
                    final AutoApplyConfig entity) {
                // Slot 1 must be the device id and slot 2 the preset id, in the order of the
                // column list in e().
                stmt.w0(1, entity.getAudioDeviceId());
                stmt.w0(2, entity.getCustomPresetId());
            }
        };
        this.__deletionAdapterOfCustomPreset = new f0.i_2<CustomPreset>(__db) {
            @Override
            protected String e() {
                // Only the entity's id is used. All other fields of the preset passed in are
                // ignored, and an id that matches no row deletes nothing without raising an error.
                return "DELETE FROM `custom_preset` WHERE `id` = ?";
            }

            @Override
            protected void i(final j0.k_2 stmt,
                    final CustomPreset entity) {
                stmt.w0(1, entity.getId());
            }
        };
        this.__updateAdapterOfCustomPreset = new f0.i_2<CustomPreset>(__db) {
            @Override
            protected String e() {
                // Seventeen slots: sixteen SET values and the WHERE id. UPDATE OR ABORT undoes
                // this statement's changes if it breaks a constraint. When no row has the given
                // id, nothing is updated and no error arises.
                return "UPDATE OR ABORT `custom_preset` SET `preset_name` = ?,`vir_slider` = ?,`bb_slider` = ?,`loud_slider` = ?,`slider` = ?,`spinner_pos` = ?,`vir_switch` = ?,`bb_switch` = ?,`loud_switch` = ?,`eq_switch` = ?,`is_custom_selected` = ?,`reverb_switch` = ?,`reverb_slider` = ?,`channel_bal_switch` = ?,`channel_bal_slider` = ?,`id` = ? WHERE `id` = ?";
            }

            // Slots 1 to 16 follow the same order and conversions as the insert binder above; keep
            // the two in step when a column is added.
            @Override
            protected void i(final j0.k_2 stmt,
                    final CustomPreset entity) {
                if (entity.getPresetName() == null) {
                    stmt.H0(1);
                } else {
                    stmt.l0(1, entity.getPresetName());
                }
                stmt.w0(2, entity.getVirSlider());
                stmt.w0(3, entity.getBbSlider());
                stmt.h(4, entity.getLoudSlider());
                final String _tmp = IntListJson.encodeIntList(entity.getSlider());
                if (_tmp == null) {
                    stmt.H0(5);
                } else {
                    stmt.l0(5, _tmp);
                }
                stmt.w0(6, entity.getSpinnerPos());
                final int _tmp_1 = entity.getVirSwitch() ? 1 : 0;
                stmt.w0(7, _tmp_1);
                final int _tmp_2 = entity.getBbSwitch() ? 1 : 0;
                stmt.w0(8, _tmp_2);
                final int _tmp_3 = entity.getLoudSwitch() ? 1 : 0;
                stmt.w0(9, _tmp_3);
                final int _tmp_4 = entity.getEqSwitch() ? 1 : 0;
                stmt.w0(10, _tmp_4);
                final int _tmp_5 = entity.getCustomSelected() ? 1 : 0;
                stmt.w0(11, _tmp_5);
                final int _tmp_6 = entity.getReverbSwitch() ? 1 : 0;
                stmt.w0(12, _tmp_6);
                stmt.w0(13, entity.getReverbSlider());
                final int _tmp_7 = entity.getChannelBalSwitch() ? 1 : 0;
                stmt.w0(14, _tmp_7);
                stmt.h(15, entity.getChannelBalSlider());
                // Slot 16 is the new id and slot 17 is the WHERE id. Both come from getId(), so an
                // update rewrites a row in place and never moves it to another id.
                stmt.w0(16, entity.getId());
                stmt.w0(17, entity.getId());
            }
        };
        this.__preparedStmtOfDeleteAllPresets = new f0.x_2(__db) {
            @Override
            public String e() {
                // Clears every preset but touches neither auto_apply_config nor audio_devices.
                // Link rows pointing at removed presets stay until deleteAllAutoApply or
                // deleteAutoApplyByPreset removes them.
                final String _query = "DELETE FROM custom_preset";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteUnusedDevices = new f0.x_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM audio_devices WHERE id NOT IN (1,2)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteDevice = new f0.x_2(__db) {
            @Override
            public String e() {
                // Removes only the device row. Links in auto_apply_config that name this id are
                // cleared separately through deleteAutoApplyByDevice.
                final String _query = "DELETE FROM audio_devices WHERE id == ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAutoApplyByDevice = new f0.x_2(__db) {
            @Override
            public String e() {
                // Drops every link for one device id and leaves the presets themselves in place.
                final String _query = "DELETE FROM auto_apply_config WHERE audio_device_id == ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllAutoApply = new f0.x_2(__db) {
            @Override
            public String e() {
                // Empties the link table. Presets and devices are untouched.
                final String _query = "DELETE FROM auto_apply_config";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAutoApplyConfigByName = new f0.x_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM `auto_apply_config` WHERE `audio_device_id` == (SELECT `id` FROM `audio_devices` WHERE `name` == ?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAutoApplyByGlobalId = new f0.x_2(__db) {
            @Override
            public String e() {
                final String _query = "DELETE FROM `auto_apply_config` WHERE `audio_device_id` == ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAutoApplyByLocalPreset = new f0.x_2(__db) {
            @Override
            public String e() {
                // Drops every link that names a preset id. deletePreset does not do this itself,
                // so callers removing a preset need both calls to leave no stale links.
                final String _query = "DELETE FROM auto_apply_config WHERE custom_preset_id == ?";
                return _query;
            }
        };
    }

    /**
     * This is the Java form of a Kotlin suspend function: the Continuation receives the result and
     * the Object return can stand for a suspension. The Long handed back is whatever k(preset)
     * returned inside the Callable.
     */
    @Override
    public Object insertPreset(final CustomPreset preset,
            final Continuation<? super Long> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // D() is reached only when k(preset) returns without throwing. i() runs in the
                // finally either way, so a failing insert still passes through i() but never
                // through D(), and the exception then reaches the caller.
                __db.e();
                try {
                    final Long _result = __insertionAdapterOfCustomPreset.k(preset);
                    __db.D();
                    return _result;
                } finally {
                    __db.i();
                }
            }
        }, $completion);
    }

    /**
     * Uses j() rather than k() on its holder, so no value comes back, and the caller sees Unit
     * whether or not a row matched the id.
     */
    @Override
    public Object deletePreset(final CustomPreset preset,
            final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.e();
                try {
                    __deletionAdapterOfCustomPreset.j(preset);
                    __db.D();
                    return Unit.INSTANCE;
                } finally {
                    __db.i();
                }
            }
        }, $completion);
    }

    /**
     * Follows the same e(), D(), i() order as the entity writes, with an outer try added for the
     * statement taken from the holder.
     */
    @Override
    public Object deleteAllPresets(final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is taken from b() before the inner bracket opens. The outer
                // finally then passes it back to h() of the same holder, even if B() or the
                // bracket throws.
                final j0.k_2 _stmt = __preparedStmtOfDeleteAllPresets.b();
                try {
                    __db.e();
                    try {
                        _stmt.B();
                        __db.D();
                        return Unit.INSTANCE;
                    } finally {
                        __db.i();
                    }
                } finally {
                    __preparedStmtOfDeleteAllPresets.h(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Because of INSERT OR IGNORE and the Unit result, the caller cannot tell whether a new device
     * was stored or an existing one kept.
     */
    @Override
    public Object insertDevice(final AudioDevice device,
            final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.e();
                try {
                    __insertionAdapterOfAudioDevice.j(device);
                    __db.D();
                    return Unit.INSTANCE;
                } finally {
                    __db.i();
                }
            }
        }, $completion);
    }

    /**
     * The id is bound to the statement's only slot before any try begins. From there on, the
     * nesting matches deleteAllPresets.
     */
    @Override
    public Object deleteDevice(final int id, final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final j0.k_2 _stmt = __preparedStmtOfDeleteDevice.b();
                _stmt.w0(1, id);
                try {
                    __db.e();
                    try {
                        _stmt.B();
                        __db.D();
                        return Unit.INSTANCE;
                    } finally {
                        __db.i();
                    }
                } finally {
                    __preparedStmtOfDeleteDevice.h(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Same shape as deleteDevice, but it runs the statement keyed on audio_device_id in
     * auto_apply_config.
     */
    @Override
    public Object deleteAutoApplyByDevice(final int deviceId,
            final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final j0.k_2 _stmt = __preparedStmtOfDeleteAutoApplyByDevice.b();
                _stmt.w0(1, deviceId);
                try {
                    __db.e();
                    try {
                        _stmt.B();
                        __db.D();
                        return Unit.INSTANCE;
                    } finally {
                        __db.i();
                    }
                } finally {
                    __preparedStmtOfDeleteAutoApplyByDevice.h(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Runs the custom_preset_id delete. It is the counterpart of deleteAutoApplyByDevice for the
     * other side of the link.
     */
    @Override
    public Object deleteAutoApplyByPreset(final int presetId,
            final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final j0.k_2 _stmt = __preparedStmtOfDeleteAutoApplyByLocalPreset.b();
                _stmt.w0(1, presetId);
                try {
                    __db.e();
                    try {
                        _stmt.B();
                        __db.D();
                        return Unit.INSTANCE;
                    } finally {
                        __db.i();
                    }
                } finally {
                    __preparedStmtOfDeleteAutoApplyByLocalPreset.h(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Returns the Long from k(config) only after D() has run. With OR REPLACE, saving a pair whose
     * key already exists replaces that row rather than failing.
     */
    @Override
    public Object insertAutoApplyConfig(final AutoApplyConfig config,
            final Continuation<? super Long> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.e();
                try {
                    final Long _result = __insertionAdapterOfAutoApplyConfig.k(config);
                    __db.D();
                    return _result;
                } finally {
                    __db.i();
                }
            }
        }, $completion);
    }

    /**
     * No slot is bound. Otherwise this is the same nested-finally shape as deleteAllPresets.
     */
    @Override
    public Object deleteAllAutoApply(final Continuation<? super Unit> $completion) {
        return androidx.room.a_2.b(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final j0.k_2 _stmt = __preparedStmtOfDeleteAllAutoApply.b();
                try {
                    __db.e();
                    try {
                        _stmt.B();
                        __db.D();
                        return Unit.INSTANCE;
                    } finally {
                        __db.i();
                    }
                } finally {
                    __preparedStmtOfDeleteAllAutoApply.h(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * The statement is built once with zero parameters. The Callable runs the same query every
     * time it is invoked. In ascending order SQLite places NULL names before any text.
     */
    @Override
    public Flow<List<String>> getPresetNames() {
        final String _sql = "SELECT preset_name FROM custom_preset ORDER BY preset_name ASC";
        final f0.u_2 _statement = f0.u_2.c(_sql, 0);
        // The table names handed over must list every table the SQL reads. Keep this array in step
        // if the query ever joins another table.
        return androidx.room.a_2.a(__db, false, new String[] {"custom_preset"}, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // The cursor is closed in the finally on every run, even if reading a row throws.
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    // getCount() only sizes the list up front. Rows are still added one by one as
                    // moveToNext advances.
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _item;
                        // Column 0 is the only column the SELECT returns. A NULL name becomes a
                        // null entry in the list rather than being skipped.
                        if (_cursor.isNull(0)) {
                            _item = null;
                        } else {
                            _item = _cursor.getString(0);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The same _statement serves every run of call(), so it is released only when the
            // Callable object itself is finalized by the garbage collector, never after a single
            // run.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * SELECT * returns all sixteen preset columns, sorted by name. Each row becomes one
     * CustomPreset with its id attached.
     */
    @Override
    public Flow<List<CustomPreset>> getAllPresets() {
        final String _sql = "SELECT * FROM custom_preset ORDER BY preset_name ASC";
        final f0.u_2 _statement = f0.u_2.c(_sql, 0);
        return androidx.room.a_2.a(__db, false, new String[] {"custom_preset"}, new Callable<List<CustomPreset>>() {
            @Override
            public List<CustomPreset> call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    // Each column is located by name, not by a fixed position. The values are
                    // found once before the loop and reused for every row, so the column order of
                    // SELECT * does not matter.
                    final int _cursorIndexOfPresetName = h0.a_2.e(_cursor, "preset_name");
                    final int _cursorIndexOfVirSlider = h0.a_2.e(_cursor, "vir_slider");
                    final int _cursorIndexOfBbSlider = h0.a_2.e(_cursor, "bb_slider");
                    final int _cursorIndexOfLoudSlider = h0.a_2.e(_cursor, "loud_slider");
                    final int _cursorIndexOfSlider = h0.a_2.e(_cursor, "slider");
                    final int _cursorIndexOfSpinnerPos = h0.a_2.e(_cursor, "spinner_pos");
                    final int _cursorIndexOfVirSwitch = h0.a_2.e(_cursor, "vir_switch");
                    final int _cursorIndexOfBbSwitch = h0.a_2.e(_cursor, "bb_switch");
                    final int _cursorIndexOfLoudSwitch = h0.a_2.e(_cursor, "loud_switch");
                    final int _cursorIndexOfEqSwitch = h0.a_2.e(_cursor, "eq_switch");
                    final int _cursorIndexOfIsCustomSelected = h0.a_2.e(_cursor, "is_custom_selected");
                    final int _cursorIndexOfReverbSwitch = h0.a_2.e(_cursor, "reverb_switch");
                    final int _cursorIndexOfReverbSlider = h0.a_2.e(_cursor, "reverb_slider");
                    final int _cursorIndexOfChannelBalSwitch = h0.a_2.e(_cursor, "channel_bal_switch");
                    final int _cursorIndexOfChannelBalSlider = h0.a_2.e(_cursor, "channel_bal_slider");
                    final int _cursorIndexOfId = h0.a_2.e(_cursor, "id");
                    final List<CustomPreset> _result = new ArrayList<CustomPreset>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CustomPreset _item;
                        final String _tmpPresetName;
                        if (_cursor.isNull(_cursorIndexOfPresetName)) {
                            _tmpPresetName = null;
                        } else {
                            _tmpPresetName = _cursor.getString(_cursorIndexOfPresetName);
                        }
                        final int _tmpVirSlider;
                        _tmpVirSlider = _cursor.getInt(_cursorIndexOfVirSlider);
                        final int _tmpBbSlider;
                        _tmpBbSlider = _cursor.getInt(_cursorIndexOfBbSlider);
                        final float _tmpLoudSlider;
                        _tmpLoudSlider = _cursor.getFloat(_cursorIndexOfLoudSlider);
                        final List<Integer> _tmpSlider;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfSlider)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfSlider);
                        }
                        // A NULL slider column reaches decodeIntList as null. What that yields is
                        // up to IntListJson, and the code here passes it straight into the
                        // constructor.
                        _tmpSlider = IntListJson.decodeIntList(_tmp);
                        final int _tmpSpinnerPos;
                        _tmpSpinnerPos = _cursor.getInt(_cursorIndexOfSpinnerPos);
                        final boolean _tmpVirSwitch;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfVirSwitch);
                        // Any nonzero stored int reads as true: 1 gives true, 0 gives false. This
                        // mirrors the 1/0 encoding used by both binders.
                        _tmpVirSwitch = _tmp_1 != 0;
                        final boolean _tmpBbSwitch;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfBbSwitch);
                        _tmpBbSwitch = _tmp_2 != 0;
                        final boolean _tmpLoudSwitch;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfLoudSwitch);
                        _tmpLoudSwitch = _tmp_3 != 0;
                        final boolean _tmpEqSwitch;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfEqSwitch);
                        _tmpEqSwitch = _tmp_4 != 0;
                        final boolean _tmpIsCustomSelected;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsCustomSelected);
                        _tmpIsCustomSelected = _tmp_5 != 0;
                        final boolean _tmpReverbSwitch;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfReverbSwitch);
                        _tmpReverbSwitch = _tmp_6 != 0;
                        final int _tmpReverbSlider;
                        _tmpReverbSlider = _cursor.getInt(_cursorIndexOfReverbSlider);
                        final boolean _tmpChannelBalSwitch;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfChannelBalSwitch);
                        _tmpChannelBalSwitch = _tmp_7 != 0;
                        final float _tmpChannelBalSlider;
                        _tmpChannelBalSlider = _cursor.getFloat(_cursorIndexOfChannelBalSlider);
                        // The constructor takes fifteen values without the id, so the id is read
                        // separately and set afterwards through setId.
                        _item = new CustomPreset(_tmpPresetName,_tmpVirSlider,_tmpBbSlider,_tmpLoudSlider,_tmpSlider,_tmpSpinnerPos,_tmpVirSwitch,_tmpBbSwitch,_tmpLoudSwitch,_tmpEqSwitch,_tmpIsCustomSelected,_tmpReverbSwitch,_tmpReverbSlider,_tmpChannelBalSwitch,_tmpChannelBalSlider);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Joins the link table to both devices and presets, so one bound device id yields the preset
     * linked to that device.
     */
    @Override
    public Flow<CustomPreset> getPresetForDevice(final int deviceId) {
        // INNER JOIN drops any link whose device or preset row is missing. A link to a deleted
        // preset therefore produces no row, and the result is null.
        final String _sql = "SELECT custom_preset.* FROM `auto_apply_config` INNER JOIN `audio_devices` ON auto_apply_config.audio_device_id == audio_devices.id INNER JOIN custom_preset ON auto_apply_config.custom_preset_id == custom_preset.id WHERE audio_device_id == ?";
        // The single slot is bound once, here, when the Flow is created. Every later run reuses
        // that deviceId.
        final f0.u_2 _statement = f0.u_2.c(_sql, 1);
        _statement.w0(1, deviceId);
        // All three tables the join reads are listed, so a change to any of them concerns this
        // query.
        return androidx.room.a_2.a(__db, false, new String[] {"auto_apply_config","audio_devices","custom_preset"}, new Callable<CustomPreset>() {
            @Override
            public CustomPreset call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfPresetName = h0.a_2.e(_cursor, "preset_name");
                    final int _cursorIndexOfVirSlider = h0.a_2.e(_cursor, "vir_slider");
                    final int _cursorIndexOfBbSlider = h0.a_2.e(_cursor, "bb_slider");
                    final int _cursorIndexOfLoudSlider = h0.a_2.e(_cursor, "loud_slider");
                    final int _cursorIndexOfSlider = h0.a_2.e(_cursor, "slider");
                    final int _cursorIndexOfSpinnerPos = h0.a_2.e(_cursor, "spinner_pos");
                    final int _cursorIndexOfVirSwitch = h0.a_2.e(_cursor, "vir_switch");
                    final int _cursorIndexOfBbSwitch = h0.a_2.e(_cursor, "bb_switch");
                    final int _cursorIndexOfLoudSwitch = h0.a_2.e(_cursor, "loud_switch");
                    final int _cursorIndexOfEqSwitch = h0.a_2.e(_cursor, "eq_switch");
                    final int _cursorIndexOfIsCustomSelected = h0.a_2.e(_cursor, "is_custom_selected");
                    final int _cursorIndexOfReverbSwitch = h0.a_2.e(_cursor, "reverb_switch");
                    final int _cursorIndexOfReverbSlider = h0.a_2.e(_cursor, "reverb_slider");
                    final int _cursorIndexOfChannelBalSwitch = h0.a_2.e(_cursor, "channel_bal_switch");
                    final int _cursorIndexOfChannelBalSlider = h0.a_2.e(_cursor, "channel_bal_slider");
                    final int _cursorIndexOfId = h0.a_2.e(_cursor, "id");
                    final CustomPreset _result;
                    // Only the first row is used. The SQL has no ORDER BY, so if one device had
                    // several links, which preset comes back is not fixed by this code.
                    if (_cursor.moveToFirst()) {
                        final String _tmpPresetName;
                        if (_cursor.isNull(_cursorIndexOfPresetName)) {
                            _tmpPresetName = null;
                        } else {
                            _tmpPresetName = _cursor.getString(_cursorIndexOfPresetName);
                        }
                        final int _tmpVirSlider;
                        _tmpVirSlider = _cursor.getInt(_cursorIndexOfVirSlider);
                        final int _tmpBbSlider;
                        _tmpBbSlider = _cursor.getInt(_cursorIndexOfBbSlider);
                        final float _tmpLoudSlider;
                        _tmpLoudSlider = _cursor.getFloat(_cursorIndexOfLoudSlider);
                        final List<Integer> _tmpSlider;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfSlider)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfSlider);
                        }
                        _tmpSlider = IntListJson.decodeIntList(_tmp);
                        final int _tmpSpinnerPos;
                        _tmpSpinnerPos = _cursor.getInt(_cursorIndexOfSpinnerPos);
                        final boolean _tmpVirSwitch;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfVirSwitch);
                        _tmpVirSwitch = _tmp_1 != 0;
                        final boolean _tmpBbSwitch;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfBbSwitch);
                        _tmpBbSwitch = _tmp_2 != 0;
                        final boolean _tmpLoudSwitch;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfLoudSwitch);
                        _tmpLoudSwitch = _tmp_3 != 0;
                        final boolean _tmpEqSwitch;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfEqSwitch);
                        _tmpEqSwitch = _tmp_4 != 0;
                        final boolean _tmpIsCustomSelected;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsCustomSelected);
                        _tmpIsCustomSelected = _tmp_5 != 0;
                        final boolean _tmpReverbSwitch;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfReverbSwitch);
                        _tmpReverbSwitch = _tmp_6 != 0;
                        final int _tmpReverbSlider;
                        _tmpReverbSlider = _cursor.getInt(_cursorIndexOfReverbSlider);
                        final boolean _tmpChannelBalSwitch;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfChannelBalSwitch);
                        _tmpChannelBalSwitch = _tmp_7 != 0;
                        final float _tmpChannelBalSlider;
                        _tmpChannelBalSlider = _cursor.getFloat(_cursorIndexOfChannelBalSlider);
                        _result = new CustomPreset(_tmpPresetName,_tmpVirSlider,_tmpBbSlider,_tmpLoudSlider,_tmpSlider,_tmpSpinnerPos,_tmpVirSwitch,_tmpBbSwitch,_tmpLoudSwitch,_tmpEqSwitch,_tmpIsCustomSelected,_tmpReverbSwitch,_tmpReverbSlider,_tmpChannelBalSwitch,_tmpChannelBalSlider);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.setId(_tmpId);
                    } else {
                        // No matching row gives null, which is why the Flow's values can be null.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Looks up one preset by id. A missing id yields null, and an id that exists yields a
     * CustomPreset built the same way as in getAllPresets.
     */
    @Override
    public Flow<CustomPreset> getPreset(final int presetId) {
        final String _sql = "SELECT * FROM custom_preset WHERE id == ?";
        final f0.u_2 _statement = f0.u_2.c(_sql, 1);
        // presetId is fixed at the time getPreset is called. To look up another id, call getPreset
        // again for a new Flow.
        _statement.w0(1, presetId);
        return androidx.room.a_2.a(__db, false, new String[] {"custom_preset"}, new Callable<CustomPreset>() {
            @Override
            public CustomPreset call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfPresetName = h0.a_2.e(_cursor, "preset_name");
                    final int _cursorIndexOfVirSlider = h0.a_2.e(_cursor, "vir_slider");
                    final int _cursorIndexOfBbSlider = h0.a_2.e(_cursor, "bb_slider");
                    final int _cursorIndexOfLoudSlider = h0.a_2.e(_cursor, "loud_slider");
                    final int _cursorIndexOfSlider = h0.a_2.e(_cursor, "slider");
                    final int _cursorIndexOfSpinnerPos = h0.a_2.e(_cursor, "spinner_pos");
                    final int _cursorIndexOfVirSwitch = h0.a_2.e(_cursor, "vir_switch");
                    final int _cursorIndexOfBbSwitch = h0.a_2.e(_cursor, "bb_switch");
                    final int _cursorIndexOfLoudSwitch = h0.a_2.e(_cursor, "loud_switch");
                    final int _cursorIndexOfEqSwitch = h0.a_2.e(_cursor, "eq_switch");
                    final int _cursorIndexOfIsCustomSelected = h0.a_2.e(_cursor, "is_custom_selected");
                    final int _cursorIndexOfReverbSwitch = h0.a_2.e(_cursor, "reverb_switch");
                    final int _cursorIndexOfReverbSlider = h0.a_2.e(_cursor, "reverb_slider");
                    final int _cursorIndexOfChannelBalSwitch = h0.a_2.e(_cursor, "channel_bal_switch");
                    final int _cursorIndexOfChannelBalSlider = h0.a_2.e(_cursor, "channel_bal_slider");
                    final int _cursorIndexOfId = h0.a_2.e(_cursor, "id");
                    final CustomPreset _result;
                    if (_cursor.moveToFirst()) {
                        final String _tmpPresetName;
                        if (_cursor.isNull(_cursorIndexOfPresetName)) {
                            _tmpPresetName = null;
                        } else {
                            _tmpPresetName = _cursor.getString(_cursorIndexOfPresetName);
                        }
                        final int _tmpVirSlider;
                        _tmpVirSlider = _cursor.getInt(_cursorIndexOfVirSlider);
                        final int _tmpBbSlider;
                        _tmpBbSlider = _cursor.getInt(_cursorIndexOfBbSlider);
                        final float _tmpLoudSlider;
                        _tmpLoudSlider = _cursor.getFloat(_cursorIndexOfLoudSlider);
                        final List<Integer> _tmpSlider;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfSlider)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfSlider);
                        }
                        _tmpSlider = IntListJson.decodeIntList(_tmp);
                        final int _tmpSpinnerPos;
                        _tmpSpinnerPos = _cursor.getInt(_cursorIndexOfSpinnerPos);
                        final boolean _tmpVirSwitch;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfVirSwitch);
                        _tmpVirSwitch = _tmp_1 != 0;
                        final boolean _tmpBbSwitch;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfBbSwitch);
                        _tmpBbSwitch = _tmp_2 != 0;
                        final boolean _tmpLoudSwitch;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfLoudSwitch);
                        _tmpLoudSwitch = _tmp_3 != 0;
                        final boolean _tmpEqSwitch;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfEqSwitch);
                        _tmpEqSwitch = _tmp_4 != 0;
                        final boolean _tmpIsCustomSelected;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsCustomSelected);
                        _tmpIsCustomSelected = _tmp_5 != 0;
                        final boolean _tmpReverbSwitch;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfReverbSwitch);
                        _tmpReverbSwitch = _tmp_6 != 0;
                        final int _tmpReverbSlider;
                        _tmpReverbSlider = _cursor.getInt(_cursorIndexOfReverbSlider);
                        final boolean _tmpChannelBalSwitch;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfChannelBalSwitch);
                        _tmpChannelBalSwitch = _tmp_7 != 0;
                        final float _tmpChannelBalSlider;
                        _tmpChannelBalSlider = _cursor.getFloat(_cursorIndexOfChannelBalSlider);
                        _result = new CustomPreset(_tmpPresetName,_tmpVirSlider,_tmpBbSlider,_tmpLoudSlider,_tmpSlider,_tmpSpinnerPos,_tmpVirSwitch,_tmpBbSwitch,_tmpLoudSwitch,_tmpEqSwitch,_tmpIsCustomSelected,_tmpReverbSwitch,_tmpReverbSlider,_tmpChannelBalSwitch,_tmpChannelBalSlider);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.setId(_tmpId);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns every link row as an AutoApplyConfig. There is no ORDER BY, so row order is whatever
     * SQLite produces.
     */
    @Override
    public Flow<List<AutoApplyConfig>> getAutoApplyConfigs() {
        final String _sql = "SELECT * FROM auto_apply_config";
        final f0.u_2 _statement = f0.u_2.c(_sql, 0);
        return androidx.room.a_2.a(__db, false, new String[] {"auto_apply_config"}, new Callable<List<AutoApplyConfig>>() {
            @Override
            public List<AutoApplyConfig> call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    // Both columns are looked up by name, once, before the loop.
                    final int _cursorIndexOfAudioDeviceId = h0.a_2.e(_cursor, "audio_device_id");
                    final int _cursorIndexOfCustomPresetId = h0.a_2.e(_cursor, "custom_preset_id");
                    final List<AutoApplyConfig> _result = new ArrayList<AutoApplyConfig>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AutoApplyConfig _item;
                        final int _tmpAudioDeviceId;
                        _tmpAudioDeviceId = _cursor.getInt(_cursorIndexOfAudioDeviceId);
                        final int _tmpCustomPresetId;
                        _tmpCustomPresetId = _cursor.getInt(_cursorIndexOfCustomPresetId);
                        _item = new AutoApplyConfig(_tmpAudioDeviceId,_tmpCustomPresetId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Sorted first by the stored type int, then by name within the same type. Devices of one type
     * therefore appear together.
     */
    @Override
    public Flow<List<AudioDevice>> getAudioDevices() {
        final String _sql = "SELECT * FROM `audio_devices` ORDER BY `type` ASC, `name` ASC";
        final f0.u_2 _statement = f0.u_2.c(_sql, 0);
        return androidx.room.a_2.a(__db, false, new String[] {"audio_devices"}, new Callable<List<AudioDevice>>() {
            @Override
            public List<AudioDevice> call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfName = h0.a_2.e(_cursor, "name");
                    final int _cursorIndexOfType = h0.a_2.e(_cursor, "type");
                    final int _cursorIndexOfId = h0.a_2.e(_cursor, "id");
                    final List<AudioDevice> _result = new ArrayList<AudioDevice>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AudioDevice _item;
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final DeviceType _tmpType;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        // This reverses ordinalOf in the device binder. Changing either mapping
                        // without the other would change the types read back.
                        _tmpType = ThemeModeMapper.fromOrdinal(_tmp);
                        _item = new AudioDevice(_tmpName,_tmpType);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setVolume(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Lists the devices linked to one preset through auto_apply_config. The result has no ORDER
     * BY, and the custom_preset table is not read.
     */
    @Override
    public Flow<List<AudioDevice>> getDevicesForPreset(final int presetId) {
        // INNER JOIN keeps only links whose device row still exists. A link to a deleted device is
        // left out of the list.
        final String _sql = "SELECT audio_devices.* FROM `auto_apply_config` INNER JOIN `audio_devices` ON auto_apply_config.audio_device_id == audio_devices.id WHERE auto_apply_config.custom_preset_id == ?";
        final f0.u_2 _statement = f0.u_2.c(_sql, 1);
        _statement.w0(1, presetId);
        return androidx.room.a_2.a(__db, false, new String[] {"auto_apply_config","audio_devices"}, new Callable<List<AudioDevice>>() {
            @Override
            public List<AudioDevice> call() throws Exception {
                final Cursor _cursor = h0.b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfName = h0.a_2.e(_cursor, "name");
                    final int _cursorIndexOfType = h0.a_2.e(_cursor, "type");
                    final int _cursorIndexOfId = h0.a_2.e(_cursor, "id");
                    final List<AudioDevice> _result = new ArrayList<AudioDevice>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AudioDevice _item;
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final DeviceType _tmpType;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _tmpType = ThemeModeMapper.fromOrdinal(_tmp);
                        _item = new AudioDevice(_tmpName,_tmpType);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setVolume(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Collections.emptyList gives an immutable list, so calling add on the result throws
     * UnsupportedOperationException.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
