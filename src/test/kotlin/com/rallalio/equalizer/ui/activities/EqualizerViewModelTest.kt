/*
 * Checks EqualizerViewModel against the real preset database and EqualizerPrefs. viewModel()
 * creates a model and starts a collector on its event flow before a test acts on it, so every UI
 * event lands in events in the order it was emitted. Each action is followed by idle() to run the
 * work the model posted to the main looper. Menu actions go through tap(), which wraps the action
 * in a MenuItemData.
 */
package com.rallalio.equalizer.ui.activities

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.audio.AutoApplyConfig
import app.audio.ImageTextCheckboxData
import app.convert.EqualizerPrefs
import app.convert.UiHelper
import app.menu.MenuAction
import app.menu.MenuItemData
import com.rallalio.equalizer.AppDatabase
import com.rallalio.equalizer.EqualizerApp
import com.rallalio.equalizer.ui.activities.EqualizerViewModel.UiEvent
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqualizerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<EqualizerApp>()
    private val store = AppDatabase.getDatabase(app).presetStore()
    private val events = mutableListOf<UiEvent>()
    /**
     * Main.immediate runs the collector on the test thread. tearDown cancels the scope so that no
     * collector outlives its test.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * The collector starts before the test acts on the model, so no early event is lost. The idle
     * lets the launch reach its collect call.
     */
    private fun viewModel() = EqualizerViewModel(app).also { vm ->
        scope.launch { vm.getEvents().collect { events += it } }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun EqualizerViewModel.name() = getProfileName().value

    /**
     * Only the action matters to these tests, so the other MenuItemData arguments are fixed
     * placeholders.
     */
    private fun tap(vm: EqualizerViewModel, action: MenuAction) {
        vm.onActionMenuItemTapped(MenuItemData(action, 0, ""))
        idle()
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun bandSliderChangeStoresTheLevelAndSelectsTheCustomPreset() {
        val vm = viewModel()
        vm.onStartTouchingEqSlider(0)
        // The slider runs from 0 to 3000 around a level of 0. Slider 2250 becomes level 2250 -
        // 1500 = 750, gain 2250 / 3000 = 0.75 and label +7.5 (750 / 100).
        vm.onEqSliderChanged(0, 2250)
        idle()

        assertEquals(750, EqualizerPrefs.getBandLevel(0))
        assertEquals(0, EqualizerPrefs.getBandLevel(1))
        assertEquals(300, EqualizerPrefs.getBandLevel(4))
        assertTrue(EqualizerPrefs.customSelected)
        assertTrue(EqualizerPrefs.eqSwitch)
        // Moving a slider selects the custom entry, which this test pins at spinner position 18,
        // and turns the equalizer on.
        assertEquals(18, EqualizerPrefs.spinnerPos)
        assertEquals(0.75f, vm.getBandGains()[0])
        assertEquals(
            listOf(UiEvent.UpdateEqEnabledState(true), UiEvent.UpdateEqWithPreset(18),
                UiEvent.UpdateEqGainLabel(0, "+7.5"), UiEvent.UpdateEqEffectSlider(0, 2250)),
            events
        )
        assertEquals("+7.5", vm.getBandLevelLabels()[0])
    }

    @Test
    fun choosingABuiltInPresetRecalculatesTheGains() {
        val vm = viewModel()
        vm.onPresetItemSelected(12)
        idle()
        assertEquals(12, EqualizerPrefs.spinnerPos)
        assertFalse(EqualizerPrefs.customSelected)
        // The gain is the fraction of the slider range that the preset's band 0 level fills. The
        // label shows that level, 1000, divided by 100 as +10.0.
        assertEquals(UiHelper.inverseInterpolate(-1500, 1500, 1000) / 3000f, vm.getBandGains()[0])
        assertEquals("+10.0", vm.getBandLevelLabels()[0])
        assertEquals(listOf<UiEvent>(UiEvent.UpdateEqWithPreset(12)), events)
    }

    @Test
    fun saveAsStoresThePresetWithItsDevicesAndSelectsIt() = runBlocking {
        val vm = viewModel()
        // Only the checked entry, device 2, must produce an auto-apply link. The unchecked speaker
        // entry is ignored.
        vm.onSavePresetClicked("Rock", listOf(ImageTextCheckboxData(2, 0, "Headphones", true), ImageTextCheckboxData(1, 0, "Speaker", false)), null)
        idle()
        val saved = store.getAllPresets().first().single()
        assertEquals("Rock", saved.presetName)
        assertEquals(saved.id, EqualizerPrefs.presetId)
        assertEquals(listOf(AutoApplyConfig(2, saved.id)), store.getAutoApplyConfigs().first())
        assertEquals("Rock", vm.name())
        assertEquals(listOf(UiEvent.ShowSnackBar("Profile saved"), UiEvent.Dismiss), events)
    }

    @Test
    fun switchChangeMarksTheProfileModifiedAndUndoRestoresIt() {
        val vm = viewModel()
        vm.onSavePresetClicked("Rock", null, null)
        idle()
        // Changing a switch on a saved preset adds (modified) to the name and emits Back. Undo
        // must restore both the switch and the plain name.
        vm.onBassBoostCheckChanged(true)
        idle()
        assertEquals("Rock (modified)", vm.name())
        assertTrue(EqualizerPrefs.bbSwitch)
        assertTrue(events.contains(UiEvent.Back))

        tap(vm, MenuAction.MENU_UNDO)
        assertFalse(vm.isBassBoostEnabled())
        assertFalse(EqualizerPrefs.bbSwitch)
        assertEquals("Rock", vm.name())
    }

    @Test
    fun saveOverWritesTheChangesIntoTheSelectedPreset() = runBlocking {
        val vm = viewModel()
        vm.onSavePresetClicked("Rock", null, null)
        idle()
        vm.onVirCheckChanged(true)
        idle()
        // Save-override writes the change into the selected row, so the store still holds one
        // preset with the same id.
        tap(vm, MenuAction.MENU_SAVE_OVERRIDE)
        val saved = store.getAllPresets().first().single()
        assertTrue(saved.virSwitch)
        assertEquals(saved.id, EqualizerPrefs.presetId)
        assertEquals("Rock", vm.name())
    }

    @Test
    fun deleteRemovesTheSelectedPreset() = runBlocking {
        val vm = viewModel()
        vm.onSavePresetClicked("Rock", null, null)
        idle()
        tap(vm, MenuAction.MENU_DELETE)
        assertEquals(emptyList<Any>(), store.getAllPresets().first())
        // After deleting, the preset id returns to -1 and the name falls back to New profile.
        assertEquals(-1, EqualizerPrefs.presetId)
        assertEquals("New profile", vm.name())
    }

    @Test
    fun bandCountChangesKeepTheLevels() {
        val levels = listOf(300, -600, 900, 0, 1200)
        levels.forEachIndexed { i, level -> EqualizerPrefs.setBandLevel(level, i) }
        EqualizerPrefs.customSelected = true
        val vm = viewModel()

        // Going from 5 to 10 bands interpolates the stored levels. Going back to 5 averages
        // neighbouring pairs. Each change emits Clear then Cancel.
        EqualizerPrefs.bandCount = 10
        vm.onNoOfBandChanged()
        assertEquals(UiHelper.interpolateBands(levels), vm.getSavedBandLevels())
        assertEquals(10, vm.getBandGains().size)
        assertEquals(UiHelper.interpolateBands(levels)[9], EqualizerPrefs.getBandLevel(9))

        EqualizerPrefs.bandCount = 5
        vm.onNoOfBandChanged()
        assertEquals(UiHelper.averagePairs(UiHelper.interpolateBands(levels)), vm.getSavedBandLevels())
        idle()
        assertEquals(listOf(UiEvent.Clear, UiEvent.Cancel, UiEvent.Clear, UiEvent.Cancel), events)
    }

    @Test
    fun ratePromptRules() {
        // The rate prompt needs at least 40 launches. Premium or a blocked rating turns it off,
        // and a new model is built for each check.
        assertFalse("under 40 launches", viewModel().shouldShowRatePrompt())
        EqualizerPrefs.launchCount = 40
        assertTrue(viewModel().shouldShowRatePrompt())
        PremiumHelper.getInstance().premium = true
        assertFalse("premium", viewModel().shouldShowRatePrompt())
        PremiumHelper.getInstance().premium = false
        EqualizerPrefs.ratingBlocked = true
        assertFalse("blocked", viewModel().shouldShowRatePrompt())
    }
}
