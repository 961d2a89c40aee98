package app.ui.dialogs

enum class PresetAction {
    EDIT,
    DELETE
}
