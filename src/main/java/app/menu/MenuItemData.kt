package app.menu

import java.io.Serializable

/** An entry of the profile action menu. */
data class MenuItemData(val action: MenuAction, val icon: Int, val label: String) : Serializable
