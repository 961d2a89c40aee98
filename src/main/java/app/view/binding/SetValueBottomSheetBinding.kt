package app.view.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.rallalio.equalizer.R

/** The views of layout/set_value_bottom_sheet.xml that the code uses. */
class SetValueBottomSheetBinding(
    val root: View,
    val titleText: TextView,
    val increaseButton: ImageButton,
    val decreaseButton: ImageButton,
    val cancelButton: Button,
    val confirmButton: Button,
    val valueInput: EditText
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.set_value_bottom_sheet, parent, attachToParent))

        fun bind(root: View) = SetValueBottomSheetBinding(
            root,
            root.findViewById(R.id.title_text),
            root.findViewById(R.id.increase_button),
            root.findViewById(R.id.decrease_button),
            root.findViewById(R.id.cancel_button),
            root.findViewById(R.id.confirm_button),
            root.findViewById(R.id.value_input)
        )
    }
}
