/*
 * Resets, by reflection, the static field behind AndroidViewModelFactory.getInstance, so the next
 * call builds a factory for the current Application.
 */
package testsupport

import androidx.lifecycle.ViewModelProvider

/**
 * Lifecycle keeps the first Application it met in a static factory, and would hand a later test's
 * view models the application (and so the database) of an earlier test.
 */
fun freshViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}
