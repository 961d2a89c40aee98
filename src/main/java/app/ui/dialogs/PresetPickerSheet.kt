/*
 * A dialog fragment that shows a titled list of menu items passed in at creation. `newInstance`
 * stores an `InitModel` in the arguments, and `onViewCreated` reads it back. It then fills a
 * `PresetPickerAdapter`, whose selection callback forwards the item to the activity-scoped
 * `EqualizerViewModel` and closes the dialog. The header image button opens an external link in a
 * custom tab.
 */
package app.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.convert.ExternalLinks
import app.convert.SpacingConfig
import app.convert.SpacingItemDecoration
import app.convert.UiHelper
import app.menu.MenuItemData as PresetItem
import app.ui.presetpicker.PresetPickerAdapter
import app.ui.presetpicker.PresetPickerListener
import app.view.binding.PresetPickerBinding
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.EqualizerViewModel
import java.io.Serializable

class PresetPickerSheet : BaseDialogFragment() {
    companion object {
        /**
         * Without these arguments, `onViewCreated` finds no `InitModel`, so the title is null and
         * the adapter receives null items.
         */
        fun newInstance(initModel: InitModel): PresetPickerSheet {
            val fragment = PresetPickerSheet()
            val args = Bundle().apply {
                putSerializable("init_model", initModel)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var presetApplied: Boolean = false
    lateinit var adapter: PresetPickerAdapter
    private var initModel: InitModel? = null
    /**
     * `activityViewModels` returns the instance scoped to the host activity, so the tapped item
     * reaches the same view model the activity uses.
     */
    private val viewModel: EqualizerViewModel by activityViewModels()
    private lateinit var binding: PresetPickerBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.preset_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = PresetPickerBinding.bind(view)
        // Yields null when the arguments are missing or hold a value of another type, rather than
        // failing on the cast.
        initModel = if (arguments?.getSerializable("init_model") is InitModel) {
            arguments?.getSerializable("init_model") as InitModel
        } else {
            null
        }
        adapter = PresetPickerAdapter(
            object : PresetPickerListener {
                override fun onItemSelected(item: PresetItem?) {
                    // A null item is ignored and the dialog stays open.
                    item ?: return
                    viewModel.onActionMenuItemTapped(item)
                    presetApplied = true
                    // `dismissAllowingStateLoss` still closes the dialog if the tap arrives after
                    // the host's state has been saved, where `dismiss` would throw.
                    dismissAllowingStateLoss()
                }
            }
        )
        binding.run {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            // The decoration gets the adapter plus four pixel offsets taken from dimension
            // resources, alternating the extra large top margin and the medium bottom margin.
            recyclerView.addItemDecoration(SpacingItemDecoration(adapter, SpacingConfig(recyclerView.resources.getDimensionPixelOffset(R.dimen.top_margin_extra_large), recyclerView.resources.getDimensionPixelOffset(R.dimen.bottom_margin_medium), recyclerView.resources.getDimensionPixelOffset(R.dimen.top_margin_extra_large), recyclerView.resources.getDimensionPixelOffset(R.dimen.bottom_margin_medium))))
        }
        adapter.setItems(initModel?.items)
        binding.titleText.text = initModel?.title
        binding.imageButton.setOnClickListener {
            onDismissClicked(it)
        }
    }

    /**
     * Despite its name, this opens the custom tab URL and leaves the dialog open.
     */
    private fun onDismissClicked(view: View) {
        val context = requireContext()
        UiHelper.openCustomTab(context, ExternalLinks.customTabUrl())
    }
    /**
     * Being `Serializable` lets the model travel in the arguments `Bundle`. When the bundle is
     * saved, Java serialization writes the whole object graph, so the list elements must be
     * serializable as well.
     */
    data class InitModel(
        val title: String,
        val items: List<PresetItem>,
    ) : Serializable
}
