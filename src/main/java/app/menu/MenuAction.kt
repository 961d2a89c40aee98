package app.menu

enum class MenuAction {
    MENU_SAVE_AS,
    MENU_SAVE_OVERRIDE,
    MENU_UNDO,
    MENU_EDIT,
    MENU_DELETE,
    MENU_SHARE,
    MENU_LOAD
}
