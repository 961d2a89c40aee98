package com.rallalio.equalizer

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun resourcesComeFromTheGeneratedR() {
        val app = ApplicationProvider.getApplicationContext<EqualizerApp>()
        assertEquals("Please update the app to open this link", app.getString(2131886743))
    }
}
