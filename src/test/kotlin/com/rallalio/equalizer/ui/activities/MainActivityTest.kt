/*
 * Runs MainActivity end to end under Robolectric against the real prefs, database, foreground
 * service and a local share server. launch() builds the activity, with an optional intent, and
 * idles the main looper. bands() and texts() read the band rows and their labels from the view
 * tree, so tests can check what is on screen. Work that finishes on other threads is awaited with
 * idleUntil, which idles the looper in a loop up to a deadline. tearDown stops the share server
 * and resets the global media router, so the next test starts clean.
 */
package com.rallalio.equalizer.ui.activities

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.audiofx.DynamicsProcessing
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.convert.EqualizerPrefs
import app.menu.MenuAction
import app.menu.MenuItemData
import app.ui.dialogs.PresetPickerSheet
import app.ui.dialogs.SetValueBottomSheetDialog
import com.rallalio.equalizer.AppDatabase
import com.rallalio.equalizer.R
import com.rallalio.equalizer.services.MainForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import share.PresetShareServer
import testsupport.freshViewModelFactory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var server: PresetShareServer? = null

    init {
        // JUnit builds a new test instance for every test method, so this call runs once before
        // each test.
        freshViewModelFactory()
    }

    @After
    fun tearDown() {
        server?.stop()
        androidx.mediarouter.media.MediaRouter.resetGlobalRouter()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while background work finishes. */
    private fun idleUntil(condition: () -> Boolean) {
        // The wait is capped at ten seconds. The final assertTrue fails the test if the condition
        // never held.
        val end = System.currentTimeMillis() + 10_000
        var met = condition()
        while (!met && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
            met = condition()
        }
        assertTrue(met)
    }

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    private fun bands(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.bands).let { bands ->
        (0 until bands.childCount).map { bands.getChildAt(it) }
    }

    /**
     * Buttons, edit fields and switches are TextViews too, so their text is collected. Other leaf
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherReachesTheMainScreenWithTheStoredSettings() {
        EqualizerPrefs.eqSwitch = true
        EqualizerPrefs.spinnerPos = 2
        EqualizerPrefs.reverbVisible = true
        // The welcome activity must forward to MainActivity, which is then launched with the
        // intent it started.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val activity = launch(next)

        assertTrue(activity.findViewById<CompoundButton>(R.id.eq_switch).isChecked)
        // Spinner position 2 is the Dance preset, whose first band reads +6.0 next to its 60Hz
        // label.
        assertEquals("Dance", activity.findViewById<Spinner>(R.id.preset_spinner).selectedItem.toString())
        assertEquals(listOf("60Hz", "+6.0"), texts(bands(activity)[0]))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reverb_group).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.volume_group).visibility)
        assertEquals("New profile", activity.findViewById<TextView>(R.id.profile_name).text.toString())
    }

    @Test
    fun bandSliderAndEqSwitchReachTheViewModelTheSettingsAndTheService() {
        EqualizerPrefs.eqSwitch = true
        // The running service's binder is registered for binding, so the activity binds to this
        // instance and its effect objects can be inspected.
        val service = Robolectric.buildService(MainForegroundService::class.java,
            Intent(app, MainForegroundService::class.java).setAction(MainForegroundService.START_ACTION)).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MainForegroundService::class.java), service.onBind(Intent(app, MainForegroundService::class.java))
        )
        val activity = launch()
        val slider = bands(activity)[0].findViewById<SeekBar>(R.id.band_slider)
        val time = SystemClock.uptimeMillis()
        // A tap at three quarters of the slider's width moves band 0 above its starting level. The
        // test asserts only that the level rises past 300.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, slider.width * 0.75f, slider.height / 2f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, slider.width * 0.75f, slider.height / 2f, 0))
        idle()

        val level = EqualizerPrefs.getBandLevel(0)
        assertTrue(level > 300)
        assertTrue(EqualizerPrefs.customSelected)
        assertEquals("Custom", activity.findViewById<Spinner>(R.id.preset_spinner).selectedItem.toString())
        val dynamics = Class.forName("app.preset.EffectsContainer").getDeclaredField("dynamicsProcessing")
            .apply { isAccessible = true }.get(null) as DynamicsProcessing
        // The service's post-EQ gain for band 0 must equal the stored level divided by 100.
        assertEquals(level / 100f, dynamics.getPostEqBandByChannelIndex(0, 0).gain)

        // Turning the switch off stops the service, and turning it on again sends a new
        // START_ACTION.
        activity.findViewById<CompoundButton>(R.id.eq_switch).performClick()
        idle()
        assertFalse(EqualizerPrefs.eqSwitch)
        assertEquals(MainForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        activity.findViewById<CompoundButton>(R.id.eq_switch).performClick()
        idle()
        assertEquals(MainForegroundService.START_ACTION, shadowOf(app).allStartedServices.last().action)
    }

    @Test
    fun gainLabelOpensTheValueSheetAndItsResultLandsInTheLabel() {
        val activity = launch()
        // Child 2 of each band row is the gain label, which opens the value sheet tagged value.
        val label = (bands(activity)[1] as ViewGroup).getChildAt(2) as TextView
        label.performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("value") as SetValueBottomSheetDialog
        sheet.requireView().findViewById<EditText>(R.id.value_input).setText("-4.5")
        sheet.requireView().findViewById<Button>(R.id.confirm_button).performClick()
        idle()
        assertEquals("-4.5", label.text.toString())
        assertEquals(-450, EqualizerPrefs.getBandLevel(1))
        // Entering -4.5 stores level -450. The slider then shows -450 + 1500 = 1050.
        assertEquals(1050, bands(activity)[1].findViewById<SeekBar>(R.id.band_slider).progress)
    }

    @Test
    fun tenBandsRecreatesTheScreenWithTheEffectsTheViewModelTurnedOff() {
        EqualizerPrefs.eqSwitch = true
        EqualizerPrefs.bbSwitch = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Clearing the started services first means the check below sees only services started
        // after the menu click.
        shadowOf(app).clearStartedServices()
        shadowOf(controller.get()).clickMenuItem(R.id.ten_bands)
        idle()

        // The ten-band menu item recreates the screen, so the controller now returns the new
        // activity with ten band rows and every effect off.
        val activity = controller.get()
        assertEquals(10, bands(activity).size)
        assertFalse(activity.findViewById<CompoundButton>(R.id.eq_switch).isChecked || activity.findViewById<CompoundButton>(R.id.bb_switch).isChecked)
        assertFalse(EqualizerPrefs.eqSwitch || EqualizerPrefs.bbSwitch)
        assertTrue(shadowOf(app).allStartedServices.none { it.action == MainForegroundService.START_ACTION })
    }

    @Test
    fun profileNameOpensTheActionSheet() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.profile_name).performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("actions") as PresetPickerSheet
        assertEquals("New profile", sheet.requireView().findViewById<TextView>(R.id.title_text).text.toString())
    }

    @Test
    fun sharedPresetTravelsThroughTheShareServer() = runBlocking {
        server = PresetShareServer(8765).start()
        EqualizerPrefs.bbSlider = 640
        val activity = launch()
        // ViewModelProvider returns the activity's own model, so the share action runs exactly as
        // a menu tap would.
        ViewModelProvider(activity)[EqualizerViewModel::class.java].onActionMenuItemTapped(MenuItemData(MenuAction.MENU_SHARE, 0, ""))
        var shared: Intent? = null
        // The share link is built off the main thread. The loop idles until a chooser intent shows
        // up and keeps it.
        idleUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { shared = it } != null }
        // The link is the text extra of the intent that the chooser wraps.
        val link = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.startsWith("https://presets.example/s?a="))

        val store = AppDatabase.getDatabase(app).presetStore()
        // Opening the link in a new activity imports the preset. The wait lasts until the store
        // holds it, and its bass boost value, 640, must survive the trip.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleUntil { runBlocking { store.getAllPresets().first() }.isNotEmpty() }
        assertEquals(640, store.getAllPresets().first().single().bbSlider)
    }

    @Test
    fun linksThatCannotBeImportedAskForAnUpdateOrEndTheLoading() {
        // A link the app cannot handle shows the update message. A share link with no code only
        // hides the loading view.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://presets.example/other")))
        assertTrue(texts(activity.window.decorView).contains("Please update the app to open this link"))
        val withoutCode = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://presets.example/s")))
        assertEquals(View.GONE, withoutCode.findViewById<View>(R.id.loading).visibility)
    }
}
