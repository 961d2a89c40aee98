/*
 * Runs divView's releaseViewVisitor over each view g0_2.b yields for root; releaseAndRemoveViews
 * calls removeAllViews only after that release.
 */
package app.ui.visitor

import android.view.ViewGroup
import androidx.core.view.g0_2
import u3.j_2

object ViewCleaner {
    fun releaseAndRemoveViews(root: ViewGroup, divView: j_2) {
        releaseViews(root, divView)
        root.removeAllViews()
    }

    fun releaseViews(root: ViewGroup, divView: j_2) {
        for (c in g0_2.b(root))
            visit(divView.releaseViewVisitor, c)
    }
}
