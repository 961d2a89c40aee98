/*
 * Launches the app the way the home screen does and saves what the user would see on the screen
 * after that. The launcher activity comes from the package's launch intent. The test builds that
 * activity and takes the activity it starts next. It builds the second activity, lays it out at a
 * fixed phone size and draws it to a bitmap. It then walks the view tree for the visible text.
 */
package com.rallalio.equalizer

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its users do, under Robolectric (Android's host here): the launcher activity
 * from the manifest, then the screen it leads to. Writes target/screen.png and target/screen.txt.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<EqualizerApp>()
        // If the manifest gives no launch intent, a MAIN/LAUNCHER intent limited to this package
        // is built so that the query below still has something to match.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no activity matches, so a missing launcher entry fails here rather
        // than later.
        val launcherClass = app.packageManager.queryIntentActivities(launcher, PackageManager.MATCH_ALL)
            .first().activityInfo.name
        // setup() drives the activity through create, start and resume, which is when a forwarding
        // launcher starts its next screen.
        val first = Robolectric.buildActivity(Class.forName(launcherClass) as Class<android.app.Activity>, launcher).setup().get()
        // This is null if the first activity started nothing, and then the non-null assertion on
        // component below throws.
        val next = shadowOf(first).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next)
            .setup().visible().get()
        // Runs work the activities posted to the main looper, so the drawn screen includes content
        // set after resume.
        ShadowLooper.idleMainLooper()
        val root = screen.window.decorView
        // Exact measure specs force a 1080 by 2200 pixel layout whatever the window reports, so
        // the bitmap and the layout share one size.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 2200)
        val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the file.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf("${screen.javaClass.name}: ${screen.title}")
        fun collect(view: View) {
            // A view that is not VISIBLE is skipped along with all its children, so the text list
            // holds only what the user can see.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        File("target/screen.txt").writeText(texts.joinToString("\n") + "\n")
        println(texts.joinToString("\n"))
    }
}
