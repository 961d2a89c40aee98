/*
 * Shows a bottom-sheet form where the user names an equalizer preset and ticks the audio devices
 * it applies to. The "action_type" argument picks one of three modes: renaming an existing preset,
 * saving a shared profile, or creating a new preset. newInstance packs the mode and preset id into
 * the arguments, and onViewCreated reads them back to set texts, prefill the name and build the
 * device checklist from the activity-scoped view model's device LiveData. The save button passes
 * the typed name and the adapter's current items back to that view model, and then the dialog
 * closes.
 */
package app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.DeviceType
import app.audio.ImageTextCheckboxData
import app.view.binding.ContentBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rallalio.equalizer.R
import com.rallalio.equalizer.ui.activities.EqualizerViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CustomPresetSaveDialog : BaseDialogFragment() {

    /**
     * Scoped to the hosting activity, so the saves below reach the same view model as the screen
     * that opened the dialog.
     */
    private val sharedViewModel: EqualizerViewModel by activityViewModels()

    /**
     * Readable from outside but assigned only in this class, once per view creation in
     * onViewCreated.
     */
    var presetAdapter: PresetItemAdapter? = null
        private set
    /**
     * Set in onViewCreated, so it must not be read before the view exists.
     */
    private lateinit var binding: ContentBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = BottomSheetDialog(
            requireContext(),
            theme
        )

        // Opens the sheet at full height instead of its collapsed peek height.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        return bottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.custom_content_layout, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        binding = ContentBinding.bind(view)

        // Both are null when there are no arguments; the nullable equals calls below return false
        // for a null action type, so that case falls through to the new-preset branch.
        val actionType = arguments?.getString("action_type")
        val presetId = arguments?.getInt("preset_id")

        when {
            // Edit mode enables the button from the start because the existing name is filled in
            // below.
            actionType.equals("action_edit") && presetId != null -> {
                binding.countText.text = getString(R.string.preset_rename)
                binding.secondButton.isEnabled = true
                binding.secondButton.text = getText(R.string.save)

                viewLifecycleOwner.lifecycleScope.launch {
                    // first() takes one snapshot of the preset instead of observing it; the cursor
                    // is then moved to the end of the prefilled name.
                    val preset = sharedViewModel.observeBand(presetId).first()
                    preset?.presetName?.let { binding.presetName.setText(it); binding.presetName.setSelection(binding.presetName.text.length) }
                }
            }
            actionType.equals("action_shared_profile") -> {
                // These setText calls run before the watcher is attached, so they do not update
                // the button, which is why it is disabled explicitly.
                binding.presetName.setText("")
                binding.countText.text = getString(R.string.save_profile)
                binding.secondButton.text = getString(R.string.apply_share)
                binding.secondButton.isEnabled = false
            }
            else -> {
                binding.presetName.setText("")
                binding.secondButton.text = getText(R.string.save)
                binding.countText.text = getString(R.string.enter_preset_name)
                binding.secondButton.isEnabled = false
            }
        }
        binding.presetName.requestFocus()
        binding.presetName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keeps the button usable only for a non-blank name: "  " disables it, while
                // "Rock" enables it.
                binding.secondButton.isEnabled = !(s.isNullOrBlank())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        presetAdapter = PresetItemAdapter(mutableListOf())
        // Runs on every device-list emission and rebuilds the whole item list each time, so any
        // rebuild replaces the items with freshly computed check states.
        sharedViewModel.getAudioDevicesLiveData().observe(viewLifecycleOwner) { devices ->
            if (actionType.equals("action_edit") && presetId != null) {
                viewLifecycleOwner.lifecycleScope.launch {
                    // A device is ticked when some selected device has the same volume value; for
                    // example, a selected volume of 3 ticks the device whose volume is 3, and a
                    // null result ticks none.
                    val selectedDevicesForPreset = sharedViewModel.getDevicesFlow(presetId).first()
                    devices?.let {
                        presetAdapter?.items = (
                            devices.map {
                                ImageTextCheckboxData(
                                    id = it.volume,
                                    imageResId = when (it.type) {
                                        // The when has no else branch, so it must name every
                                        // DeviceType constant; a new constant needs a case both
                                        // here and in the mapping below.
                                        DeviceType.SPEAKER -> R.drawable.ic_speaker
                                        DeviceType.HEADPHONES -> R.drawable.ic_headphones
                                        DeviceType.BLUETOOTH -> R.drawable.ic_bluetooth
                                    },
                                    label = it.name,
                                    isChecked = selectedDevicesForPreset?.any { selectedDevice -> selectedDevice.volume == it.volume } ?: false
                                )
                            }
                        )
                        presetAdapter?.notifyDataSetChanged()
                    }
                }
            } else {
                devices?.let {
                    presetAdapter?.items = (
                        devices.map {
                            ImageTextCheckboxData(
                                id = it.volume,
                                imageResId = when (it.type) {
                                    DeviceType.SPEAKER -> R.drawable.ic_speaker
                                    DeviceType.HEADPHONES -> R.drawable.ic_headphones
                                    DeviceType.BLUETOOTH -> R.drawable.ic_bluetooth
                                },
                                label = it.name,
                                isChecked = false
                            )
                        }
                    )
                    presetAdapter?.notifyDataSetChanged()
                }
            }
        }

        // Attached at once with an empty list, which the observer above fills.
        binding.recyclerView.adapter = presetAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())


        binding.secondButton.setOnClickListener {
            onSaveClicked(actionType, presetId, it)
        }

        binding.firstButton.setOnClickListener {
            onCancelClicked(it)
        }
    }

    private fun onSaveClicked(
        actionType: String?,
        presetId: Int?,
        view: View
    ) {
        when {
            // Uses the same tests as onViewCreated, so the save action matches the mode the form
            // was set up for.
            actionType.equals("action_edit") && presetId != null -> {
                // The activity's scope, because dismiss() below ends the view's scope.
                requireActivity().lifecycleScope.launch {
                    val preset =
                        sharedViewModel.observeBand(presetId).first()
                    val newName = binding.presetName.text.toString()
                    val savedDevice = presetAdapter?.items
                    // The fetched preset is renamed before it is passed on, so the view model
                    // receives both the new name and the updated object.
                    preset?.presetName = binding.presetName.text.toString()
                    sharedViewModel.onSavePresetClicked(newName, savedDevice, preset)
                }
            }
            actionType.equals("action_shared_profile") -> {
                // Passes no preset object, only the name and the device items.
                sharedViewModel.saveAndApplySharedProfile(
                    binding.presetName.text.toString(),
                    presetAdapter?.items,
                )
            }
            else -> {
                // Passes null as the preset, unlike the edit branch, along with the name and the
                // current items.
                sharedViewModel.onSavePresetClicked(binding.presetName.text.toString(), presetAdapter?.items, null)
            }
        }
        // Runs straight after the calls or launches above and does not wait for the edit coroutine
        // to finish.
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        // Closes the sheet without calling the view model.
        dismiss()
    }

    companion object {
        fun newInstance(
            actionType: String? = null,
            presetId: Int? = null,
        ): CustomPresetSaveDialog {
            val fragment = CustomPresetSaveDialog()
            val args = Bundle()
            // Null parameters are left out of the bundle rather than stored.
            presetId?.let { args.putInt("preset_id", it) }
            actionType?.let { args.putString("action_type", it) }
            fragment.arguments = args
            return fragment
        }
    }
}
