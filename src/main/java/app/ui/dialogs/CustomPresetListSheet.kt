package app.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.preset.CustomPreset
import app.view.binding.PresetPickerBinding
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.EqualizerViewModel

/** The stored presets, for loading, editing or deleting one. */
class CustomPresetListSheet : BaseDialogFragment(), CustomPresetListener {
    private val viewModel: EqualizerViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.preset_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = PresetPickerBinding.bind(view)
        val adapter = CustomPresetAdapter(this)
        binding.titleText.text = getString(R.string.load_other_profile)
        binding.imageButton.visibility = View.GONE
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        viewModel.getCustomPresetsLiveData().observe(viewLifecycleOwner) { adapter.presets = it }
    }

    override fun onPresetSelected(preset: CustomPreset) {
        viewModel.onPresetFromMenuSelected(preset)
        dismissAllowingStateLoss()
    }

    override fun onPresetAction(preset: CustomPreset, action: PresetAction) {
        when (action) {
            PresetAction.EDIT -> viewModel.onEditPresetSelected(preset)
            PresetAction.DELETE -> viewModel.onDeletePresetSelected(preset)
        }
    }
}
