/*
 * Shows a bottom sheet where the user picks a number within a range, either by stepping it up and
 * down or by typing it, and reports the result to the host context. newInstance stores an
 * InitModel in the fragment arguments, and onViewCreated reads it back, clamps the starting value
 * and wires the buttons. The current number lives in the value field, which the step helpers, the
 * hold-to-repeat coroutine in valueJob and the confirm handler all share. displayValue writes it
 * to the input rounded to one decimal. Confirm parses the input, clamps and rounds it, and passes
 * it with the model's viewId to the ValueListener captured in onAttach.
 */
package app.ui.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.R
import app.view.binding.SetValueBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SetValueBottomSheetDialog : BaseDialogFragment() {

    private var initModel: InitModel? = null
    /**
     * Held weakly and set only in onAttach when the host context implements ValueListener; without
     * one, confirm just dismisses.
     */
    private var listener: WeakReference<ValueListener?>? = null
    /**
     * Repeat coroutine of the currently pressed step button, cancelled on release, on a cancelled
     * touch, on a sheet slide and on dismiss.
     */
    var valueJob: Job? = null
        private set

    private var binding: SetValueBottomSheetBinding? = null
    /**
     * Working number, which the initial setup, every step and the confirm handler all clamp to
     * [minValue, maxValue].
     */
    private var value = 0.0

    companion object {

        fun newInstance(
            initModel: InitModel
        ): SetValueBottomSheetDialog {
            val dialog = SetValueBottomSheetDialog()
            dialog.arguments = Bundle().apply {
                // The key must match the one read back in onViewCreated.
                putSerializable("init_model", initModel)
            }
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.set_value_bottom_sheet, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = SetValueBottomSheetBinding.bind(view)
        // If the arguments lack a model, the defaults below give the range [0, 0], so the value
        // shows 0.0 and every step stays at 0.
        initModel = arguments?.getSerializable("init_model") as? InitModel

        val stepSize = initModel?.stepSize ?: 0.0
        val minValue = initModel?.minValue ?: 0.0
        val maxValue = initModel?.maxValue ?: 0.0

        // For example, currentValue 15 with range -10..10 starts at 10; minValue above maxValue
        // makes coerceIn throw.
        value = initModel?.currentValue?.coerceIn(minValue, maxValue) ?: 0.0

        binding?.apply {
            // Without a model, the title falls back to the dB label.
            titleText.text = initModel?.valueType?.text ?: ValueType.VALUE_DB.text

            displayValue(value)

            fun stepUp() {
                value = (value + stepSize).coerceIn(minValue, maxValue)
                displayValue(value)
            }

            fun stepDown() {
                value = (value - stepSize).coerceIn(minValue, maxValue)
                displayValue(value)
            }

            // Holding a button repeats the step after an initial delay
            increaseButton.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Runs in the view lifecycle scope, so it also ends when the view is
                        // destroyed; the first repeat fires after 500 ms and then one every 100
                        // ms, so a 1 s hold steps about six times plus once on release.
                        valueJob = viewLifecycleOwner.lifecycleScope.launch {
                            delay(500L)
                            while (this.isActive) {
                                stepUp()
                                delay(100L)
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Cancelling before the final step keeps the coroutine from adding
                        // another; a tap shorter than 500 ms ends here with exactly one step.
                        valueJob?.cancel()
                        stepUp()
                    }
                    // A cancelled press stops the repeat without a step.
                    MotionEvent.ACTION_CANCEL -> valueJob?.cancel()
                }
                // Consuming the event keeps the later ACTION_UP and ACTION_CANCEL events coming to
                // this listener.
                true
            }

            decreaseButton.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        valueJob = viewLifecycleOwner.lifecycleScope.launch {
                            delay(500L)
                            while (this.isActive) {
                                stepDown()
                                delay(100L)
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        valueJob?.cancel()
                        stepDown()
                    }
                    MotionEvent.ACTION_CANCEL -> valueJob?.cancel()
                }
                true
            }

            decreaseButton.setOnClickListener {
                value = (value - stepSize).coerceIn(minValue, maxValue)
                displayValue(value)
            }

            cancelButton.setOnClickListener {
                valueInput.clearFocus()
                dismissAllowingStateLoss()
            }

            confirmButton.setOnClickListener {
                valueInput.clearFocus()
                // Text that does not parse, such as "abc", leaves the last stepped value in place.
                value = valueInput.text.toString().toDoubleOrNull() ?: value
                value = value.coerceIn(minValue, maxValue)

                // Rounds to one decimal, e.g. 3.46 becomes 34.6, then 35, then 3.5.
                value = (value * 10.0).roundToInt() / 10.0
                // viewId tells the host which of its controls opened this sheet.
                listener?.get()?.onValueChanged(value, initModel?.viewId)
                dismissAllowingStateLoss()
            }
        }

        (dialog as? BottomSheetDialog)?.behavior?.apply {
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Dragging the sheet stops any repeat, so a held button does not keep stepping
                    // while the sheet moves.
                    valueJob?.cancel()
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ValueListener) {
            listener = WeakReference(context)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops a running repeat so it cannot keep changing value after the sheet closes.
        valueJob?.cancel()
        binding?.valueInput?.clearFocus()
    }

    private fun displayValue(newValue: Double) {
        // For example, 2.0 in dB shows "+2.0", -1.25 becomes -12.5 and rounds to -12, shown as
        // "-1.2", and 0.0 shows no sign.
        val roundedValue = (newValue * 10.0).roundToInt() / 10.0
        binding?.apply {
            with(roundedValue) {
                valueInput.setText(
                    "${
                        if (initModel?.valueType == ValueType.VALUE_DB
                            && this > 0.0
                        ) "+"
                        else ""
                    }$this"
                )
            }
        }
    }

    /**
     * Serializable so it can travel in the arguments Bundle; equals compares doubles with
     * compareTo, so NaN equals NaN and 0.0 differs from -0.0.
     */
    class InitModel(
        val valueType: ValueType,
        val currentValue: Double,
        val minValue: Double,
        val maxValue: Double,
        val stepSize: Double,
        private val isDecimalAllowed: Boolean,
        val viewId: Int
    ) : Serializable {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InitModel) return false

            if (valueType != other.valueType) return false
            if (currentValue.compareTo(other.currentValue) != 0) return false
            if (minValue.compareTo(other.minValue) != 0) return false
            if (maxValue.compareTo(other.maxValue) != 0) return false
            if (stepSize.compareTo(other.stepSize) != 0) return false
            if (isDecimalAllowed != other.isDecimalAllowed) return false
            if (viewId != other.viewId) return false

            return true
        }

        /**
         * Mixes the same fields as equals with the multiplier 31, so equal models hash alike.
         */
        override fun hashCode(): Int {
            var result = valueType.hashCode()
            result = 31 * result + currentValue.hashCode()
            result = 31 * result + minValue.hashCode()
            result = 31 * result + maxValue.hashCode()
            result = 31 * result + stepSize.hashCode()
            result = 31 * result + (if (isDecimalAllowed) 1 else 0)
            result = 31 * result + viewId
            return result
        }

        override fun toString(): String {
            return "InitModel(" +
                    "valueType=$valueType, " +
                    "currentValue=$currentValue, " +
                    "minValue=$minValue, " +
                    "maxValue=$maxValue, " +
                    "stepSize=$stepSize, " +
                    "isDecimalAllowed=$isDecimalAllowed, " +
                    "viewId=$viewId" +
                    ")"
        }
    }

    /**
     * text is the label shown as the sheet title.
     */
    enum class ValueType(val text: String) : Serializable {
        VALUE_DB("dB"),
        VALUE_PERCENT("%")
    }

    interface ValueListener {
        /**
         * viewId is null when the sheet was opened without a model.
         */
        fun onValueChanged(value: Double, viewId: Int?)
    }
}
