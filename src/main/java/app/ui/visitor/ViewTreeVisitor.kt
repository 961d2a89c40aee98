/*
 * Dispatches a view to the visitor method matching its type, then for container-like types
 * recurses into the views g0_2.b yields, giving a pre-order walk. The leaf branches from VideoView
 * through ChartView never recurse, so anything beneath such a view is not visited.
 */
package app.ui.visitor

import android.view.View
import android.view.ViewGroup
import androidx.core.view.g0_2

/**
 * Visits the entire view hierarchy using the Visitor pattern.
 */
fun visit(visitor: ViewVisitor, view: View) {
    // Branches are tested top to bottom and the first matching type wins, so a view that is, say,
    // both a ContainerView and a PagerView only reaches visitContainer; keep that in mind when
    // adding or reordering types.
    when (view) {
        is ContainerView -> {
            visitor.visitContainer(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is PagerView -> {
            visitor.visitPager(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is TabsView -> {
            visitor.visitTabs(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is SliderView -> {
            visitor.visitSlider(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is SwitchView -> {
            visitor.visitSwitch(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is TextInputView -> {
            visitor.visitTextInput(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is ImageGroupView -> {
            visitor.visitImageGroup(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is ProgressView -> {
            visitor.visitProgress(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is GridView -> {
            visitor.visitGrid(view)
            for (c in g0_2.b(view))
                visit(visitor, c)
        }
        is VideoView -> visitor.visitVideo(view)
        is ButtonView -> visitor.visitButton(view)
        is ImageView2 -> visitor.visitImage(view)
        is LabelView -> visitor.visitLabel(view)
        is SeekBarView -> visitor.visitSeekBar(view)
        is WebView -> visitor.visitWeb(view)
        is TimerView -> visitor.visitTimer(view)
        is ChartView -> visitor.visitChart(view)
        else -> {
            // Fallback for any unlisted view type; it descends further only when the view is a
            // ViewGroup.
            visitor.visitOther(view)
            if (view is ViewGroup)
                for (c in g0_2.b(view))
                    visit(visitor, c)
        }
    }
}
