/*
 * Drives the app's dialogs and sheets inside a real MainActivity under Robolectric. Each test
 * shows a fragment through the activity's fragment manager and idles the main looper so
 * transactions and posted work finish. It then checks the results in EqualizerPrefs, the
 * activity's views or the preset store. Recycler rows are laid out by hand before they are
 * clicked. Store reads use runBlocking with first().
 */
package app.ui.dialogs

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.audio.AutoApplyConfig
import app.convert.EqualizerPrefs
import app.menu.MenuAction
import app.menu.MenuItemData
import app.preset.CustomPreset
import com.rallalio.equalizer.AppDatabase
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.EqualizerViewModel
import com.rallalio.equalizer.ui.activities.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl
import testsupport.freshViewModelFactory

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * MainActivity is built below; moving it under activity would reverse that.
     */
    init {
        freshViewModelFactory()
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val store = AppDatabase.getDatabase(activity).presetStore()

    /**
     * Runs every task queued on the main looper; without it, shown dialogs and clicks that post
     * work would not have taken effect when asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : DialogFragment> show(dialog: T): T {
        // The fixed tag lets a test look the fragment up again to see whether it was dismissed.
        dialog.show(activity.supportFragmentManager, "under test")
        idle()
        return dialog
    }

    private fun preset(name: String) =
        CustomPreset(name, 0, 0, 0f, mutableListOf(0, 0, 0, 0, 0), 0, true, true, true, true, false, false, 0, false, 0f)

    /** Lays a recycler out so that its rows exist. */
    private fun RecyclerView.rows(): List<View> {
        // A RecyclerView creates child rows only during layout, so without this measure and layout
        // childCount stays 0. Only rows that fit in the 2000-pixel height exist.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1000, 2000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun tap(view: View, action: Int) {
        val time = SystemClock.uptimeMillis()
        // Sends the event straight to the view at (0, 0) with no meta state, so both a DOWN and an
        // UP are needed to complete a press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 0f, 0f, 0))
    }

    @Test
    fun valueSheetStepsClampsRoundsAndDeliversToTheHost() {
        var sheet = show(SetValueBottomSheetDialog.newInstance(
            SetValueBottomSheetDialog.InitModel(SetValueBottomSheetDialog.ValueType.VALUE_PERCENT, 99.0, 0.0, 100.0, 1.0, false, R.id.bb_value)
        ))
        val input = sheet.requireView().findViewById<EditText>(R.id.value_input)
        assertEquals("99.0", input.text.toString())
        val increase = sheet.requireView().findViewById<View>(R.id.increase_button)
        tap(increase, MotionEvent.ACTION_DOWN)
        tap(increase, MotionEvent.ACTION_UP)
        tap(increase, MotionEvent.ACTION_DOWN)
        tap(increase, MotionEvent.ACTION_UP)
        // Two steps of 1.0 from 99.0 would reach 101, but the value clamps at the 100.0 maximum.
        assertEquals("100.0", input.text.toString())

        input.setText("55.55")
        sheet.requireView().findViewById<Button>(R.id.confirm_button).performClick()
        idle()
        // 55.55 rounds to 56, which is stored as 560 and shown as 56% in the view whose id was
        // passed as the target.
        assertEquals(560, EqualizerPrefs.bbSlider)
        assertEquals("56%", activity.findViewById<TextView>(R.id.bb_value).text.toString())

        sheet = show(SetValueBottomSheetDialog.newInstance(
            SetValueBottomSheetDialog.InitModel(SetValueBottomSheetDialog.ValueType.VALUE_DB, 2.0, -15.0, 15.0, 0.1, true, R.id.vir_value)
        ))
        assertEquals("+2.0", sheet.requireView().findViewById<EditText>(R.id.value_input).text.toString())
        sheet.requireView().findViewById<EditText>(R.id.value_input).setText("not a number")
        sheet.requireView().findViewById<Button>(R.id.confirm_button).performClick()
        idle()
        // Confirming text that is not a number leaves virSlider at 20, the initial 2.0 dB times
        // ten.
        assertEquals(20, EqualizerPrefs.virSlider)
    }

    @Test
    fun saveSheetNeedsANameAndSavesTheCheckedDevices() = runBlocking {
        val sheet = show(CustomPresetSaveDialog.newInstance())
        val view = sheet.requireView()
        val save = view.findViewById<Button>(R.id.second_button)
        view.findViewById<EditText>(R.id.preset_name).setText("  ")
        // A name of only spaces keeps Save disabled; any visible text enables it.
        assertFalse(save.isEnabled)
        view.findViewById<EditText>(R.id.preset_name).setText("Chill")
        assertTrue(save.isEnabled)
        val rows = view.findViewById<RecyclerView>(R.id.recycler_view).rows()
        assertEquals(listOf("Speaker", "Headphones"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Clicking the second row checks Headphones, which the save stores as device key 2.
        rows[1].performClick()
        save.performClick()
        idle()

        val saved = store.getAllPresets().first().single()
        assertEquals("Chill", saved.presetName)
        assertEquals(listOf(AutoApplyConfig(2, saved.id)), store.getAutoApplyConfigs().first())
    }

    @Test
    fun editSheetLoadsTheNameAndTheDevices() = runBlocking {
        val id = store.insertPreset(preset("Night")).toInt()
        store.insertAutoApplyConfig(AutoApplyConfig(1, id))
        val view = show(CustomPresetSaveDialog.newInstance("action_edit", id)).requireView()
        assertEquals("Night", view.findViewById<EditText>(R.id.preset_name).text.toString())
        val rows = view.findViewById<RecyclerView>(R.id.recycler_view).rows()
        // A config for device 1 checks only the first row.
        assertEquals(listOf(true, false), rows.map { it.findViewById<CheckBox>(R.id.check_box).isChecked })

        view.findViewById<EditText>(R.id.preset_name).setText("Late night")
        view.findViewById<Button>(R.id.second_button).performClick()
        idle()
        // Saving in edit mode overwrites the same preset, so only the new name remains.
        assertEquals(listOf("Late night"), store.getPresetNames().first())
    }

    @Test
    fun actionSheetHandsTheTappedEntryToTheViewModelAndCloses() {
        val items = listOf(MenuItemData(MenuAction.MENU_SAVE_AS, R.drawable.ic_menu_add, "Save as profile"))
        val sheet = show(PresetPickerSheet.newInstance(PresetPickerSheet.InitModel("New profile", items)))
        assertEquals("New profile", sheet.requireView().findViewById<TextView>(R.id.title_text).text.toString())
        sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows().single().performClick()
        idle()
        // Tapping the entry dismisses the sheet, so its tag no longer resolves, and the view model
        // opens the save dialog under tag save.
        assertNull(activity.supportFragmentManager.findFragmentByTag("under test"))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("save") is CustomPresetSaveDialog)
    }

    @Test
    fun loadListAppliesTheTappedPreset() = runBlocking {
        store.insertPreset(preset("Loud"))
        val viewModel = ViewModelProvider(activity)[EqualizerViewModel::class.java]
        // The load sheet is opened through the view model's menu handler, as the app does it, not
        // by showing it directly.
        viewModel.onActionMenuItemTapped(MenuItemData(MenuAction.MENU_LOAD, 0, ""))
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("load") as CustomPresetListSheet
        sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows().single().performClick()
        idle()
        // Loading the preset turns all three effect switches on, shows its name and checks the
        // bass switch.
        assertTrue(EqualizerPrefs.eqSwitch && EqualizerPrefs.bbSwitch && EqualizerPrefs.virSwitch)
        assertEquals("Loud", activity.findViewById<TextView>(R.id.profile_name).text.toString())
        assertTrue(activity.findViewById<CompoundButton>(R.id.bb_switch).isChecked)
    }

    @Test
    fun presetRowShowsThreePillsAndItsMenuEditsOrDeletes() {
        val actions = mutableListOf<PresetAction>()
        val adapter = CustomPresetAdapter(object : CustomPresetListener {
            override fun onPresetSelected(preset: CustomPreset) = Unit
            override fun onPresetAction(preset: CustomPreset, action: PresetAction) {
                actions += action
            }
        })
        adapter.presets = listOf(preset("All").apply { isAutoApply = true })
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)
        parent.addView(holder.itemView)
        val pills = holder.itemView.findViewById<RecyclerView>(R.id.recycler_view).rows().map { (it as TextView).text.toString() }
        // An auto-apply preset shows its pills in this order, ending with a +2 count.
        assertEquals(listOf("AUTO APPLY", "BASS", "EQ", "+2"), pills)

        for (item in listOf(R.id.menu_item_edit, R.id.menu_item_delete)) {
            // The menu is opened again for each item. Its list is found in the newest window the
            // shadow window manager holds; edit is position 0 and delete position 1.
            holder.itemView.findViewById<View>(R.id.iv_more).performClick()
            idle()
            val windows = (shadowOf(activity.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
            val list = findList(windows.last())!!
            list.performItemClick(null, if (item == R.id.menu_item_edit) 0 else 1, 0)
            idle()
        }
        assertEquals(listOf(PresetAction.EDIT, PresetAction.DELETE), actions)
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if none.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}
