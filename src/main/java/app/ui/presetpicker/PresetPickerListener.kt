package app.ui.presetpicker

import app.menu.MenuItemData

interface PresetPickerListener {
    fun onItemSelected(item: MenuItemData?)
}
