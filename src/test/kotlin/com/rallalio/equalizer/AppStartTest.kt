package com.rallalio.equalizer

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.rallalio.equalizer.ui.activities.MainActivity
import com.rallalio.equalizer.ui.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun resourcesComeFromTheGeneratedR() {
        val app = ApplicationProvider.getApplicationContext<EqualizerApp>()
        assertEquals("Please update the app to open this link", app.getString(2131886743))
    }

    @Test
    fun launcherLeadsToTheMainScreen() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next: Intent = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }
}
